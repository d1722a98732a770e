package top.garrolix.campuswall;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The personal centre: the account card from /api/v1/me, dressed with the user's dress, and the
 * account actions. Only for a logged-in user; the bottom bar's login check comes first.
 */
public class ProfileActivity extends BaseActivity {
  private static final int AVATAR_REQUEST = 72;
  private static final int DRESS_REQUEST = 73;
  private static final int INK = Color.rgb(23, 53, 43);
  private static final int MUTED = Color.rgb(112, 132, 122);
  private final ExecutorService executor = Executors.newFixedThreadPool(2);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private LinearLayout cardHolder;
  private LinearLayout actions;
  private AlertDialog avatarProgressDialog;
  private UpdateManager updateManager;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!SessionStore.isLoggedIn(this)) {
      finish();
      return;
    }
    updateManager = new UpdateManager(this);
    buildUi();
    loadProfile();
  }

  // Goes on with an update whose install waited for the permission in the system settings.
  @Override protected void onResume() {
    super.onResume();
    if (updateManager != null) updateManager.resumePendingInstall();
  }

  @Override protected void onDestroy() {
    if (updateManager != null) { updateManager.destroy(); updateManager = null; }
    executor.shutdownNow();
    super.onDestroy();
  }

  private void buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(ThemeManager.pageBackground(this));

    LinearLayout header = UiKit.backHeader(this, 16);
    header.addView(text("个人中心", 21, ThemeManager.ink(this), true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(header);

    ScrollView scroll = new ScrollView(this);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(15), dp(14), dp(15), dp(24));
    cardHolder = new LinearLayout(this);
    cardHolder.setOrientation(LinearLayout.VERTICAL);
    content.addView(cardHolder);
    actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.VERTICAL);
    actions.setPadding(0, dp(4), 0, 0);
    content.addView(actions);
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    View bottomBar = AppBottomBar.create(this, AppNavigator.TAB_PROFILE);
    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(63));
    barParams.setMargins(dp(10), dp(6), dp(10), dp(8));
    root.addView(bottomBar, barParams);
    setContentView(root);
    SystemBarInsets.apply(root);
    // The stored session draws the card at once; the server's copy replaces it.
    renderCard(new JSONObject());
    renderActions();
  }

  private void loadProfile() {
    String token = SessionStore.token(this);
    executor.execute(() -> {
      try {
        JSONObject user = new JSONObject(ApiClient.get("/api/v1/me", token)).getJSONObject("data");
        mainHandler.post(() -> renderCard(user));
      } catch (Exception ignored) {
        // The card drawn from the session stays.
      }
    });
  }

  /**
   * A new card is built each time: the dress animation starts when the card is attached, so a
   * changed dress needs a fresh view. Missing fields fall back to the session.
   */
  private void renderCard(JSONObject user) {
    String style = AdminDress.normalizeStyle(user.optString("dress_style", ""),
        user.optBoolean("special_dress"));
    boolean dressed = !style.isEmpty();
    String nickname = user.optString("nickname", SessionStore.nickname(this));
    String avatarUrl = user.optString("avatar", SessionStore.avatar(this));
    String cover = user.optString("cover", SessionStore.cover(this));
    // A dressed card animates dark palettes at night, so only by day does it keep the dress's ink.
    boolean dayDress = dressed && "day".equals(ThemeManager.resolveMode(this));
    int ink = dayDress ? AdminDress.inkColor(style) : ThemeManager.ink(this);
    int soft = dayDress ? AdminDress.softInkColor(style) : ThemeManager.muted(this);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(16), dp(16), dp(16));
    card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 22, ThemeManager.line(this)));
    ImageView coverView = new ImageView(this);
    coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    coverView.setBackground(rounded(Color.rgb(219, 237, 227), 16));
    coverView.setClipToOutline(true);
    CoverImageLoader.load(cover, coverView);
    coverView.setOnClickListener(view -> ImageViewer.show(this, cover, SessionStore.token(this)));
    LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(110));
    coverParams.setMargins(0, 0, 0, dp(12));
    card.addView(coverView, coverParams);

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    View avatar = avatarView(nickname, avatarUrl, 62, style);
    avatar.setOnClickListener(view -> ImageViewer.show(this, avatarUrl, SessionStore.token(this)));
    top.addView(avatar, new LinearLayout.LayoutParams(dp(dressed ? 72 : 62), dp(dressed ? 72 : 62)));
    LinearLayout names = new LinearLayout(this);
    names.setOrientation(LinearLayout.VERTICAL);
    names.setPadding(dp(12), 0, 0, 0);
    LinearLayout nameLine = new LinearLayout(this);
    nameLine.setGravity(Gravity.CENTER_VERTICAL);
    nameLine.addView(text(nickname, 20, ink, true));
    TextView badge = RoleBadge.create(this, user.optInt("admin_level", SessionStore.adminLevel(this)),
        user.optString("role_name", SessionStore.roleName(this)));
    if (badge != null) {
      LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, dp(20));
      badgeParams.setMargins(dp(6), 0, 0, 0);
      nameLine.addView(badge, badgeParams);
    }
    names.addView(nameLine);
    TextView meta = text("ID " + user.optInt("public_id", SessionStore.publicId(this)) + " · "
        + sectionLabel(user.optString("section", SessionStore.section(this))), 12, soft, false);
    meta.setPadding(0, dp(5), 0, 0);
    names.addView(meta);
    top.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    card.addView(top);

    String bio = user.optString("bio", SessionStore.bio(this)).trim();
    TextView bioText = text(bio.isEmpty() || "null".equals(bio) ? "还没有写个人简介" : bio, 13, ink, false);
    bioText.setLineSpacing(dp(3), 1.0f);
    bioText.setPadding(0, dp(12), 0, 0);
    card.addView(bioText);
    if (dressed) {
      AdminDress.styleProfileCard(card, style);
      AdminDress.animateProfileBackground(card, style);
    }
    cardHolder.removeAllViews();
    cardHolder.addView(card);
  }

  /** Drawn again after the notification switch, so its subtitle shows the new state. */
  private void renderActions() {
    actions.removeAllViews();
    actions.addView(accountAction("更换头像", "从相册选择一张新头像", this::pickAvatar));
    actions.addView(accountAction("扮装中心", "帖子、评论、聊天和主页的装扮", () ->
        startActivityForResult(new Intent(this, DressCenterActivity.class), DRESS_REQUEST)));
    boolean enabled = SessionStore.notificationsEnabled(this);
    actions.addView(accountAction("消息通知", enabled ? "已开启 · 点击关闭" : "已关闭 · 点击开启", () -> {
      SessionStore.setNotificationsEnabled(this, !enabled);
      // Starts the polling service, or stops it when switched off.
      NotificationService.ensureRunning(this);
      Toast.makeText(this, enabled ? "消息通知已关闭" : "消息通知已开启", Toast.LENGTH_SHORT).show();
      renderActions();
    }));
    actions.addView(accountAction("检查更新", "当前版本 " + BuildConfig.VERSION_NAME, () ->
        updateManager.check(true)));
    actions.addView(accountAction("我的消息", "评论、回复和系统提醒", () ->
        AppNavigator.openTab(this, AppNavigator.TAB_NOTIFICATIONS)));
    if (SessionStore.isManager(this)) {
      actions.addView(accountAction("管理中心", "审核、举报和内容管理", () -> AppNavigator.openAdmin(this)));
    }
    actions.addView(accountAction("退出登录", "退出当前账号并回到广场", this::logout));
  }

  private View accountAction(String title, String subtitle, Runnable action) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(12), dp(12), dp(12), dp(12));
    row.setBackground(rounded(Color.rgb(247, 249, 247), 14));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
    params.setMargins(0, dp(10), 0, 0);
    row.setLayoutParams(params);
    LinearLayout labels = new LinearLayout(this);
    labels.setOrientation(LinearLayout.VERTICAL);
    labels.addView(text(title, 14, INK, true));
    labels.addView(text(subtitle, 10, MUTED, false));
    row.addView(labels, new LinearLayout.LayoutParams(0, dp(50), 1));
    TextView arrow = text("›", 25, MUTED, false);
    row.addView(arrow, new LinearLayout.LayoutParams(dp(30), dp(50)));
    row.setOnClickListener(view -> action.run());
    return row;
  }

  private void pickAvatar() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    startActivityForResult(intent, AVATAR_REQUEST);
  }

  /**
   * The dialog cannot be cancelled, and progress percentages are posted to the main thread. On
   * success, the session is saved again with the current token. Each field missing from the reply
   * keeps its stored value, except nickname and section, which fall back to empty and "middle".
   */
  private void uploadAvatar(final Uri uri) {
    final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    bar.setPadding(dp(20), dp(12), dp(20), 0);
    avatarProgressDialog = new AlertDialog.Builder(this)
        .setTitle("正在上传头像").setMessage("请保持页面打开").setView(bar).setCancelable(false).create();
    avatarProgressDialog.show();
    ThemeManager.applyDialog(avatarProgressDialog);
    executor.execute(() -> {
      try {
        String json = MultipartUploader.uploadAvatar(this, uri, SessionStore.token(this), percent ->
            mainHandler.post(() -> bar.setProgress(percent)));
        JSONObject user = new JSONObject(json).getJSONObject("data");
        SessionStore.save(this, SessionStore.token(this), user.optInt("id"),
            user.optString("nickname"), user.optString("section", "middle"), user.optString("avatar", ""),
            user.optInt("admin_level", SessionStore.adminLevel(this)),
            user.optString("bio", SessionStore.bio(this)),
            user.optString("role_name", SessionStore.roleName(this)));
        SessionStore.setPublicId(this, user.optInt("public_id", SessionStore.publicId(this)));
        mainHandler.post(() -> {
          dismissAvatarProgress();
          Toast.makeText(this, "头像更新成功", Toast.LENGTH_SHORT).show();
          loadProfile();
        });
      } catch (Exception ex) {
        mainHandler.post(() -> {
          dismissAvatarProgress();
          Toast.makeText(this, "头像上传失败：" + ex.getMessage(), Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  private void dismissAvatarProgress() {
    if (avatarProgressDialog != null) { avatarProgressDialog.dismiss(); avatarProgressDialog = null; }
  }

  /**
   * The token is read before the session is cleared, so the server logout can still send it. Local
   * state is cleared first, so the screen shows a logged-out state right away. The server call is
   * fire-and-forget, and its failure is ignored.
   */
  private void logout() {
    String token = SessionStore.token(this);
    SessionStore.clear(this);
    NotificationService.stop(this);
    NotificationService.resetCursor(this);
    // Back to the feed, which is made again without the session.
    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    finish();
    executor.execute(() -> {
      try { ApiClient.postForm("/api/v1/auth/logout", new HashMap<>(), token); }
      catch (Exception ignored) { }
    });
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == AVATAR_REQUEST && resultCode == RESULT_OK && data != null) {
      Uri uri = data.getData();
      if (uri != null) uploadAvatar(uri);
    } else if (requestCode == DRESS_REQUEST && resultCode == RESULT_OK) {
      // A changed dress redraws the card.
      loadProfile();
    }
  }

  /** An image avatar, or the name's first character; wrapped in the dress when one is worn. */
  private View avatarView(String name, String url, int sizeDp, String dressStyle) {
    View avatar;
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    if (url != null && !url.isEmpty() && !"null".equals(url)) {
      ImageView image = new ImageView(this);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      bg.setColor(Color.rgb(232, 240, 234));
      image.setBackground(bg);
      image.setClipToOutline(true);
      ImageLoader.load(url, image, dp(sizeDp) * 2, dp(sizeDp) * 2);
      avatar = image;
    } else {
      TextView initial = text(name == null || name.trim().isEmpty() ? "同" : name.trim().substring(0, 1),
          sizeDp / 3, Color.WHITE, true);
      initial.setGravity(Gravity.CENTER);
      bg.setColor(ThemeManager.brand(this));
      initial.setBackground(bg);
      avatar = initial;
    }
    return dressStyle.isEmpty() ? avatar : AdminDress.decorateAvatar(this, avatar, sizeDp, dressStyle);
  }

  /**
   * Any value other than "primary" or "high", including null, is labelled as the middle section.
   */
  private static String sectionLabel(String section) {
    if ("primary".equals(section)) return "小学部";
    if ("high".equals(section)) return "高中部";
    return "初中部";
  }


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

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
