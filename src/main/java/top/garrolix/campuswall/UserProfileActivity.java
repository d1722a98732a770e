/*
 * Shows another user's public page. onCreate reads the id, buildUi sets up a header and a
 * scrolling column that holds a loading line, and load fetches the user on a background thread.
 * load then posts the parsed data back to the main thread for render. render replaces the loading
 * line with a profile card, a message button, a heading with the post count, and one card per
 * post, and each card opens its post by id. buildUi must run before load, because the background
 * callbacks use the content and statusText fields it sets.
 */
package top.garrolix.campuswall;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's public page (extra public_id): the public card in the user's dress, the posts the viewer
 * may see, and 私信. A negative id closes the screen.
 */
public class UserProfileActivity extends BaseActivity {
  /**
   * A single worker thread, so requests run one after another. It is shut down in onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Runs results on the UI thread, the only thread where views may be changed.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private LinearLayout content;
  private TextView statusText;
  private int publicId;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The default of -1 when the extra is absent means a missing id closes the screen just as a
    // negative one does.
    publicId = getIntent().getIntExtra("public_id", -1);
    if (publicId < 0) {
      finish();
      return;
    }
    // Hands the stored guest id to ApiClient before load sends its first request.
    ApiClient.setGuestId(SessionStore.guestId(this));
    buildUi();
    load();
  }

  @Override protected void onDestroy() {
    // shutdownNow drops a queued load and interrupts the thread of a running one.
    executor.shutdownNow();
    super.onDestroy();
  }

  private void buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(ThemeManager.pageBackground(this));
    LinearLayout header = UiKit.backHeader(this, 16);
    // Width 0 with weight 1 lets the title take all the width left after the back arrow.
    header.addView(text("个人主页", 21, ThemeManager.ink(this), true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(header);

    ScrollView scroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(15), dp(14), dp(15), dp(24));
    statusText = text("正在加载主页…", 12, ThemeManager.muted(this), false);
    statusText.setGravity(Gravity.CENTER);
    statusText.setPadding(0, dp(24), 0, dp(24));
    // statusText stays the only child until render calls removeAllViews, and the failure message
    // also goes here.
    content.addView(statusText);
    scroll.addView(content);
    // Height 0 with weight 1 makes the scroll view fill the space below the header.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    SystemBarInsets.apply(root);
  }

  private void load() {
    executor.execute(() -> {
      try {
        // Parsing and taking the data object happen on the worker. A body that is not JSON, or one
        // with no data object, throws into the catch below, the same as a network failure.
        JSONObject data = new JSONObject(ApiClient.get("/api/v1/users/" + publicId,
            SessionStore.token(this))).getJSONObject("data");
        mainHandler.post(() -> render(data));
      } catch (Exception error) {
        // If the exception has no message, string concatenation shows the word null after the
        // prefix.
        mainHandler.post(() -> statusText.setText("主页加载失败：" + error.getMessage()));
      }
    });
  }

  private void render(JSONObject data) {
    // Reached only after a successful load. This clears the loading line.
    content.removeAllViews();
    JSONObject user = data.optJSONObject("user");
    // A missing user object still renders a card from the defaults: nickname 同学, section 校园, and
    // the id from the intent.
    if (user == null) user = new JSONObject();
    content.addView(profileCard(user));

    TextView message = text("私信 TA", 14, Color.WHITE, true);
    message.setGravity(Gravity.CENTER);
    message.setBackground(rounded(ThemeManager.brand(this), 15));
    // The chat opens with the id from the intent, not the public_id in the response.
    message.setOnClickListener(view -> AppNavigator.openChatThread(this, publicId));
    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    messageParams.setMargins(0, dp(12), 0, dp(6));
    content.addView(message, messageParams);

    JSONArray posts = data.optJSONArray("posts");
    // A missing posts array counts as zero. The heading then reads TA 的动态 · 0 and the empty note
    // follows.
    int count = posts == null ? 0 : posts.length();
    TextView heading = text("TA 的动态 · " + count, 16, ThemeManager.ink(this), true);
    heading.setPadding(dp(3), dp(14), 0, dp(4));
    content.addView(heading);
    if (count == 0) {
      TextView empty = text("还没有可以查看的动态", 12, ThemeManager.muted(this), false);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(0, dp(24), 0, dp(24));
      content.addView(empty);
    }
    // Entries that are not objects are skipped but still counted in the heading. An array of three
    // with one string in it shows · 3 above two cards.
    for (int i = 0; i < count; i++) {
      JSONObject post = posts.optJSONObject(i);
      if (post != null) content.addView(postCard(post));
    }
  }

  /** The card is dressed with the public palettes, the same in day and night. */
  private View profileCard(JSONObject user) {
    // An empty result from normalizeStyle means no dress. Any other style switches the name, bio
    // and meta colours to that style's palette.
    String style = AdminDress.normalizeStyle(user.optString("dress_style", ""),
        user.optBoolean("special_dress"));
    boolean dressed = !style.isEmpty();
    int ink = dressed ? AdminDress.inkColor(style) : ThemeManager.ink(this);
    int soft = dressed ? AdminDress.softInkColor(style) : ThemeManager.muted(this);
    String nickname = user.optString("nickname", "同学");
    String avatarUrl = user.optString("avatar", "");
    String cover = user.optString("cover", "");

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(16), dp(16), dp(16));
    // The border and fill come from the theme whether or not the user is dressed; a dress only
    // adds the animation at the end.
    card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 22, ThemeManager.line(this)));
    ImageView coverView = new ImageView(this);
    coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // A fixed fill sits behind the cover image, and clipToOutline trims the image to that rounded
    // shape.
    coverView.setBackground(rounded(Color.rgb(219, 237, 227), 16));
    coverView.setClipToOutline(true);
    CoverImageLoader.load(cover, coverView);
    // The viewer receives the session token along with the cover URL.
    coverView.setOnClickListener(view -> ImageViewer.show(this, cover, SessionStore.token(this)));
    LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(110));
    coverParams.setMargins(0, 0, 0, dp(12));
    card.addView(coverView, coverParams);

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    View avatar;
    GradientDrawable avatarBg = new GradientDrawable();
    avatarBg.setShape(GradientDrawable.OVAL);
    // Android's optString returns a JSON null as the text null, so that string is treated like an
    // empty one, and the initial is shown instead.
    if (!TextUtils.isEmpty(avatarUrl) && !"null".equals(avatarUrl)) {
      ImageView image = new ImageView(this);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      avatarBg.setColor(Color.rgb(232, 240, 234));
      image.setBackground(avatarBg);
      image.setClipToOutline(true);
      // The image is requested at twice the 62 dp display size. At density 3, dp(62) is 186, so
      // the request is 372 by 372 pixels.
      ImageLoader.load(avatarUrl, image, dp(62) * 2, dp(62) * 2);
      image.setOnClickListener(view -> ImageViewer.show(this, avatarUrl, SessionStore.token(this)));
      avatar = image;
    } else {
      // Uses the first UTF-16 unit of the trimmed nickname, or 同 when the nickname is blank.
      TextView initial = text(nickname.trim().isEmpty() ? "同" : nickname.trim().substring(0, 1),
          20, Color.WHITE, true);
      initial.setGravity(Gravity.CENTER);
      avatarBg.setColor(ThemeManager.brand(this));
      initial.setBackground(avatarBg);
      avatar = initial;
    }
    // decorateAvatar gets the 62 dp size, while the layout slot grows from 62 to 72 dp for a
    // dressed user.
    if (dressed) avatar = AdminDress.decorateAvatar(this, avatar, 62, style);
    top.addView(avatar, new LinearLayout.LayoutParams(dp(dressed ? 72 : 62), dp(dressed ? 72 : 62)));
    LinearLayout names = new LinearLayout(this);
    names.setOrientation(LinearLayout.VERTICAL);
    names.setPadding(dp(12), 0, 0, 0);
    LinearLayout nameLine = new LinearLayout(this);
    nameLine.setGravity(Gravity.CENTER_VERTICAL);
    nameLine.addView(text(nickname, 20, ink, true));
    // When create returns null, nothing follows the nickname on its line.
    TextView badge = RoleBadge.create(this, user.optInt("admin_level"), user.optString("role_name", ""));
    if (badge != null) {
      LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, dp(20));
      badgeParams.setMargins(dp(6), 0, 0, 0);
      nameLine.addView(badge, badgeParams);
    }
    names.addView(nameLine);
    // Uses the id from the response if present, otherwise the id from the intent.
    TextView meta = text("ID " + user.optInt("public_id", publicId) + " · "
        + user.optString("section_label", "校园"), 12, soft, false);
    meta.setPadding(0, dp(5), 0, 0);
    names.addView(meta);
    top.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    card.addView(top);

    String bio = user.optString("bio", "").trim();
    // Follows the same rule for the text null as the avatar: a blank or null bio shows the
    // placeholder.
    TextView bioText = text(bio.isEmpty() || "null".equals(bio) ? "TA 还没有写个人简介" : bio, 13, ink, false);
    bioText.setLineSpacing(dp(3), 1.0f);
    bioText.setPadding(0, dp(12), 0, 0);
    card.addView(bioText);
    // Only dressed cards get the animated background; it is applied after every child has been
    // added.
    if (dressed) AdminDress.animatePublicProfileBackground(card, style);
    return card;
  }

  private View postCard(JSONObject post) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(15), dp(13), dp(15), dp(12));
    card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 18, ThemeManager.line(this)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(10), 0, 0);
    // The margins are set on the card itself because render adds it with addView(View), which
    // keeps the child's own layout params.
    card.setLayoutParams(params);
    String body = post.optString("content", "").trim();
    // When the post has no text, a fixed media label is shown in its place.
    TextView bodyText = text(body.isEmpty() ? "图片 / 视频动态" : body, 14, ThemeManager.body(this), false);
    bodyText.setMaxLines(4);
    bodyText.setEllipsize(TextUtils.TruncateAt.END);
    bodyText.setLineSpacing(dp(3), 1.0f);
    card.addView(bodyText);
    // TimeUtils gives a relative time, so a post 90 minutes old reads 1小时前. An unreadable stamp is
    // shown as it was sent.
    TextView meta = text(TimeUtils.format(post.optString("created_at", "")) + " · 赞 "
        + post.optInt("like_count") + " · 评论 " + post.optInt("comment_count"), 10, ThemeManager.muted(this), false);
    meta.setPadding(0, dp(8), 0, 0);
    card.addView(meta);
    // optInt returns 0 when the id is missing, and the card then opens post 0.
    card.setOnClickListener(view -> AppNavigator.openPost(this, post.optInt("id")));
    return card;
  }

  /**
   * Unlike UiKit.text, this drops the font padding and draws bold text with the medium sans-serif
   * face instead of a bold style.
   */
  private TextView text(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  private GradientDrawable rounded(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  /**
   * Same rounding as UiKit.dp, using this activity's resources.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
