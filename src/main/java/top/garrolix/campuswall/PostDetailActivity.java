/*
 * Shows one post by id with its quoted item, media, like state and a threaded comment list, and
 * lets the user like it, reply, attach media and comment. Network calls run on a small executor,
 * and each result is posted back to the main thread before any view is touched. load fetches the
 * post, and render then rebuilds the whole scrolling column from that JSON: the post card, the
 * composer, then every comment and reply. Liking, deleting a comment and sending a comment all end
 * by changing local state or calling load again, so the page is always redrawn from fresh server
 * data rather than patched in place.
 */
package top.garrolix.campuswall;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostDetailActivity extends BaseActivity {
  /**
   * Request code that onActivityResult matches to recognise the document picker opened by
   * pickCommentMedia.
   */
  private static final int PICK_COMMENT_MEDIA = 94;
  private static final int BRAND = Color.rgb(31, 122, 90);
  private static final int INK = Color.rgb(23, 53, 43);
  private static final int MUTED = Color.rgb(112, 132, 122);

  /**
   * Shared by load, toggleLike and sendComment, so up to three of these requests can run at once;
   * onDestroy shuts it down.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(3);
  /**
   * Background tasks hand their results to this handler, because views may only be changed on the
   * main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds every player made for the current render, so that a later render and onDestroy can
   * release them.
   */
  private final List<ExoPlayer> videoPlayers = new ArrayList<>();
  /**
   * Attachments picked for the next comment; onActivityResult replaces the list on each pick, and
   * a successful send or a re-render clears it.
   */
  private final List<Uri> commentMedia = new ArrayList<>();
  private LinearLayout content;
  private ScrollView pageScroll;
  private EditText commentInput;
  private EditText guestNameInput;
  private CheckBox anonymousComment;
  private TextView commentMediaStatus;
  private Button sendButton;
  private ProgressBar commentProgress;
  private Button likeButton;
  private TextView likeText;
  /**
   * The last post JSON passed to render; the share buttons read it, and stays null until the first
   * load succeeds.
   */
  private JSONObject currentPost;
  private int postId;
  /**
   * Id of the comment being answered, where 0 means a top-level comment; the reply handlers set
   * it, and render and cancel-reply clear it.
   */
  private int replyToId;
  private String replyToName;
  /**
   * liked and likeCount mirror what the server last reported and are only changed from render or a
   * like response.
   */
  private boolean liked;
  private int likeCount;
  /**
   * Set after a successful send, so the next render scrolls to the bottom where the new comment
   * appears.
   */
  private boolean scrollToCommentsAfterLoad;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The guest id goes to ApiClient before any request, so even the first fetch in load carries
    // it.
    ApiClient.setGuestId(SessionStore.guestId(this));
    postId = getIntent().getIntExtra("post_id", 0);
    // A missing or non-positive id can't be fetched, so the screen closes before any UI is built.
    if (postId <= 0) { finish(); return; }
    buildUi();
    load();
  }

  @Override protected void onDestroy() {
    for (ExoPlayer player : videoPlayers) player.release();
    videoPlayers.clear();
    // shutdownNow also interrupts requests that are still running.
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * Builds the fixed frame: a top bar with back, title and share, above a scroll view whose
   * content column load and render keep refilling.
   */
  private void buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(243, 246, 241));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(12), dp(8), dp(12), dp(8));
    top.setBackgroundColor(Color.WHITE);
    TextView back = text("‹", 34, INK, false);
    back.setGravity(Gravity.CENTER);
    back.setOnClickListener(v -> finish());
    top.addView(back, new LinearLayout.LayoutParams(dp(46), dp(46)));
    TextView title = text("动态详情", 18, INK, true);
    title.setGravity(Gravity.CENTER);
    top.addView(title, new LinearLayout.LayoutParams(0, dp(46), 1));
    TextView share = text("分享", 13, BRAND, true);
    share.setGravity(Gravity.CENTER);
    share.setBackground(rounded(Color.rgb(232, 244, 236), 13));
    // The share button does nothing until a post has loaded, because ShareSheet needs the post
    // JSON.
    share.setOnClickListener(v -> { if (currentPost != null) ShareSheet.show(this, currentPost); });
    top.addView(share, new LinearLayout.LayoutParams(dp(62), dp(38)));
    root.addView(top);

    pageScroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(14), dp(14), dp(14), dp(24));
    pageScroll.addView(content);
    // Zero height with weight 1 lets the scroll view take all the space left below the top bar.
    root.addView(pageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    SystemBarInsets.apply(root);
  }

  /**
   * Replaces the page with a loading line, then fetches the post in the background; the "data"
   * object of the reply goes to render, and any failure, including JSON that won't parse, becomes
   * an error line in place of the page.
   */
  private void load() {
    content.removeAllViews();
    content.addView(text("正在加载帖子…", 13, MUTED, false));
    executor.execute(() -> {
      try {
        JSONObject json = new JSONObject(ApiClient.get("/api/v1/posts/" + postId, SessionStore.token(this)));
        JSONObject post = json.getJSONObject("data");
        mainHandler.post(() -> render(post));
      } catch (Exception error) {
        mainHandler.post(() -> {
          content.removeAllViews();
          content.addView(text("加载失败：" + error.getMessage(), 14, Color.rgb(190, 55, 55), false));
        });
      }
    });
  }

  /**
   * Rebuilds the whole page from one post JSON: the card with author, quote, body, media and
   * actions, then the comment header, the composer and the comments in order. Most fields use opt*
   * with defaults, so a missing key gives a fallback instead of an exception.
   */
  private void render(JSONObject post) {
    currentPost = post;
    liked = post.optBoolean("liked");
    likeCount = post.optInt("like_count");
    // The players of the page being replaced stop with it.
    for (ExoPlayer player : videoPlayers) player.release();
    videoPlayers.clear();
    String dressStyle = AdminDress.normalizeStyle(post.optString("author_special_dress_style", ""), post.optBoolean("author_special_dress"));
    // An empty normalized style means the author has no special dress, and every adminDress branch
    // below keeps the default colours.
    boolean adminDress = !dressStyle.isEmpty();
    // The composer is rebuilt below, so any reply target and picked media from before the reload
    // are dropped to match the fresh input.
    replyToId = 0;
    replyToName = null;
    commentMedia.clear();
    content.removeAllViews();
    LinearLayout main = new LinearLayout(this);
    main.setOrientation(LinearLayout.VERTICAL);
    main.setPadding(dp(16), dp(16), dp(16), dp(16));
    main.setBackground(rounded(Color.WHITE, 19));
    main.setElevation(dp(2));
    if (adminDress) AdminDress.stylePostCard(main, dressStyle);
    content.addView(main);

    LinearLayout author = new LinearLayout(this);
    author.setGravity(Gravity.CENTER_VERTICAL);
    String avatar = post.optString("avatar", "");
    View avatarView = avatarView(post.optString("author", "同学"), avatar, 42, dressStyle);
    int postAuthorPublicId = post.optInt("author_public_id", -1);
    // A real avatar URL, not empty and not the literal text "null", opens the image viewer.
    // Without one, a tap opens the author's profile, and only when the public id is 0 or more,
    // since -1 marks its absence.
    if (!TextUtils.isEmpty(avatar) && !"null".equals(avatar))
      avatarView.setOnClickListener(v -> ImageViewer.show(this, avatar, SessionStore.token(this)));
    else if (postAuthorPublicId >= 0) avatarView.setOnClickListener(v -> openUserProfile(postAuthorPublicId));
    // The avatar is built at 42dp but laid out at 50dp for dressed authors, which leaves room for
    // what AdminDress.decorateAvatar adds around it.
    author.addView(avatarView, new LinearLayout.LayoutParams(dp(adminDress ? 50 : 42), dp(adminDress ? 50 : 42)));
    LinearLayout authorText = new LinearLayout(this);
    authorText.setOrientation(LinearLayout.VERTICAL);
    authorText.setPadding(dp(10), 0, 0, 0);
    LinearLayout authorLine = new LinearLayout(this);
    authorLine.setGravity(Gravity.CENTER_VERTICAL);
    authorLine.addView(text(post.optString("author", "同学"), 15, adminDress ? AdminDress.accentColor(dressStyle) : INK, true));
    TextView postRole = RoleBadge.create(this, post.optInt("author_admin_level"), post.optString("author_role_name", ""));
    if (postRole != null) {
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20));
      rp.setMargins(dp(6), 0, 0, 0);
      authorLine.addView(postRole, rp);
    }
    authorText.addView(authorLine);
    authorText.addView(text(post.optString("section_label", "校园") + " · " + formatDate(post.optString("created_at", "")), 11, adminDress ? AdminDress.softInkColor(dressStyle) : MUTED, false));
    if (postAuthorPublicId >= 0) authorText.setOnClickListener(v -> openUserProfile(postAuthorPublicId));
    author.addView(authorText, new LinearLayout.LayoutParams(0, dp(46), 1));
    main.addView(author);

    JSONObject quoted = post.optJSONObject("quoted_target");
    // quoted_target is read first, with quoted_post as the fallback, so either key can carry the
    // quoted item.
    if (quoted == null) quoted = post.optJSONObject("quoted_post");
    if (quoted != null) {
      // The lambda below needs an effectively final reference, and quoted can't serve because it
      // was reassigned above.
      JSONObject quotedTarget = quoted;
      LinearLayout quote = new LinearLayout(this);
      quote.setOrientation(LinearLayout.VERTICAL);
      quote.setPadding(dp(12), dp(10), dp(12), dp(10));
      quote.setBackground(rounded(Color.rgb(240, 247, 242), 12));
      quote.addView(text("引用" + quoted.optString("kind_label", "动态") + " · " + quoted.optString("author", "同学") + " · " + quoted.optString("section_label", "校园"), 10, BRAND, true));
      String quotedText = quoted.optString("content", "").trim();
      // A quote without text is assumed to be a media-only item, so a placeholder is shown in
      // place of an empty line.
      TextView quotedBody = text(quotedText.isEmpty() ? "图片 / 视频动态" : quotedText, 13, Color.rgb(61, 86, 75), false);
      quotedBody.setMaxLines(4);
      quotedBody.setLineSpacing(dp(2), 1);
      quotedBody.setPadding(0, dp(5), 0, 0);
      quote.addView(quotedBody);
      LinearLayout.LayoutParams quoteP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      quoteP.setMargins(0, dp(11), 0, 0);
      quote.setOnClickListener(v -> {
        String quotedType = quotedTarget.optString("type", "post");
        if ("post".equals(quotedType)) {
          Intent intent = new Intent(this, PostDetailActivity.class);
          intent.putExtra("post_id", quotedTarget.optInt("id"));
          startActivity(intent);
        } else if ("teacher".equals(quotedType) || "teacher_comment".equals(quotedType)) {
          Intent intent = new Intent(this, TeacherDetailActivity.class);
          intent.putExtra("teacher_id", quotedTarget.optInt("teacher_id", quotedTarget.optInt("id")));
          startActivity(intent);
        } else {
          Intent intent = new Intent(this, PostDetailActivity.class);
          intent.putExtra("post_id", quotedTarget.optInt("post_id", 0));
          startActivity(intent);
        }
      });
      main.addView(quote, quoteP);
    }
    TextView body = text(post.optString("content", ""), 17, adminDress ? AdminDress.inkColor(dressStyle) : Color.rgb(48, 72, 61), false);
    body.setPadding(0, dp(15), 0, dp(12));
    body.setLineSpacing(dp(5), 1);
    body.setTextIsSelectable(true);
    if (adminDress) { AdminDress.styleBubble(body, dressStyle); AdminDress.applyTextStyle(body, dressStyle); }
    main.addView(body);

    JSONArray media = post.optJSONArray("media");
    if (media != null) {
      // Null entries and types other than image or video are skipped. Each image gets its own
      // 250dp slot and is loaded scaled to fit within 900 by 1200.
      for (int i = 0; i < media.length(); i++) {
        JSONObject item = media.optJSONObject(i);
        if (item == null) continue;
        String type = item.optString("type"); String url = item.optString("url");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(250));
        p.setMargins(0, dp(3), 0, dp(9));
        if ("image".equals(type)) {
          ImageView image = new ImageView(this);
          image.setScaleType(ImageView.ScaleType.FIT_CENTER);
          image.setBackgroundColor(Color.rgb(235, 241, 236));
          main.addView(image, p);
          ImageLoader.load(url, image, 900, 1200);
          // The URL is captured per item, so each image opens itself in the viewer with the
          // session token.
          image.setOnClickListener(v -> ImageViewer.show(this, url, SessionStore.token(this)));
        } else if ("video".equals(type)) {
          PlayerView video = new PlayerView(this);
          video.setBackgroundColor(Color.BLACK);
          main.addView(video, p);
          // Each player is tracked so that a reload or onDestroy can release it.
          videoPlayers.add(VideoPlayerHelper.bind(this, video, url));
        }
      }
    }
    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    actions.setPadding(0, dp(8), 0, 0);
    likeButton = new Button(this);
    likeButton.setAllCaps(false);
    likeButton.setTextSize(13);
    likeButton.setBackground(rounded(Color.rgb(239, 246, 241), 13));
    // Each press of this button sends a toggle request; the button shows only the state the server
    // returns and never guesses it locally.
    likeButton.setOnClickListener(v -> toggleLike());
    actions.addView(likeButton, new LinearLayout.LayoutParams(dp(112), dp(42)));
    likeText = text("", 12, adminDress ? AdminDress.softInkColor(dressStyle) : MUTED, false);
    likeText.setPadding(dp(10), 0, 0, 0);
    actions.addView(likeText, new LinearLayout.LayoutParams(0, dp(42), 1));
    TextView views = text("浏览 " + post.optInt("view_count"), 11, adminDress ? AdminDress.softInkColor(dressStyle) : MUTED, false);
    views.setGravity(Gravity.CENTER);
    actions.addView(views, new LinearLayout.LayoutParams(dp(68), dp(42)));
    TextView shareText = text("转发", 13, adminDress ? AdminDress.accentColor(dressStyle) : BRAND, true);
    shareText.setGravity(Gravity.CENTER);
    shareText.setOnClickListener(v -> ShareSheet.show(this, currentPost));
    actions.addView(shareText, new LinearLayout.LayoutParams(dp(64), dp(42)));
    main.addView(actions);
    // Runs after the actions row joins main, so the button already sits in the card's view tree
    // when updateLikeButton passes it to AdminDress to choose its colour.
    updateLikeButton();

    // Long press opens the manage actions only when the server grants delete or manage rights; if
    // the post is removed, the callback closes this page.
    if (post.optBoolean("can_delete") || post.optBoolean("can_manage")) {
      main.setOnLongClickListener(v -> {
        ContentDeleteHelper.managePost(this, post, this::finish);
        return true;
      });
    }

    TextView label = text("评论 " + post.optInt("comment_count"), 20, INK, true);
    label.setPadding(0, dp(20), 0, dp(4)); content.addView(label);
    // The composer is placed between the comment count and the list, and it resets commentInput
    // and the other composer fields that the reply handlers use later.
    renderComposer();
    JSONArray comments = post.optJSONArray("comments");
    if (comments == null || comments.length() == 0) {
      TextView empty = text("还没有评论，来坐第一排。", 13, MUTED, false); empty.setPadding(dp(4), dp(12), 0, dp(12)); content.addView(empty);
    } else {
      // Null entries are skipped. Each top-level comment starts at depth 0, and addComment adds
      // its replies right after it.
      for (int i = 0; i < comments.length(); i++) { JSONObject comment = comments.optJSONObject(i); if (comment != null) addComment(comment, 0); }
    }
    if (scrollToCommentsAfterLoad && pageScroll != null) {
      scrollToCommentsAfterLoad = false;
      // Posting the scroll waits until the new views have been laid out, so fullScroll reaches the
      // true bottom.
      pageScroll.post(() -> pageScroll.fullScroll(View.FOCUS_DOWN));
    }
  }

  private void renderComposer() {
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(12), dp(12), dp(12), dp(12)); box.setBackground(rounded(Color.WHITE, 15));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0, dp(8), 0, dp(8)); content.addView(box, p);
    commentInput = new EditText(this); commentInput.setHint("说点什么…"); commentInput.setTextSize(14); commentInput.setMinLines(2); commentInput.setPadding(dp(4), dp(4), dp(4), dp(4)); commentInput.setBackgroundColor(Color.TRANSPARENT); box.addView(commentInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The nickname field only exists for guests; sendComment treats a null guestNameInput as a
    // logged-in user.
    if (!SessionStore.isLoggedIn(this)) {
      guestNameInput = new EditText(this); guestNameInput.setHint("游客昵称（选填，留空则匿名）"); guestNameInput.setTextSize(12); guestNameInput.setSingleLine(true);
      box.addView(guestNameInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
    }
    anonymousComment = new CheckBox(this); anonymousComment.setText("匿名评论（隐藏昵称和头像）"); anonymousComment.setTextSize(12); anonymousComment.setTextColor(INK); anonymousComment.setPadding(0, dp(5), 0, dp(3));
    box.addView(anonymousComment);
    LinearLayout mediaLine = new LinearLayout(this); mediaLine.setGravity(Gravity.CENTER_VERTICAL); mediaLine.setPadding(0, dp(5), 0, 0);
    TextView pickMedia = text("＋ 照片/视频", 11, BRAND, true); pickMedia.setGravity(Gravity.CENTER); pickMedia.setBackground(rounded(Color.rgb(232, 244, 236), 11)); pickMedia.setOnClickListener(v -> pickCommentMedia());
    mediaLine.addView(pickMedia, new LinearLayout.LayoutParams(dp(104), dp(36)));
    TextView mentionAi = text("＠AI", 11, Color.rgb(29, 111, 121), true); mentionAi.setGravity(Gravity.CENTER); mentionAi.setBackground(rounded(Color.rgb(231, 248, 248), 11)); mentionAi.setOnClickListener(v -> insertAiMention());
    LinearLayout.LayoutParams aiParams = new LinearLayout.LayoutParams(dp(58), dp(36)); aiParams.setMargins(dp(7), 0, 0, 0); mediaLine.addView(mentionAi, aiParams);
    commentMediaStatus = text("", 9, MUTED, false); commentMediaStatus.setPadding(dp(8), 0, 0, 0); mediaLine.addView(commentMediaStatus, new LinearLayout.LayoutParams(0, dp(36), 1));
    box.addView(mediaLine);
    LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.END);
    // Cancel clears the reply target and restores the plain hint, so the next send becomes a
    // top-level comment again.
    TextView cancelReply = text("取消回复", 12, MUTED, false); cancelReply.setVisibility(View.GONE); cancelReply.setOnClickListener(v -> { replyToId = 0; replyToName = null; commentInput.setHint("说点什么…"); cancelReply.setVisibility(View.GONE); });
    actions.addView(cancelReply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));
    sendButton = new Button(this); sendButton.setText("发表评论"); sendButton.setAllCaps(false); sendButton.setTextColor(Color.WHITE); sendButton.setBackground(rounded(BRAND, 12)); sendButton.setOnClickListener(v -> sendComment());
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(110), dp(40)); sp.setMargins(dp(8), 0, 0, 0); actions.addView(sendButton, sp);
    box.addView(actions); commentProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); commentProgress.setMax(100); commentProgress.setVisibility(View.GONE);
    // The composer keeps its cancel-reply button as tag so reply handlers can reveal it.
    box.addView(commentProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6))); box.setTag(cancelReply);
  }

  /**
   * Appends one comment card to the content column, then recurses into its replies. Cards are all
   * siblings in the column, so replies follow their parent in list order instead of nesting inside
   * it.
   */
  private void addComment(JSONObject c, int depth) {
    String commentDress = AdminDress.normalizeStyle(c.optString("author_special_dress_style", ""), c.optBoolean("author_special_dress"));
    boolean adminDress = !commentDress.isEmpty();
    LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
    item.setPadding(dp(13), dp(11), dp(13), dp(11)); item.setBackground(rounded(Color.WHITE, 13)); item.setElevation(dp(1));
    if (adminDress) AdminDress.styleCommentCard(item, commentDress);
    // Any depth above 0 gets the same 24dp indent, so a reply to a reply lines up with a
    // first-level reply instead of moving further in.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(depth > 0 ? 24 : 0), dp(7), 0, 0); content.addView(item, p);
    // Long press offers deletion only where the server set can_delete; a confirmed delete reloads
    // the page to show the list without the comment.
    if (c.optBoolean("can_delete")) item.setOnLongClickListener(v -> { ContentDeleteHelper.confirm(this, "评论", "/api/v1/post-comments/" + c.optInt("id") + "/delete", this::load); return true; });
    LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
    TextView authorText = text(c.optString("author", "同学"), 13, adminDress ? AdminDress.accentColor(commentDress) : BRAND, true);
    int commentAuthorPublicId = c.optInt("author_public_id", -1);
    if (commentAuthorPublicId >= 0) authorText.setOnClickListener(v -> openUserProfile(commentAuthorPublicId));
    head.addView(authorText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(26)));
    TextView commentRole = RoleBadge.create(this, c.optInt("author_admin_level"), c.optString("author_role_name", ""));
    if (commentRole != null) {
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20));
      rp.setMargins(dp(5), 0, 0, 0);
      head.addView(commentRole, rp);
    }
    // An empty view with weight 1 takes the spare width, which pushes the quote and reply buttons
    // to the right edge.
    head.addView(new View(this), new LinearLayout.LayoutParams(0, dp(26), 1));
    TextView commentQuote = text("引用", 12, adminDress ? AdminDress.softInkColor(commentDress) : MUTED, true);
    commentQuote.setGravity(Gravity.CENTER);
    // Quoting a comment opens the composer with the comment as the quote target instead of
    // replying in place.
    commentQuote.setOnClickListener(v -> {
      Intent intent = new Intent(this, ComposeActivity.class);
      intent.putExtra("quote_target_type", "comment");
      intent.putExtra("quote_target_id", c.optInt("id"));
      startActivity(intent);
    });
    head.addView(commentQuote, new LinearLayout.LayoutParams(dp(46), dp(26)));
    TextView reply = text("回复", 12, adminDress ? AdminDress.softInkColor(commentDress) : MUTED, true); reply.setGravity(Gravity.CENTER); reply.setOnClickListener(v -> {
      // Points the composer at this comment: it stores the id and name, changes the hint, focuses
      // the field and puts the cursor after any text already typed.
      replyToId = c.optInt("id"); replyToName = c.optString("author", "同学"); commentInput.setHint("回复 " + replyToName + "…"); commentInput.requestFocus(); commentInput.setSelection(commentInput.getText().length());
      ViewGroup composer = (ViewGroup) commentInput.getParent();
      // The composer box is the parent of commentInput, and renderComposer stored the cancel-reply
      // view as its tag, so this makes the cancel link visible.
      if (composer != null && composer.getTag() instanceof TextView) ((TextView) composer.getTag()).setVisibility(View.VISIBLE);
    });
    head.addView(reply, new LinearLayout.LayoutParams(dp(46), dp(26))); item.addView(head);
    // Both a JSON null and the literal string "null" count as no label. For example, a label of Li
    // gives a body that starts "回复 @Li：" before the content.
    String replyTo = c.isNull("reply_to_label") ? "" : c.optString("reply_to_label", ""); if ("null".equals(replyTo)) replyTo = "";
    TextView body = text((replyTo.isEmpty() ? "" : "回复 @" + replyTo + "：") + c.optString("content", ""), 14, INK, false); body.setLineSpacing(dp(2), 1);
    if (adminDress) { AdminDress.styleCommentBubble(body, commentDress); AdminDress.applyTextStyle(body, commentDress); }
    item.addView(body);

    JSONArray media = c.optJSONArray("media");
    if (media != null) {
      for (int i = 0; i < media.length(); i++) {
        JSONObject mediaItem = media.optJSONObject(i); if (mediaItem == null) continue;
        String type = mediaItem.optString("type"); String url = mediaItem.optString("url");
        if ("image".equals(type)) {
          // Comment images are cropped to fill a shorter 190dp slot, while post images are fitted
          // whole.
          ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(Color.rgb(235,241,236));
          LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)); mp.setMargins(0, dp(7), 0, dp(2)); item.addView(image, mp);
          ImageLoader.load(url, image, 900, 700); image.setOnClickListener(v -> ImageViewer.show(this, url, SessionStore.token(this)));
        } else if ("video".equals(type)) {
          PlayerView video = new PlayerView(this);
          LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210)); mp.setMargins(0, dp(7), 0, dp(2)); item.addView(video, mp);
          // Comment videos join the same list as post videos, so a reload or onDestroy releases
          // them too.
          videoPlayers.add(VideoPlayerHelper.bind(this, video, url));
        }
      }
    }
    item.addView(text(formatDate(c.optString("created_at", "")), 10, adminDress ? AdminDress.softInkColor(commentDress) : MUTED, false));
    item.addView(new CommentVoteBar(this, c, "post_comment", commentDress));
    // Replies are added with depth + 1 so that they are indented; each nested level recurses the
    // same way.
    JSONArray replies = c.optJSONArray("replies"); if (replies != null) for (int i=0;i<replies.length();i++){ JSONObject childReply=replies.optJSONObject(i); if(childReply!=null) addComment(childReply, depth+1);}
  }

  private void openUserProfile(int publicId) {
    Intent intent = new Intent(this, UserProfileActivity.class);
    intent.putExtra("public_id", publicId);
    startActivity(intent);
  }

  /**
   * Safe to call before render: with no button yet it returns. With liked true and a count of 3
   * the label reads "♥ 已赞 3".
   */
  private void updateLikeButton() {
    if (likeButton == null) return;
    likeButton.setText((liked ? "♥ 已赞 " : "♡ 点赞 ") + likeCount);
    // A liked button is always the accent red. Otherwise the colour comes from the dress style of
    // the surrounding card when AdminDress reports one, and falls back to INK.
    likeButton.setTextColor(liked ? Color.rgb(214, 80, 102) : (AdminDress.isInsideFrozenTree(likeButton) ? AdminDress.inkColor(AdminDress.styleForView(likeButton)) : INK));
    if (likeText != null) likeText.setText(liked ? "你和同学都觉得不错" : "喜欢就点个赞");
  }

  private void toggleLike() {
    // The button stays disabled until the reply arrives, so a double tap can't send two toggles.
    likeButton.setEnabled(false);
    executor.execute(() -> {
      try {
        // An empty form is posted; the server decides the new state and returns both liked and
        // count.
        JSONObject json = new JSONObject(ApiClient.postForm("/api/v1/posts/" + postId + "/like", new HashMap<>(), SessionStore.token(this)));
        JSONObject data = json.getJSONObject("data");
        mainHandler.post(() -> {
          liked = data.optBoolean("liked");
          likeCount = data.optInt("count");
          likeButton.setEnabled(true);
          updateLikeButton();
        });
      } catch (Exception error) {
        mainHandler.post(() -> {
          // On failure the old liked and count are kept and the button is enabled again for a
          // retry.
          likeButton.setEnabled(true);
          Toast.makeText(this, "点赞失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
        });
      }
    });
  }

  private void pickCommentMedia() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    startActivityForResult(intent, PICK_COMMENT_MEDIA);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes, a cancelled pick and a missing intent all leave the current selection
    // alone.
    if (requestCode != PICK_COMMENT_MEDIA || resultCode != RESULT_OK || data == null) return;
    commentMedia.clear();
    // A multiple pick arrives as ClipData and a single one in getData, so both are read.
    if (data.getClipData() != null) {
      for (int i = 0; i < data.getClipData().getItemCount(); i++) commentMedia.add(data.getClipData().getItemAt(i).getUri());
    } else if (data.getData() != null) {
      commentMedia.add(data.getData());
    }
    // Only the first nine picks are kept: with 12 picked, subList(9, 12).clear() removes the last
    // three.
    if (commentMedia.size() > 9) commentMedia.subList(9, commentMedia.size()).clear();
    if (commentMediaStatus != null) commentMediaStatus.setText("已选择 " + commentMedia.size() + " 个附件");
  }

  private void insertAiMention() {
    if (commentInput == null) return;
    // getSelectionStart gives -1 when the field has no cursor, so it is clamped to 0 and the
    // mention goes at the start.
    int cursor = Math.max(0, commentInput.getSelectionStart());
    String current = commentInput.getText().toString();
    String prefix = current.substring(0, cursor);
    // A space is put in front only when the character before the cursor isn't whitespace. With
    // "hi" and the cursor at 2, " @ai " is inserted and the cursor moves to 7.
    String insert = prefix.isEmpty() || Character.isWhitespace(prefix.charAt(prefix.length() - 1)) ? "@ai " : " @ai ";
    commentInput.getText().insert(cursor, insert);
    commentInput.setSelection(cursor + insert.length());
    commentInput.requestFocus();
  }

  /**
   * Sends the typed text, the picked media and the reply target through MultipartUploader, showing
   * upload progress, then reloads so the new comment appears.
   */
  private void sendComment() {
    String text = commentInput.getText().toString().trim();
    // The text is trimmed, so whitespace alone counts as empty; at least some text or one
    // attachment is needed.
    if (text.isEmpty() && commentMedia.isEmpty()) { Toast.makeText(this, "请写点内容，或选择照片、视频", Toast.LENGTH_SHORT).show(); return; }
    sendButton.setEnabled(false);
    sendButton.setText("发送中…");
    if (commentProgress != null) { commentProgress.setVisibility(View.VISIBLE); commentProgress.setProgress(0); }
    // Copied before the background task starts, so a new pick during the upload can't change the
    // files being sent.
    List<Uri> mediaSnapshot = new ArrayList<>(commentMedia);
    executor.execute(() -> {
      try {
        String guestName = guestNameInput == null ? "" : guestNameInput.getText().toString().trim();
        // A comment is anonymous when the box is ticked, or when a guest leaves the nickname
        // empty, as the nickname hint says.
        boolean anonymous = (anonymousComment != null && anonymousComment.isChecked()) || (guestNameInput != null && guestName.isEmpty());
        // Each progress percent from the uploader is posted to the main thread before the bar is
        // updated.
        MultipartUploader.uploadPostComment(this, postId, text, anonymous, guestName, replyToId, mediaSnapshot, SessionStore.token(this), percent -> mainHandler.post(() -> commentProgress.setProgress(percent)));
        // On success the picked media and status are cleared, the scroll flag is set for the
        // render that load will trigger, and the page reloads, which also resets the reply target.
        mainHandler.post(() -> { commentMedia.clear(); if (commentMediaStatus != null) commentMediaStatus.setText(""); if (commentProgress != null) commentProgress.setVisibility(View.GONE); sendButton.setEnabled(true); sendButton.setText("发表评论"); scrollToCommentsAfterLoad = true; load(); });
      } catch (Exception error) {
        // On failure the text and picked media stay in place, so the user can send again.
        mainHandler.post(() -> {
          sendButton.setEnabled(true);
          sendButton.setText("发表评论");
          if (commentProgress != null) commentProgress.setVisibility(View.GONE);
          Toast.makeText(this, "评论失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
        });
      }
    });
  }

  /**
   * The first character of the trimmed name, or a fixed fallback character when the name is null
   * or blank; substring takes one UTF-16 unit.
   */
  private static String initial(String value) { return value == null || value.trim().isEmpty() ? "同" : value.trim().substring(0, 1); }
  private static int avatarColor(String value) {
    int[] colors = {Color.rgb(46,139,100), Color.rgb(215,142,67), Color.rgb(77,131,190), Color.rgb(164,106,156), Color.rgb(188,99,89)};
    // The hash picks one of five colours, so the same name always gets the same colour: a hash of
    // 7 gives 7 % 5 = 2, the third colour, and a null name uses the first.
    return colors[Math.abs(value == null ? 0 : value.hashCode()) % colors.length];
  }
  private View avatarView(String authorName, String url, int sizeDp) { return avatarView(authorName, url, sizeDp, false); }
  /**
   * true maps to the "admin" style and false to the empty style, which skips decoration.
   */
  private View avatarView(String authorName, String url, int sizeDp, boolean adminDress) { return avatarView(authorName, url, sizeDp, adminDress ? "admin" : ""); }
  private View avatarView(String authorName, String url, int sizeDp, String dressStyle) {
    View view;
    if (url != null && !url.isEmpty() && !"null".equals(url)) {
      ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(Color.rgb(232, 240, 234));
      // The image is loaded at three times its dp size in pixels; the oval background with
      // clipToOutline crops it to a circle.
      image.setBackground(circle); image.setClipToOutline(true); ImageLoader.load(url, image, dp(sizeDp) * 3, dp(sizeDp) * 3);
      view = image;
    } else {
      // Text size grows with the avatar but never goes below 12: a 42dp avatar gives 42 / 3 = 14.
      TextView avatar = text(initial(authorName), Math.max(12, sizeDp / 3), Color.WHITE, true); avatar.setGravity(Gravity.CENTER);
      GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(avatarColor(authorName));
      avatar.setBackground(circle); view = avatar;
    }
    // An empty style returns the plain circle; any other style is wrapped by
    // AdminDress.decorateAvatar.
    return dressStyle.isEmpty() ? view : AdminDress.decorateAvatar(this, view, sizeDp, dressStyle);
  }
  private static String formatDate(String value) { return TimeUtils.format(value); }
  private TextView text(String value, int sp, int color, boolean bold) { TextView v=new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(color); if(bold)v.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return v; }
  /**
   * The corner radius is given in dp and converted, so corners scale with screen density.
   */
  private GradientDrawable rounded(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
  /**
   * Converts dp to pixels with rounding: at density 2.75, 14dp is 38.5, which rounds to 39.
   */
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
