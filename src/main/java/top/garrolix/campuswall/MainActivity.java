/*
 * Home feed of a campus post wall. It builds its whole view tree in code, loads paged posts from
 * an HTTP JSON API on a worker pool, and draws them as cards on the main thread through
 * mainHandler. The filter fields for school, section, sort, search text and page are shared state.
 * Every chip, tab, toggle, search and pager click edits them and then calls loadPosts. loadPosts
 * snapshots them, draws any SharedPreferences copy stored under the same key, fetches fresh data,
 * and hands the result to renderPosts. The screen also shows an online count fed by
 * PresenceHeartbeat, an unread badge refreshed on resume and by a local broadcast, and an optional
 * cover image, and it starts the notification service and the update check; buildUi must run
 * before any of these touch a view.
 */
package top.garrolix.campuswall;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fixed RGB constants below form the brand palette, while ThemeManager supplies the theme-aware
 * surface, line and ink colors used in parts of the same layout.
 */
public class MainActivity extends BaseActivity {
  /**
   * The three request codes only need to differ from each other, so that
   * onRequestPermissionsResult and onActivityResult can tell which request is answering.
   */
  private static final int SMS_PERMISSION_REQUEST = 41;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 42;
  private static final int COMPOSE_REQUEST = 71;
  private static final int BRAND = Color.rgb(31, 122, 90);
  private static final int BRAND_DARK = Color.rgb(19, 95, 69);
  private static final int INK = Color.rgb(23, 53, 43);
  private static final int MUTED = Color.rgb(112, 132, 122);
  private static final int PAPER = Color.rgb(243, 246, 241);
  /**
   * Four worker threads carry the feed, hot list, search, cover, like, badge and directory
   * requests; results come back through mainHandler because views may only be touched on the main
   * thread, and shutdownNow in onDestroy interrupts whatever is still queued or running.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(4);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private LinearLayout tabs;
  private LinearLayout schoolFilters;
  private LinearLayout postsContainer;
  private EditText searchInput;
  private ProgressBar loadingBar;
  private TextView statusText;
  private TextView accountButton;
  private TextView notificationButton;
  private TextView presenceStatusText;
  private TextView sortButton;
  private ScrollView feedScroll;
  /**
   * Set after a successful publish; renderPosts consumes it exactly once to scroll the feed back
   * to the top.
   */
  private boolean refreshAfterPublish;
  private BroadcastReceiver notificationReceiver;
  private UpdateManager updateManager;
  /**
   * Wall-clock time of the last loadPosts call; leaving at t=0 and returning at 45 s makes
   * onResume reload, returning at 20 s does not, since the limit is 30000 ms.
   */
  private long lastFeedRefreshAt;
  /**
   * Suppresses the time-based reload on the very first onResume, because onCreate has just called
   * loadPosts.
   */
  private boolean firstResume = true;
  /**
   * Holds one of the tab tags all, primary, middle or high; it is sent as the section parameter
   * and compared by refreshTabs.
   */
  private String currentSection = "all";
  private String currentSchool = "all";
  private String currentSort = "latest";
  private String currentSearch = "";
  /**
   * 1-based page number; totalPages comes from the server's total divided into pages of 20, never
   * below 1.
   */
  private int currentPage = 1;
  private int totalPages = 1;
  /** Counts feed loads; only the reply of the latest one is drawn. */
  private int feedRequest;
  /** Hot ranking shown above the feed; fetched separately for page 1. */
  private List<JSONObject> hotPosts = new ArrayList<>();
  /**
   * Entity search hits for the current query; the worker builds fresh lists and the main thread
   * swaps them in, and renderCachedPosts resets both to empty so cached draws never show stale
   * matches.
   */
  private List<JSONObject> searchUsers = new ArrayList<>();
  private List<JSONObject> searchTeachers = new ArrayList<>();
  /**
   * schoolKeys and schoolLabels are parallel: buildUi pairs index i of one with index i of the
   * other, so both must keep the same length and order; the key becomes the chip tag and the
   * encoded school parameter.
   */
  private final String[] schoolKeys = {
      "all", "northeast_yucai", "bilingual", "foreign_language", "beihong_art",
      "dongguan_primary", "dingxianghu_primary", "hunnan_tech", "yuhong_high",
      "shenfu", "kindergarten", "yingcai_primary"
  };
  private final String[] schoolLabels = {
      "综合", "东北育才", "育才双语", "育才外国语", "悲鸿美术",
      "东关模范小学", "丁香湖小学", "浑南科技城", "于洪高中", "沈抚育才",
      "育才幼儿园", "英才小学"
  };
  private ImageView homeCoverView;
  /**
   * Receives presence data from PresenceHeartbeat; when the server omits can_view_directory, the
   * local manager flag decides whether the line turns into a button, e.g. total 12 and guests 5
   * renders twelve online and five guests.
   */
  private final PresenceHeartbeat.Listener presenceListener = data -> {
    if (presenceStatusText == null) return;
    boolean canViewDirectory = data.optBoolean("can_view_directory", SessionStore.isManager(this));
    presenceStatusText.setText("● 当前在线 " + data.optInt("total", 0)
        + " 人 · 游客 " + data.optInt("guests", 0)
        + (canViewDirectory ? " · 点击查看" : ""));
    presenceStatusText.setClickable(canViewDirectory);
    // Passing null clears a click action left over from an earlier update that still allowed the
    // directory.
    presenceStatusText.setOnClickListener(canViewDirectory ? v -> openOnlineDirectory() : null);
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The guest id is handed to ApiClient first, so every request started further down already
    // carries it.
    ApiClient.setGuestId(SessionStore.guestId(this));
    currentSection = "all";
    buildUi();
    PresenceHeartbeat.addListener(presenceListener);
    // The broadcast only signals that notifications changed; the receiver ignores the intent and
    // refetches the unread count.
    notificationReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { refreshUnreadBadge(); }
    };
    // Registered as not exported so only this app's own broadcasts reach it; onDestroy unregisters
    // it.
    ContextCompat.registerReceiver(this, notificationReceiver,
        new IntentFilter("top.garrolix.campuswall.action.NOTIFICATIONS_CHANGED"),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    NotificationService.ensureRunning(this);
    requestNotificationPermissionIfNeeded();
    updateManager = new UpdateManager(this);
    // The stored cover is drawn immediately, then refreshHomeCover replaces it from the server if
    // that request succeeds.
    renderHomeCover(SessionStore.cover(this));
    refreshHomeCover();
    loadPosts();
    // Check for updates shortly after startup.
    mainHandler.postDelayed(() -> { if (updateManager != null) updateManager.check(false); }, 1200);
  }

  /**
   * Runs on every return to the screen: it resyncs the account label, cover, notification service,
   * badge and pending update install, then decides about the feed. A newly created post forces a
   * reset to the unfiltered latest view, otherwise the feed reloads only when the last load is
   * older than 30 seconds.
   */
  @Override protected void onResume() {
    super.onResume();
    updateAccountButton();
    renderHomeCover(SessionStore.cover(this));
    refreshHomeCover();
    NotificationService.ensureRunning(this);
    requestNotificationPermissionIfNeeded();
    refreshUnreadBadge();
    if (updateManager != null) updateManager.resumePendingInstall();
    // After a new post was published, reset the filters and reload the first page.
    if (AppEvents.consumePostCreated()) {
      // currentSchool is deliberately kept, so the reload stays inside the school chosen before
      // publishing.
      currentSection = "all";
      currentSort = "latest";
      currentSearch = "";
      currentPage = 1;
      // Clearing the box keeps it in step with currentSearch; otherwise the next tap on search
      // would resend the old text.
      if (searchInput != null) searchInput.setText("");
      sortButton.setText("最新");
      refreshTabs();
      refreshAfterPublish = true;
      // The cached copy for the reset filters is dropped so loadPosts cannot first flash a stale
      // list without the new post; cacheKey is read after the fields above change, so it names the
      // reset filters.
      getSharedPreferences("sfyc_feed_cache", MODE_PRIVATE).edit()
          .remove(cacheKey()).apply();
      loadPosts();
    } else if (!firstResume && System.currentTimeMillis() - lastFeedRefreshAt > 30000) loadPosts();
    firstResume = false;
  }

  @Override protected void onDestroy() {
    if (notificationReceiver != null) {
      // unregisterReceiver throws if the receiver is not registered; that exception is ignored.
      try { unregisterReceiver(notificationReceiver); } catch (Exception ignored) {}
      notificationReceiver = null;
    }
    // Nulling the manager lets the delayed update check posted in onCreate see that the activity
    // is gone.
    if (updateManager != null) { updateManager.destroy(); updateManager = null; }
    // Removing the listener stops PresenceHeartbeat from writing into views of a finished
    // activity.
    PresenceHeartbeat.removeListener(presenceListener);
    // Stop pending network tasks along with the activity.
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * Builds the whole screen as one vertical LinearLayout: header, presence line, school chips,
   * section tabs, search tools, progress bar, status line, the scrolling feed and the bottom bar.
   * Several fields assigned here are later used without null checks in loadPosts, refreshTabs and
   * renderPosts, so this must run before any of them.
   */
  private void buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(ThemeManager.pageBackground(this));

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(18), dp(13), dp(16), dp(9));
    header.setBackgroundColor(Color.TRANSPARENT);

    TextView logo = text("育", 17, Color.WHITE, true);
    logo.setGravity(Gravity.CENTER);
    GradientDrawable logoBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { Color.rgb(42, 149, 109), Color.rgb(23, 102, 77) });
    logoBg.setCornerRadius(dp(14));
    logo.setBackground(logoBg);
    header.addView(logo, new LinearLayout.LayoutParams(dp(43), dp(43)));

    LinearLayout titles = new LinearLayout(this);
    titles.setOrientation(LinearLayout.VERTICAL);
    titles.setPadding(dp(11), 0, 0, 0);
    TextView title = text("校园墙", 26, ThemeManager.ink(this), true);
    titles.addView(title);
    TextView motto = text("沈抚育才 · 学生社区", 10, MUTED, false);
    titles.addView(motto);
    // Zero width with weight 1 lets the title column take all space left over after the fixed-size
    // buttons.
    header.addView(titles, new LinearLayout.LayoutParams(0, dp(51), 1));
    TextView compose = text("＋", 24, Color.WHITE, false);
    compose.setGravity(Gravity.CENTER);
    compose.setBackground(rounded(BRAND, 16));
    compose.setOnClickListener(view -> openCompose());
    LinearLayout.LayoutParams composeParams = new LinearLayout.LayoutParams(dp(40), dp(40));
    composeParams.setMargins(0, 0, dp(8), 0);
    header.addView(compose, composeParams);

    notificationButton = text("消息", 11, BRAND, true);
    notificationButton.setGravity(Gravity.CENTER);
    notificationButton.setBackground(rounded(Color.argb(232, 255, 255, 255), 15));
    notificationButton.setOnClickListener(view -> AppNavigator.openTab(this, "notifications"));
    LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(dp(64), dp(40));
    noticeParams.setMargins(0, 0, dp(7), 0);
    header.addView(notificationButton, noticeParams);

    accountButton = text("登录", 12, BRAND, true);
    accountButton.setGravity(Gravity.CENTER);
    accountButton.setSingleLine(true);
    accountButton.setEllipsize(TextUtils.TruncateAt.END);
    accountButton.setBackground(rounded(Color.argb(232, 255, 255, 255), 15));
    accountButton.setOnClickListener(view -> openAccount());
    header.addView(accountButton, new LinearLayout.LayoutParams(dp(68), dp(40)));
    root.addView(header);

    presenceStatusText = text("● 当前在线 0 人（含游客）", 10, Color.rgb(37, 133, 90), true);
    presenceStatusText.setGravity(Gravity.CENTER);
    presenceStatusText.setBackground(rounded(Color.argb(205, 232, 248, 240), 14));
    LinearLayout.LayoutParams presenceParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(30));
    presenceParams.setMargins(dp(18), 0, dp(18), dp(4));
    root.addView(presenceStatusText, presenceParams);

    HorizontalScrollView schoolScroll = new HorizontalScrollView(this);
    schoolScroll.setHorizontalScrollBarEnabled(false);
    schoolScroll.setBackground(rounded(Color.TRANSPARENT, 14));
    schoolFilters = new LinearLayout(this);
    schoolFilters.setOrientation(LinearLayout.HORIZONTAL);
    schoolFilters.setPadding(dp(15), dp(3), dp(15), dp(3));
    // Each chip carries its key as tag, which the chip's own click handler and
    // refreshSchoolFilters read back.
    for (int i = 0; i < schoolKeys.length; i++) addSchoolFilter(schoolLabels[i], schoolKeys[i]);
    schoolScroll.addView(schoolFilters);
    LinearLayout.LayoutParams schoolParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
    schoolParams.setMargins(0, 0, 0, dp(2));
    root.addView(schoolScroll, schoolParams);

    // The cover starts hidden; this class never changes its visibility itself and only passes the
    // view to CoverImageLoader.load.
    homeCoverView = new ImageView(this);
    homeCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    homeCoverView.setVisibility(View.GONE);
    GradientDrawable coverBg = new GradientDrawable();
    coverBg.setColor(Color.rgb(219, 237, 227));
    coverBg.setCornerRadius(dp(18));
    homeCoverView.setBackground(coverBg);
    // Clipping to the outline makes the loaded picture follow the rounded corners of its
    // background.
    homeCoverView.setClipToOutline(true);
    // These params are held until the feed column exists, because the cover is placed inside the
    // scrolling content rather than in the fixed header.
    LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(92));
    coverParams.setMargins(dp(1), dp(4), dp(1), dp(6));

    tabs = new LinearLayout(this);
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    tabs.setPadding(dp(5), dp(5), dp(5), dp(5));
    tabs.setBackground(rounded(Color.argb(205, 239, 241, 246), 18));
    // Tab tags are the section values sent to the server, and refreshTabs matches them against
    // currentSection.
    addTab("全部", "all");
    addTab("小学", "primary");
    addTab("初中", "middle");
    addTab("高中", "high");
    LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    tabsParams.setMargins(dp(15), dp(3), dp(15), dp(5));
    root.addView(tabs, tabsParams);

    LinearLayout tools = new LinearLayout(this);
    tools.setGravity(Gravity.CENTER_VERTICAL);
    tools.setPadding(dp(11), dp(8), dp(11), dp(8));
    tools.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 18,
        ThemeManager.line(this)));
    searchInput = new EditText(this);
    searchInput.setHint("搜索帖子、老师、ID、账号或昵称");
    searchInput.setTextSize(13);
    searchInput.setSingleLine(true);
    searchInput.setTextColor(INK);
    searchInput.setHintTextColor(Color.rgb(151, 166, 157));
    searchInput.setPadding(dp(14), 0, dp(14), 0);
    searchInput.setBackground(rounded(Color.argb(220, 242, 242, 247), 13));
    tools.addView(searchInput, new LinearLayout.LayoutParams(0, dp(42), 1));

    Button searchButton = pillButton("搜索", true);
    // Searching restarts at page 1 but keeps school, section and sort; a blank or whitespace-only
    // box clears the search once trimmed.
    searchButton.setOnClickListener(view -> {
      currentSearch = searchInput.getText().toString().trim();
      currentPage = 1;
      loadPosts();
    });
    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(dp(62), dp(42));
    searchParams.setMargins(dp(8), 0, 0, 0);
    tools.addView(searchButton, searchParams);

    sortButton = text("最新", 12, BRAND, true);
    sortButton.setGravity(Gravity.CENTER);
    sortButton.setBackground(rounded(Color.WHITE, 14));
    sortButton.setOnClickListener(view -> {
      // Toggles between the two server values latest and hot and restarts at page 1; the label
      // follows the new value.
      currentSort = "latest".equals(currentSort) ? "hot" : "latest";
      currentPage = 1;
      sortButton.setText("latest".equals(currentSort) ? "最新" : "热门");
      loadPosts();
    });
    LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(dp(58), dp(42));
    sortParams.setMargins(dp(8), 0, 0, 0);
    tools.addView(sortButton, sortParams);

    LinearLayout.LayoutParams toolsParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    toolsParams.setMargins(dp(15), dp(2), dp(15), dp(7));
    root.addView(tools, toolsParams);

    loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    loadingBar.setIndeterminate(true);
    loadingBar.setVisibility(View.GONE);
    LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
    loadingParams.setMargins(dp(16), dp(5), dp(16), 0);
    root.addView(loadingBar, loadingParams);

    statusText = text("正在加载校园动态…", 12, MUTED, false);
    statusText.setPadding(dp(18), dp(8), dp(18), dp(4));
    root.addView(statusText);
    feedScroll = new ScrollView(this);
    LinearLayout feedContent = new LinearLayout(this);
    feedContent.setOrientation(LinearLayout.VERTICAL);
    // The cover sits above postsContainer inside the scroll content, so renderPosts can clear
    // postsContainer without removing the cover.
    feedContent.addView(homeCoverView, coverParams);
    postsContainer = new LinearLayout(this);
    postsContainer.setOrientation(LinearLayout.VERTICAL);
    postsContainer.setPadding(dp(13), dp(4), dp(13), dp(20));
    feedContent.addView(postsContainer);
    feedScroll.addView(feedContent);
    // Zero height with weight 1 gives the feed all vertical space between the tools row and the
    // bottom bar.
    root.addView(feedScroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    View appBottomBar = AppBottomBar.create(this, "home");
    LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(63));
    bottomParams.setMargins(dp(10), dp(6), dp(10), dp(8));
    root.addView(appBottomBar, bottomParams);

    setContentView(root);
    SystemBarInsets.apply(root);
    // Initial highlighting runs only now, after the chips and tabs exist, and reflects the default
    // filters.
    refreshSchoolFilters();
    refreshTabs();
    updateAccountButton();
  }

  /**
   * Fetches the signed-in user's cover URL on a worker, stores it through SessionStore and draws
   * it on the main thread. With an empty token nothing is requested and the stored cover is
   * cleared, so a signed-out user sees no leftover picture.
   */
  private void refreshHomeCover() {
    String token = SessionStore.token(this);
    if (token.isEmpty()) {
      SessionStore.setCover(this, "");
      renderHomeCover("");
      return;
    }
    executor.execute(() -> {
      try {
        JSONObject response = new JSONObject(ApiClient.get("/api/v1/me", token));
        String cover = response.getJSONObject("data").optString("cover", "");
        SessionStore.setCover(this, cover);
        mainHandler.post(() -> renderHomeCover(cover));
      } catch (Exception ignored) {
        // The cached cover already rendered; leave it untouched on failure.
      }
    });
  }

  /**
   * Passes any URL to the loader, but makes the cover tappable only for a real address; empty,
   * null or the text null leave it without a click action, and the tap opens a full-screen viewer
   * with the current token.
   */
  private void renderHomeCover(String url) {
    if (homeCoverView == null) return;
    CoverImageLoader.load(url, homeCoverView);
    if (url == null || url.isEmpty() || "null".equals(url)) {
      homeCoverView.setOnClickListener(null);
    } else {
      homeCoverView.setOnClickListener(v ->
          ImageViewer.show(this, url, SessionStore.token(this)));
    }
  }

  /**
   * Adds one equal-width tab; a tap sets the section, returns to page 1, restyles the tabs and
   * reloads, while school, sort and search stay as they are.
   */
  private void addTab(String label, final String section) {
    TextView tab = text(label, 13, MUTED, true);
    tab.setGravity(Gravity.CENTER);
    tab.setTag(section);
    tab.setOnClickListener(view -> {
      Motion.select(tab);
      currentSection = section;
      currentPage = 1;
      refreshTabs();
      loadPosts();
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    params.setMargins(dp(4), 0, dp(4), 0);
    tabs.addView(tab, params);
  }

  /**
   * Adds one scrollable chip; choosing a school also resets the section to all and the page to 1,
   * so a new school always opens on its full first page.
   */
  private void addSchoolFilter(String label, String school) {
    TextView chip = text(label, 11, MUTED, true);
    chip.setGravity(Gravity.CENTER);
    chip.setSingleLine(true);
    chip.setTag(school);
    chip.setPadding(dp(12), 0, dp(12), 0);
    chip.setOnClickListener(view -> {
      currentSchool = String.valueOf(view.getTag());
      currentSection = "all";
      currentPage = 1;
      refreshSchoolFilters();
      refreshTabs();
      loadPosts();
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
    params.setMargins(0, 0, dp(7), 0);
    schoolFilters.addView(chip, params);
  }

  /**
   * Restyles every chip so only the one whose tag equals currentSchool is filled with the brand
   * color; the cast assumes schoolFilters holds only the TextViews made by addSchoolFilter.
   */
  private void refreshSchoolFilters() {
    if (schoolFilters == null) return;
    for (int i = 0; i < schoolFilters.getChildCount(); i++) {
      TextView chip = (TextView) schoolFilters.getChildAt(i);
      boolean active = currentSchool.equals(chip.getTag());
      chip.setTextColor(active ? Color.WHITE : MUTED);
      chip.setBackground(active ? rounded(BRAND, 12)
          : UiKit.bordered(this, ThemeManager.surface(this), 12, ThemeManager.line(this)));
    }
  }

  /**
   * Highlights the tab whose tag matches currentSection, raising it and scaling it to full size
   * while the others shrink to 98% over 180 ms; if no tag matches, no tab is highlighted.
   */
  private void refreshTabs() {
    for (int i = 0; i < tabs.getChildCount(); i++) {
      TextView tab = (TextView) tabs.getChildAt(i);
      boolean active = currentSection.equals(tab.getTag());
      tab.setTextColor(active ? BRAND : MUTED);
      tab.setBackground(rounded(active ? Color.argb(245, 255, 255, 255) : Color.TRANSPARENT, 13));
      tab.setElevation(active ? dp(2) : 0f);
      tab.animate().scaleX(active ? 1f : 0.98f).scaleY(active ? 1f : 0.98f)
          .setDuration(180).start();
    }
  }

  /**
   * Refreshes the feed for the current school, section, sort, search and page. Any cached copy for
   * that exact filter set is drawn first, so the user sees old content while the request runs. The
   * status line tells the two cases apart by checking whether the cache produced any cards. This
   * also stamps lastFeedRefreshAt, which onResume uses for its 30-second rule. A reply that comes
   * back after a newer load started is cached under its own filters and not drawn.
   */
  private void loadPosts() {
    lastFeedRefreshAt = System.currentTimeMillis();
    // Each call takes a new number: if load 5 starts while load 4 is in flight, the reply to 4
    // still writes its cache entry but is dropped before drawing.
    final int request = ++feedRequest;
    // The filters are copied now so the URL and the cache key stay tied to this request even if
    // the user changes filters before the reply arrives.
    final String key = cacheKey(), section = currentSection, sort = currentSort,
        school = currentSchool, query = currentSearch;
    final int page = currentPage;
    // The cached draw resets the entity lists and passes an empty hot list, so those sections
    // vanish until the live reply arrives; it also clears the container when no valid cache
    // exists, which the check below relies on.
    renderCachedPosts();
    if (postsContainer.getChildCount() > 0) statusText.setText("已显示缓存，正在刷新…");
    else statusText.setText("正在加载校园动态…");
    loadingBar.setVisibility(View.VISIBLE);
    executor.execute(() -> {
      try {
        // The filters are the ones taken when loadPosts was called. Only school and search are
        // URI-encoded. Section and sort always come from fixed tab and toggle values.
        String url = "/api/v1/posts?section=" + section + "&per_page=20&sort=" + sort
            + "&page=" + page + "&school=" + Uri.encode(school);
        if (!TextUtils.isEmpty(query)) url += "&q=" + Uri.encode(query);
        String json = ApiClient.get(url, SessionStore.token(this));
        // Only a successful server response may replace the fallback cache.
        getSharedPreferences("sfyc_feed_cache", MODE_PRIVATE).edit()
            .putString(key, json).apply();
        JSONObject body = new JSONObject(json);
        JSONObject pagination = body.optJSONObject("pagination");
        // The page fields are set on the main thread, with the reply drawn.
        int pages = 0, servedPage = page;
        // Without a pagination object pages stays 0, and the main-thread step below then leaves
        // totalPages and currentPage untouched.
        if (pagination != null) {
          int total = pagination.optInt("total", 0);
          // Pages are ceil(total / 20) with a minimum of 1, matching per_page=20: total 41 gives 3
          // pages and total 0 gives 1.
          pages = Math.max(1, (int) Math.ceil(total / 20.0));
          // The page the server reports wins, so if a request for page 9 is answered as page 3,
          // the pager shows page 3.
          servedPage = pagination.optInt("page", page);
        }
        JSONArray array = body.getJSONArray("data");
        final List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) posts.add(array.getJSONObject(i));
        // The dedicated ranking complements the paged timeline and is shown
        // only on the initial page of the current school/section filters.
        List<JSONObject> hot = new ArrayList<>();
        List<JSONObject> matchedUsers = new ArrayList<>();
        List<JSONObject> matchedTeachers = new ArrayList<>();
        // The test uses the page the server reported, not the one requested; the hot request
        // repeats section, school and query with per_page=4, which is also the most rows
        // hotRankingCard draws.
        if (servedPage == 1) try {
          String hotUrl = "/api/v1/posts?section=" + section
              + "&per_page=4&sort=hot&school=" + Uri.encode(school);
          if (!TextUtils.isEmpty(query)) hotUrl += "&q=" + Uri.encode(query);
          JSONObject hotBody = new JSONObject(ApiClient.get(hotUrl, SessionStore.token(this)));
          JSONArray hotArray = hotBody.getJSONArray("data");
          for (int i = 0; i < hotArray.length(); i++) hot.add(hotArray.getJSONObject(i));
        } catch (Exception ignored) {
          // A full-timeline response is still useful when the hot endpoint is
          // temporarily unavailable.
        }
        // Runs only with a query; a failure leaves both entity lists empty while the post results
        // still render.
        if (!TextUtils.isEmpty(query)) try {
          JSONObject search = new JSONObject(ApiClient.get(
              "/api/v1/search?q=" + Uri.encode(query), SessionStore.token(this)));
          JSONObject data = search.getJSONObject("data");
          JSONArray users = data.optJSONArray("users");
          JSONArray teachers = data.optJSONArray("teachers");
          if (users != null) { for (int i = 0; i < users.length(); i++) matchedUsers.add(users.getJSONObject(i)); }
          if (teachers != null) { for (int i = 0; i < teachers.length(); i++) matchedTeachers.add(teachers.getJSONObject(i)); }
        } catch (Exception ignored) {
          // Entity search is supplementary; post search must remain usable.
        }
        final int finalPages = pages, finalPage = servedPage;
        mainHandler.post(() -> {
          // A newer load has started, so this reply is discarded; its cache write above has
          // already happened.
          if (request != feedRequest) return;
          // The entity lists are assigned before renderPosts because renderPosts reads them for
          // the search card and the status text.
          if (finalPages > 0) { totalPages = finalPages; currentPage = finalPage; }
          searchUsers = matchedUsers;
          searchTeachers = matchedTeachers;
          renderPosts(posts, hot);
        });
      } catch (Exception ex) {
        mainHandler.post(() -> {
          if (request != feedRequest) return;
          loadingBar.setVisibility(View.GONE);
          // With cards still on screen, the message says cached content is shown; otherwise it
          // shows the exception message.
          statusText.setText(postsContainer.getChildCount() > 0
              ? "网络较慢，当前显示缓存内容" : "加载失败：" + ex.getMessage());
        });
      }
    });
  }

  /**
   * Builds the cache key from the live fields rather than a snapshot, e.g. school all, section
   * high, sort hot, no search, page 2 gives all_high_hot_all_p2; a search text is reduced to the
   * hex form of its hashCode.
   */
  private String cacheKey() {
    String searchKey = TextUtils.isEmpty(currentSearch)
        ? "all" : Integer.toHexString(currentSearch.hashCode());
    return currentSchool + "_" + currentSection + "_" + currentSort + "_"
        + searchKey + "_p" + currentPage;
  }

  /**
   * Draws the cached reply for the current filters, with no hot list and no entity results. A
   * missing or unparsable entry clears the container instead, which loadPosts uses to choose its
   * status text. totalPages is taken from the cached pagination, while currentPage is left as it
   * is.
   */
  private void renderCachedPosts() {
    searchUsers = new ArrayList<>();
    searchTeachers = new ArrayList<>();
    String value = getSharedPreferences("sfyc_feed_cache", MODE_PRIVATE)
        .getString(cacheKey(), "");
    if (TextUtils.isEmpty(value)) {
      postsContainer.removeAllViews();
      return;
    }
    try {
      JSONObject root = new JSONObject(value);
      JSONObject pagination = root.optJSONObject("pagination");
      if (pagination != null) {
        int total = pagination.optInt("total", 0);
        totalPages = Math.max(1, (int) Math.ceil(total / 20.0));
      }
      JSONArray data = root.getJSONArray("data");
      List<JSONObject> posts = new ArrayList<>();
      for (int i = 0; i < data.length(); i++) posts.add(data.getJSONObject(i));
      // Passing an empty hot list here also empties hotPosts, because renderPosts stores whatever
      // list it receives.
      renderPosts(posts, new ArrayList<>());
    } catch (Exception ignored) {
      postsContainer.removeAllViews();
    }
  }

  /**
   * Redraws the given posts with the hot list already held in hotPosts.
   */
  private void renderPosts(List<JSONObject> posts) { renderPosts(posts, hotPosts); }

  /**
   * Rebuilds the feed in a fixed order: entity search card, hot ranking, post cards, then the
   * pager when there is more than one page. It stores hot in hotPosts and hides the progress bar.
   * The status line has four cases: no posts without a search means an empty section, a search
   * with nothing found, a search matching only teachers or users with their counts, or otherwise
   * blank.
   */
  private void renderPosts(List<JSONObject> posts, List<JSONObject> hot) {
    hotPosts = hot;
    loadingBar.setVisibility(View.GONE);
    postsContainer.removeAllViews();
    if (!searchUsers.isEmpty() || !searchTeachers.isEmpty())
      postsContainer.addView(searchEntitiesCard());
    if (!hot.isEmpty()) postsContainer.addView(hotRankingCard(hot));
    if (posts.isEmpty() && currentSearch.isEmpty()) {
      statusText.setText("这个学部暂时没有动态");
    } else if (posts.isEmpty() && searchUsers.isEmpty() && searchTeachers.isEmpty()) {
      statusText.setText("没有找到相关动态、教师或用户");
    } else if (posts.isEmpty()) {
      statusText.setText("找到 " + searchTeachers.size() + " 位教师、" + searchUsers.size() + " 位用户，暂无匹配动态");
    } else {
      statusText.setText("");
    }
    for (JSONObject post : posts) postsContainer.addView(postCard(post));
    if (totalPages > 1) postsContainer.addView(paginationCard());
    // Every child gets its position passed to Motion.reveal plus press feedback, including the
    // search card, hot card and pager.
    for (int i = 0; i < postsContainer.getChildCount(); i++) {
      View child = postsContainer.getChildAt(i);
      Motion.reveal(child, i);
      Motion.installPressFeedback(child);
    }
    // After publishing, scroll back to the top once.
    if (refreshAfterPublish && feedScroll != null) {
      refreshAfterPublish = false;
      // Posting the scroll defers it until the new children are laid out, so it scrolls over the
      // new content height.
      feedScroll.post(() -> feedScroll.fullScroll(View.FOCUS_UP));
    }
  }

  /**
   * Builds the pager from currentPage and totalPages: previous and next are greyed out and
   * disabled at the ends, and the middle label opens the page picker. The click handlers check the
   * bounds again before changing currentPage and reloading.
   */
  private View paginationCard() {
    LinearLayout pager = new LinearLayout(this);
    pager.setGravity(Gravity.CENTER_VERTICAL);
    pager.setPadding(dp(12), dp(10), dp(12), dp(10));
    pager.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 18,
        ThemeManager.line(this)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(2), 0, dp(12));
    pager.setLayoutParams(params);
    TextView previous = text("上一页", 12, currentPage > 1 ? BRAND : MUTED, true);
    previous.setGravity(Gravity.CENTER);
    previous.setBackground(rounded(Color.rgb(232, 244, 236), 11));
    previous.setEnabled(currentPage > 1);
    previous.setOnClickListener(view -> { if (currentPage > 1) { currentPage--; loadPosts(); } });
    pager.addView(previous, new LinearLayout.LayoutParams(dp(76), dp(38)));
    TextView center = text("第 " + currentPage + " / " + totalPages + " 页 · 选择页码", 11, ThemeManager.ink(this), true);
    center.setGravity(Gravity.CENTER);
    center.setOnClickListener(view -> showPagePicker());
    pager.addView(center, new LinearLayout.LayoutParams(0, dp(38), 1));
    TextView next = text("下一页", 12, currentPage < totalPages ? BRAND : MUTED, true);
    next.setGravity(Gravity.CENTER);
    next.setBackground(rounded(Color.rgb(232, 244, 236), 11));
    next.setEnabled(currentPage < totalPages);
    next.setOnClickListener(view -> { if (currentPage < totalPages) { currentPage++; loadPosts(); } });
    pager.addView(next, new LinearLayout.LayoutParams(dp(76), dp(38)));
    return pager;
  }

  /**
   * Lists pages 1 to totalPages; the picked 0-based position becomes a 1-based page, so the third
   * entry loads page 3.
   */
  private void showPagePicker() {
    String[] values = new String[totalPages];
    for (int i = 1; i <= totalPages; i++) values[i - 1] = "第 " + i + " 页";
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("选择帖子页码")
        .setItems(values, (dialogInterface, which) -> {
          currentPage = which + 1;
          loadPosts();
        })
        .setNegativeButton("取消", null)
        .create();
    dialog.setOnShowListener(shown -> ThemeManager.applyDialog(dialog));
    dialog.show();
  }

  /**
   * The header shows the full counts, but at most five teachers and then at most five users get
   * rows.
   */
  private View searchEntitiesCard() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(14), dp(13), dp(14), dp(9));
    card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 21,
        ThemeManager.line(this)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, dp(11));
    card.setLayoutParams(params);
    LinearLayout title = new LinearLayout(this);
    title.setGravity(Gravity.CENTER_VERTICAL);
    title.addView(text("搜索结果", 16, ThemeManager.ink(this), true));
    View space = new View(this);
    title.addView(space, new LinearLayout.LayoutParams(0, dp(24), 1));
    title.addView(text(searchTeachers.size() + " 位教师 · " + searchUsers.size() + " 位用户", 10, MUTED, false));
    card.addView(title);
    for (int i = 0; i < searchTeachers.size() && i < 5; i++) {
      JSONObject teacher = searchTeachers.get(i);
      card.addView(searchTeacherRow(teacher));
    }
    for (int i = 0; i < searchUsers.size() && i < 5; i++) {
      JSONObject user = searchUsers.get(i);
      card.addView(searchUserRow(user));
    }
    return card;
  }

  /**
   * Shows the avatar picture when a real URL is present, otherwise the first character of the name
   * on a tinted square. A tap opens the teacher by id, and the -1 fallback for a missing id is
   * ignored by openTeacher.
   */
  private View searchTeacherRow(JSONObject teacher) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(8), 0, dp(8));
    String name = teacher.optString("name", "老师");
    String avatar = teacher.optString("avatar", "");
    if (!TextUtils.isEmpty(avatar) && !"null".equals(avatar)) {
      ImageView image = new ImageView(this);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setBackgroundColor(Color.rgb(233, 239, 234));
      ImageLoader.load(avatar, image, 180, 180);
      row.addView(image, new LinearLayout.LayoutParams(dp(38), dp(38)));
    } else {
      TextView initial = text(initial(name), 13, BRAND, true);
      initial.setGravity(Gravity.CENTER);
      initial.setBackground(rounded(Color.rgb(232, 244, 236), 11));
      row.addView(initial, new LinearLayout.LayoutParams(dp(38), dp(38)));
    }
    LinearLayout copy = new LinearLayout(this);
    copy.setOrientation(LinearLayout.VERTICAL);
    copy.setPadding(dp(9), 0, dp(9), 0);
    copy.addView(text(name + " 老师", 12, ThemeManager.ink(this), true));
    String meta = teacher.optString("department_label", "教师");
    String subject = teacher.optString("subject", "");
    // The subject is appended only when present, e.g. a department label and math gives the label
    // followed by a dot and math.
    if (!TextUtils.isEmpty(subject)) meta += " · " + subject;
    copy.addView(text(meta, 10, MUTED, false));
    row.addView(copy, new LinearLayout.LayoutParams(0, dp(42), 1));
    row.addView(text("查看", 10, BRAND, true));
    row.setOnClickListener(view -> openTeacher(teacher.optInt("id", -1)));
    return row;
  }

  /**
   * Shows the name, an optional role badge, the public id and the username; a missing public_id
   * becomes -1, which openUserProfile ignores.
   */
  private View searchUserRow(JSONObject user) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(8), 0, dp(8));
    String name = user.optString("nickname", "同学");
    row.addView(avatarView(name, user.optString("avatar", ""), 38),
        new LinearLayout.LayoutParams(dp(38), dp(38)));
    LinearLayout copy = new LinearLayout(this);
    copy.setOrientation(LinearLayout.VERTICAL);
    copy.setPadding(dp(9), 0, dp(9), 0);
    LinearLayout titleLine = new LinearLayout(this);
    titleLine.setGravity(Gravity.CENTER_VERTICAL);
    titleLine.addView(text(name, 12, ThemeManager.ink(this), true));
    TextView badge = RoleBadge.create(this, user.optInt("admin_level"), user.optString("role_name", ""));
    // RoleBadge.create can return null, and in that case the title line carries no badge.
    if (badge != null) {
      LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(19));
      badgeParams.setMargins(dp(5), 0, 0, 0); titleLine.addView(badge, badgeParams);
    }
    copy.addView(titleLine);
    TextView meta = text("ID " + user.optInt("public_id") + " · @" + user.optString("username", ""), 10, MUTED, false);
    meta.setSingleLine(true); meta.setEllipsize(TextUtils.TruncateAt.END);
    copy.addView(meta);
    row.addView(copy, new LinearLayout.LayoutParams(0, dp(42), 1));
    row.addView(text("查看", 10, BRAND, true));
    row.setOnClickListener(view -> openUserProfile(user.optInt("public_id", -1)));
    return row;
  }

  /**
   * Draws up to four ranked rows from the separately fetched hot list; rank 1 gets a gold tint,
   * the rest the brand tint, and each row opens its post.
   */
  private View hotRankingCard(final List<JSONObject> hot) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(14), dp(16), dp(11));
    card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 21,
        ThemeManager.line(this)));
    card.setElevation(dp(2));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, dp(11));
    card.setLayoutParams(params);

    LinearLayout title = new LinearLayout(this);
    title.setGravity(Gravity.CENTER_VERTICAL);
    TextView heading = text("热帖榜", 16, ThemeManager.ink(this), true);
    title.addView(heading);
    View spacer = new View(this);
    title.addView(spacer, new LinearLayout.LayoutParams(0, dp(24), 1));
    TextView hint = text("浏览 · 点赞 · 时间", 10, MUTED, false);
    title.addView(hint);
    card.addView(title);

    for (int i = 0; i < hot.size() && i < 4; i++) {
      JSONObject post = hot.get(i);
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.TOP);
      row.setPadding(0, dp(9), 0, dp(9));
      TextView rank = text(String.valueOf(i + 1), 11, i == 0 ? Color.rgb(154, 100, 18) : BRAND, true);
      rank.setGravity(Gravity.CENTER);
      rank.setBackground(rounded(i == 0 ? Color.rgb(248, 228, 184) : Color.rgb(232, 244, 236), 8));
      LinearLayout.LayoutParams rankParams = new LinearLayout.LayoutParams(dp(24), dp(24));
      rankParams.setMargins(0, 0, dp(9), 0);
      row.addView(rank, rankParams);
      LinearLayout copy = new LinearLayout(this);
      copy.setOrientation(LinearLayout.VERTICAL);
      String hotText = post.optString("content", "").trim();
      // Empty content falls back to a media label, and line breaks become spaces so the two-line
      // limit is filled with text rather than blank lines.
      TextView content = text((hotText.isEmpty() ? "图片 / 视频动态" : hotText).replace('\n', ' '), 12, ThemeManager.ink(this), true);
      content.setMaxLines(2);
      content.setEllipsize(TextUtils.TruncateAt.END);
      copy.addView(content);
      TextView stats = text("浏览 " + post.optInt("view_count") + " · 赞 " + post.optInt("like_count"), 10, MUTED, false);
      stats.setPadding(0, dp(3), 0, 0);
      copy.addView(stats);
      row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.setOnClickListener(view -> openPost(post.optInt("id")));
      card.addView(row);
    }
    return card;
  }

  /**
   * Builds one post card: author line with avatar, badges, date, visibility and section chips, an
   * optional quoted card, the body, a preview of the first media item, and a stats row for likes,
   * views, comments and sharing. A non-empty style from AdminDress.normalizeStyle switches to the
   * decorated variant, which changes colors, avatar size and body styling.
   */
  private View postCard(final JSONObject post) {
    final String adminDressStyle = AdminDress.normalizeStyle(
        post.optString("author_special_dress_style", ""),
        post.optBoolean("author_special_dress"));
    final boolean adminDress = !adminDressStyle.isEmpty();
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(15), dp(16), dp(11));
    card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 22,
        ThemeManager.line(this)));
    card.setElevation(dp(3));
    if (adminDress) AdminDress.stylePostCard(card, adminDressStyle);
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cardParams.setMargins(0, 0, 0, dp(11));
    card.setLayoutParams(cardParams);

    LinearLayout author = new LinearLayout(this);
    author.setGravity(Gravity.CENTER_VERTICAL);
    String authorName = post.optString("author", "同学");
    String authorAvatar = post.optString("avatar", "");
    View avatar = avatarView(authorName, authorAvatar, 37, adminDressStyle);
    final int authorPublicId = post.optInt("author_public_id", -1);
    // An avatar with a picture opens the picture full screen; only an avatar without a picture
    // leads to the profile, and only when the author's public id is known.
    if (!TextUtils.isEmpty(authorAvatar) && !"null".equals(authorAvatar)) {
      avatar.setOnClickListener(view -> ImageViewer.show(this, authorAvatar,
          SessionStore.token(this)));
    } else if (authorPublicId >= 0) {
      avatar.setOnClickListener(view -> openUserProfile(authorPublicId));
    }
    author.addView(avatar, new LinearLayout.LayoutParams(
        dp(adminDress ? 45 : 37), dp(adminDress ? 45 : 37)));
    LinearLayout authorText = new LinearLayout(this);
    authorText.setOrientation(LinearLayout.VERTICAL);
    authorText.setPadding(dp(9), 0, 0, 0);
    LinearLayout nameLine = new LinearLayout(this);
    nameLine.setGravity(Gravity.CENTER_VERTICAL);
    nameLine.addView(text(authorName, 13, adminDress
        ? AdminDress.accentColor(adminDressStyle) : ThemeManager.ink(this), true));
    TextView badge = RoleBadge.create(this, post.optInt("author_admin_level"), post.optString("author_role_name", ""));
    if (badge != null) { LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)); badgeParams.setMargins(dp(5), 0, 0, 0); nameLine.addView(badge, badgeParams); }
    // The extra text badge appears only for decorated styles that AdminDress reports as custom.
    if (adminDress && AdminDress.isCustomStyle(adminDressStyle)) {
      TextView adminBadge = text(AdminDress.label(adminDressStyle), 8, AdminDress.accentColor(adminDressStyle), true);
      adminBadge.setGravity(Gravity.CENTER);
      adminBadge.setBackground(rounded(AdminDress.tagBackgroundColor(adminDressStyle), 9));
      LinearLayout.LayoutParams adminParams = new LinearLayout.LayoutParams(dp(68), dp(20));
      adminParams.setMargins(dp(5), 0, 0, 0); nameLine.addView(adminBadge, adminParams);
    }
    authorText.addView(nameLine);
    authorText.addView(text(formatDate(post.optString("created_at", "")), 10,
        adminDress ? AdminDress.softInkColor(adminDressStyle) : MUTED, false));
    // The name and date column always leads to the profile when the id is known, whatever the
    // avatar does.
    if (authorPublicId >= 0) authorText.setOnClickListener(view -> openUserProfile(authorPublicId));
    author.addView(authorText, new LinearLayout.LayoutParams(0, dp(42), 1));
    String visibility = post.optString("visibility", "public");
    // Any visibility other than public adds a chip: friends gives a blue friends-only chip, and
    // every other value a brown private chip.
    if (!"public".equals(visibility)) {
      TextView privacy = text("friends".equals(visibility) ? "仅好友" : "私密",
          9, "friends".equals(visibility) ? Color.rgb(56, 111, 166) : Color.rgb(151, 96, 43), true);
      privacy.setGravity(Gravity.CENTER);
      privacy.setBackground(rounded("friends".equals(visibility)
          ? Color.rgb(232, 240, 249) : Color.rgb(249, 240, 230), 10));
      LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(dp(48), dp(25));
      privacyParams.setMargins(0, 0, dp(5), 0); author.addView(privacy, privacyParams);
    }
    TextView section = text(post.optString("section_label", "校园"), 10, BRAND, true);
    section.setGravity(Gravity.CENTER);
    section.setBackground(rounded(Color.rgb(232, 244, 236), 10));
    author.addView(section, new LinearLayout.LayoutParams(dp(60), dp(27)));
    card.addView(author);

    // A shared post is shown as a separate card inside the sharer's card.
    JSONObject quotedPost = post.optJSONObject("quoted_target");
    // quoted_target is preferred; quoted_post is read only when the first is absent.
    if (quotedPost == null) quotedPost = post.optJSONObject("quoted_post");
    if (quotedPost != null) {
      final JSONObject quoteCardData = quotedPost;
      LinearLayout quoted = new LinearLayout(this);
      quoted.setOrientation(LinearLayout.VERTICAL);
      quoted.setPadding(dp(11), dp(9), dp(11), dp(9));
      quoted.setBackground(rounded(Color.rgb(240, 247, 242), 12));
      quoted.addView(text("引用" + quotedPost.optString("kind_label", "动态") + " · "
          + quotedPost.optString("author", "同学") + " · "
          + quotedPost.optString("section_label", "校园"), 10, BRAND, true));
      String quotedContent = quotedPost.optString("content", "").trim();
      TextView quotedText = text(quotedContent.isEmpty() ? "图片 / 视频动态" : quotedContent,
          12, Color.rgb(61, 86, 75), false);
      quotedText.setMaxLines(4); quotedText.setLineSpacing(dp(2), 1.0f); quotedText.setPadding(0, dp(4), 0, 0);
      quoted.addView(quotedText);
      LinearLayout.LayoutParams quotedParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      quotedParams.setMargins(0, dp(9), 0, dp(1));
      // The quote's type decides the target: post opens its id, teacher and teacher_comment open
      // teacher details preferring teacher_id over id, and any other type opens its post_id,
      // defaulting to 0.
      quoted.setOnClickListener(view -> {
        String type = quoteCardData.optString("type", "post");
        if ("post".equals(type)) openPost(quoteCardData.optInt("id"));
        else if ("teacher".equals(type) || "teacher_comment".equals(type)) {
          Intent intent = new Intent(this, TeacherDetailActivity.class);
          intent.putExtra("teacher_id", quoteCardData.optInt("teacher_id", quoteCardData.optInt("id")));
          startActivity(intent);
        } else openPost(quoteCardData.optInt("post_id", 0));
      });
      card.addView(quoted, quotedParams);
    }

    String content = post.optString("content", "");
    TextView body = text(content, 15, adminDress
        ? AdminDress.inkColor(adminDressStyle) : ThemeManager.body(this), false);
    body.setLineSpacing(dp(4), 1.0f);
    body.setMaxLines(7);
    body.setEllipsize(TextUtils.TruncateAt.END);
    body.setPadding(0, dp(10), 0, dp(8));
    if (adminDress) {
      AdminDress.styleBubble(body, adminDressStyle);
      AdminDress.applyTextStyle(body, adminDressStyle);
    }
    card.addView(body);

    JSONArray media = post.optJSONArray("media");
    // Only the first media item is previewed: an image gets a 205 dp thumbnail that opens full
    // screen, a video gets a play panel that opens the post, and any other type shows nothing.
    if (media != null && media.length() > 0) {
      JSONObject first = media.optJSONObject(0);
      if (first != null && "image".equals(first.optString("type"))) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.rgb(235, 241, 236));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(205));
        imageParams.setMargins(0, 0, 0, dp(9));
        card.addView(image, imageParams);
        ImageLoader.load(first.optString("url"), image, 900, 720);
        image.setOnClickListener(view -> ImageViewer.show(this,
            first.optString("url"), SessionStore.token(this)));
        if (media.length() > 1) {
          TextView more = text("＋" + (media.length() - 1) + " 张", 11, Color.WHITE, true);
          more.setGravity(Gravity.CENTER);
          GradientDrawable moreBg = new GradientDrawable();
          moreBg.setColor(Color.argb(170, 0, 0, 0));
          moreBg.setCornerRadius(dp(12));
          more.setBackground(moreBg);
          LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(dp(58), dp(30));
          moreParams.gravity = Gravity.END;
          // The negative top margin pulls the count badge up over the bottom-right corner of the
          // image; with 3 media items it reads plus 2.
          moreParams.setMargins(0, -dp(47), dp(9), dp(17));
          more.setOnClickListener(view -> openPost(post.optInt("id")));
          card.addView(more, moreParams);
        }
      } else if (first != null && "video".equals(first.optString("type"))) {
        TextView video = text("▶  视频动态 · 点击播放", 14, Color.WHITE, true);
        video.setGravity(Gravity.CENTER);
        GradientDrawable videoBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { Color.rgb(40, 62, 54), Color.rgb(16, 30, 25) });
        videoBg.setCornerRadius(dp(14));
        video.setBackground(videoBg);
        video.setOnClickListener(view -> openPost(post.optInt("id")));
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(150));
        videoParams.setMargins(0, 0, 0, dp(9));
        card.addView(video, videoParams);
      }
    }

    LinearLayout stats = new LinearLayout(this);
    stats.setGravity(Gravity.CENTER_VERTICAL);
    TextView likes = text((post.optBoolean("liked") ? "♥ " : "♡ ")
        + post.optInt("like_count") + " 赞", 12,
        post.optBoolean("liked") ? Color.rgb(214, 80, 102)
            : adminDress ? AdminDress.softInkColor(adminDressStyle) : MUTED, false);
    likes.setPadding(dp(2), 0, 0, 0);
    // quickLike rewrites this label and the post JSON in place, without redrawing the card.
    likes.setOnClickListener(view -> quickLike(post, likes));
    stats.addView(likes, new LinearLayout.LayoutParams(0, dp(38), 1));
    TextView views = text("浏览 " + post.optInt("view_count"), 11,
        adminDress ? AdminDress.softInkColor(adminDressStyle) : MUTED, false);
    views.setGravity(Gravity.CENTER);
    stats.addView(views, new LinearLayout.LayoutParams(dp(68), dp(38)));
    TextView comments = text("评论 " + post.optInt("comment_count"), 12,
        adminDress ? AdminDress.softInkColor(adminDressStyle) : MUTED, false);
    comments.setGravity(Gravity.CENTER);
    comments.setOnClickListener(view -> openPost(post.optInt("id")));
    stats.addView(comments, new LinearLayout.LayoutParams(dp(82), dp(38)));
    TextView share = text("转发", 12, adminDress
        ? AdminDress.accentColor(adminDressStyle) : BRAND, true);
    share.setGravity(Gravity.CENTER);
    share.setOnClickListener(view -> ShareSheet.show(this, post));
    stats.addView(share, new LinearLayout.LayoutParams(dp(54), dp(38)));
    card.addView(stats);
    // A tap on the card opens the detail; child views with their own listeners handle their taps
    // first.
    card.setOnClickListener(view -> openPost(post.optInt("id")));
    // Long press is added only when the server marks the post deletable or manageable; a completed
    // action reloads the feed through loadPosts.
    if (post.optBoolean("can_delete") || post.optBoolean("can_manage")) {
      card.setOnLongClickListener(view -> {
        ContentDeleteHelper.managePost(this, post, this::loadPosts);
        return true;
      });
    }
    Motion.installPress(card);
    return card;
  }

  /**
   * Toggles a like on the server and writes the returned liked flag and count into both the post
   * JSON and the label. The label is disabled while the request runs, so repeated taps cannot send
   * parallel toggles, and it is enabled again on success or failure. The unliked color is worked
   * out from the view tree, because only the view is at hand here.
   */
  private void quickLike(final JSONObject post, final TextView target) {
    target.setEnabled(false);
    executor.execute(() -> {
      try {
        JSONObject response = new JSONObject(ApiClient.postForm(
            "/api/v1/posts/" + post.optInt("id") + "/like", new HashMap<>(), SessionStore.token(this)));
        JSONObject data = response.getJSONObject("data");
        mainHandler.post(() -> {
          boolean liked = data.optBoolean("liked");
          int count = data.optInt("count");
          try {
            post.put("liked", liked);
            post.put("like_count", count);
          } catch (Exception ignored) {}
          target.setText((liked ? "♥ " : "♡ ") + count + " 赞");
          target.setTextColor(liked ? Color.rgb(214, 80, 102)
              : AdminDress.isInsideFrozenTree(target)
                  ? AdminDress.softInkColor(AdminDress.styleForView(target)) : MUTED);
          target.setEnabled(true);
        });
      } catch (Exception ex) {
        mainHandler.post(() -> {
          target.setEnabled(true);
          Toast.makeText(this, "点赞失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        });
      }
    });
  }

  private void openPost(int postId) {
    Intent intent = new Intent(this, PostDetailActivity.class);
    intent.putExtra("post_id", postId);
    startActivity(intent);
  }

  /**
   * Started for a result so onActivityResult can set refreshAfterPublish when ComposeActivity
   * returns RESULT_OK.
   */
  private void openCompose() {
    startActivityForResult(new Intent(this, ComposeActivity.class), COMPOSE_REQUEST);
  }

  /**
   * Opens the dialog at once with a loading line, then fills it from the online-users endpoint on
   * a worker: a summary, an empty notice, or one row per signed-in user. A row tap closes the
   * dialog and opens that profile, and a failure replaces the content with the error message.
   */
  private void openOnlineDirectory() {
    ScrollView scroll = new ScrollView(this);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(18), dp(4), dp(18), dp(18));
    scroll.addView(content);
    TextView loading = text("正在读取在线名单…", 12, MUTED, false);
    loading.setGravity(Gravity.CENTER); loading.setPadding(0, dp(24), 0, dp(24));
    content.addView(loading);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("当前在线")
        .setView(scroll).setNegativeButton("关闭", null).create();
    dialog.setOnShowListener(d -> ThemeManager.applyDialog(dialog));
    dialog.show();
    executor.execute(() -> {
      try {
        JSONObject response = new JSONObject(ApiClient.get(
            "/api/v1/presence/online-users", SessionStore.token(this)));
        JSONObject data = response.getJSONObject("data");
        JSONArray users = data.optJSONArray("users");
        mainHandler.post(() -> {
          content.removeAllViews();
          TextView summary = text("登录用户 " + (users == null ? 0 : users.length())
              + " 人 · 未注册游客 " + data.optInt("guests", 0) + " 人", 11, MUTED, false);
          summary.setPadding(dp(2), 0, dp(2), dp(12)); content.addView(summary);
          if (users == null || users.length() == 0) {
            TextView empty = text("目前没有已登录用户在线。", 12, MUTED, false);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(24), 0, dp(24));
            content.addView(empty); return;
          }
          for (int index = 0; index < users.length(); index++) {
            // Entries that are not objects are skipped instead of ending the list.
            JSONObject item = users.optJSONObject(index); if (item == null) continue;
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(9), dp(10), dp(9)); row.setBackground(rounded(Color.rgb(246, 249, 247), 13));
            String name = item.optString("nickname", "同学");
            row.addView(avatarView(name, item.optString("avatar", ""), 36), new LinearLayout.LayoutParams(dp(36), dp(36)));
            LinearLayout copy = new LinearLayout(this); copy.setOrientation(LinearLayout.VERTICAL); copy.setPadding(dp(10), 0, 0, 0);
            copy.addView(text(item.optString("nickname", "同学"), 13, INK, true));
            copy.addView(text("ID " + item.optInt("public_id") + " · @" + item.optString("username", "")
                + (item.optString("role_name", "").isEmpty() ? "" : " · " + item.optString("role_name", "")), 9, MUTED, false));
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView dot = text("●", 10, Color.rgb(53, 185, 120), false); dot.setGravity(Gravity.CENTER);
            row.addView(dot, new LinearLayout.LayoutParams(dp(22), dp(30)));
            int id = item.optInt("public_id", -1); row.setOnClickListener(view -> { dialog.dismiss(); openUserProfile(id); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(5), 0, 0); content.addView(row, params);
          }
        });
      } catch (Exception exception) { mainHandler.post(() -> {
        content.removeAllViews(); TextView failed = text("在线名单加载失败：" + exception.getMessage(), 11,
            ThemeManager.danger(this), false); failed.setPadding(dp(4), dp(22), dp(4), dp(22)); content.addView(failed);
      }); }
    });
  }

  /**
   * Guests go through AuthDialog first; its success callback refreshes the account-dependent parts
   * of this screen (label, feed, notification service, permission, badge) before opening the
   * profile page.
   */
  private void openAccount() {
    if (!SessionStore.isLoggedIn(this)) {
      AuthDialog.show(this, () -> {
        updateAccountButton();
        loadPosts();
        NotificationService.ensureRunning(this);
        requestNotificationPermissionIfNeeded();
        refreshUnreadBadge();
        // After logging in, continue straight to the personal page.
        startActivity(new Intent(this, ProfileActivity.class));
      });
      return;
    }
    // The personal center lives in its own page.
    startActivity(new Intent(this, ProfileActivity.class));
  }

  private void openUserProfile(int publicId) {
    // A negative id means the public id was missing, so nothing opens; 0 is still accepted here,
    // unlike in openTeacher.
    if (publicId < 0) return;
    Intent intent = new Intent(this, UserProfileActivity.class);
    intent.putExtra("public_id", publicId);
    startActivity(intent);
  }

  private void openTeacher(int teacherId) {
    if (teacherId <= 0) return;
    Intent intent = new Intent(this, TeacherDetailActivity.class);
    intent.putExtra("teacher_id", teacherId); startActivity(intent);
  }

  /**
   * Opens private messages, sending guests through login first.
   */
  private void openChat() {
    if (!SessionStore.isLoggedIn(this)) {
      // Preserve the user's intent: after login, continue to private messages.
      AuthDialog.show(this, () -> startActivity(new Intent(this, ChatActivity.class)));
      return;
    }
    startActivity(new Intent(this, ChatActivity.class));
  }

  /**
   * Guests get the plain label and no request. For a signed-in user the count is fetched and a
   * positive value is appended, so 3 unread shows the label followed by 3. Any failure keeps the
   * current text.
   */
  private void refreshUnreadBadge() {
    if (notificationButton == null) return;
    if (!SessionStore.isLoggedIn(this)) { notificationButton.setText("消息"); return; }
    executor.execute(() -> {
      try {
        JSONObject response = new JSONObject(ApiClient.get("/api/v1/notifications/unread-count", SessionStore.token(this)));
        int unread = response.optJSONObject("data") == null ? 0 : response.getJSONObject("data").optInt("unread", 0);
        mainHandler.post(() -> { if (notificationButton != null) notificationButton.setText(unread > 0 ? "消息 " + unread : "消息"); });
      } catch (Exception ignored) { }
    });
  }

  /**
   * Asks for POST_NOTIFICATIONS only on Android 13 and later, only for a signed-in user whose
   * stored notification setting is on, and only while it is not yet granted; it is called from
   * onCreate, onResume and after login.
   */
  private void requestNotificationPermissionIfNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SessionStore.isLoggedIn(this)
        && SessionStore.notificationsEnabled(this)
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
          NOTIFICATION_PERMISSION_REQUEST);
    }
  }

  private void updateAccountButton() {
    if (accountButton == null) return;
    // The nickname is ellipsized at the end by the single-line setup in buildUi.
    if (SessionStore.isLoggedIn(this)) accountButton.setText(SessionStore.nickname(this));
    else accountButton.setText("登录");
  }

  /**
   * Shows SMS stored in this app's preferences as a JSON array of sender and body objects, with an
   * empty-list notice when none exist. Without RECEIVE_SMS it requests the permission and returns,
   * and onRequestPermissionsResult calls it again once the permission is granted.
   */
  private void openSms() {
    if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.RECEIVE_SMS }, SMS_PERMISSION_REQUEST);
      return;
    }
    // A missing entry falls back to an empty array, which produces the empty-list notice.
    String raw = getSharedPreferences("sfyc_sms", MODE_PRIVATE).getString("messages", "[]");
    StringBuilder body = new StringBuilder();
    try {
      JSONArray messages = new JSONArray(raw);
      if (messages.length() == 0)
        body.append("还没有收到短信。短信只保存在本机，不会上传到校园墙。");
      for (int i = 0; i < messages.length(); i++) {
        JSONObject msg = messages.getJSONObject(i);
        body.append(msg.optString("sender", "未知号码")).append("\n")
            .append(msg.optString("body", "")).append("\n\n");
      }
    } catch (Exception ex) { body.append("短信读取失败。"); }
    TextView content = text(body.toString().trim(), 14, ThemeManager.ink(this), false);
    content.setLineSpacing(dp(3), 1.0f);
    content.setPadding(dp(18), dp(8), dp(18), dp(8));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    AlertDialog smsDialog = new AlertDialog.Builder(this).setTitle("本机短信").setView(scroll)
        .setPositiveButton("关闭", null).create();
    smsDialog.show();
    ThemeManager.applyDialog(smsDialog);
  }

  /**
   * Only the first result is checked because each request here asks for a single permission; an
   * empty result array, as with a cancelled request, counts as denied.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == SMS_PERMISSION_REQUEST) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openSms();
      else Toast.makeText(this, "需要短信权限才能接收验证码和校园通知", Toast.LENGTH_SHORT).show();
    } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        NotificationService.ensureRunning(this);
        Toast.makeText(this, "消息通知已开启", Toast.LENGTH_SHORT).show();
      } else Toast.makeText(this, "未授权系统通知，仍可在“消息”中查看提醒", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * onActivityResult runs before onResume, so the flag is already set when onResume reloads for a
   * created post and renderPosts scrolls to the top.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == COMPOSE_REQUEST && resultCode == RESULT_OK) {
      refreshAfterPublish = true;
    }
  }

  /**
   * Returns the first character of the trimmed name, or a default character for a null or blank
   * name.
   */
  private static String initial(String name) {
    if (name == null || name.trim().isEmpty()) return "同";
    return name.trim().substring(0, 1);
  }

  /**
   * Picks one of five colors from the name's hash, so the same name always gets the same color: a
   * hash of 7 gives index 2, and null gives index 0.
   */
  private static int avatarColor(String name) {
    int[] colors = {
        Color.rgb(46, 139, 100), Color.rgb(215, 142, 67), Color.rgb(77, 131, 190),
        Color.rgb(164, 106, 156), Color.rgb(188, 99, 89)
    };
    int index = Math.abs(name == null ? 0 : name.hashCode()) % colors.length;
    return colors[index];
  }

  private View avatarView(String name, String url, int sizeDp) {
    return avatarView(name, url, sizeDp, false);
  }

  /**
   * true maps to the style key admin and false to the empty style, which means undecorated.
   */
  private View avatarView(String name, String url, int sizeDp, boolean adminDress) {
    return avatarView(name, url, sizeDp, adminDress ? "admin" : "");
  }

  /**
   * A real URL gives an oval ImageView requested at three times its pixel size; otherwise the
   * initial sits on a hash-colored oval with text size sizeDp / 3 but at least 12, so 37 gives 12
   * and 45 gives 15. A non-empty style wraps the result with AdminDress.decorateAvatar.
   */
  private View avatarView(String name, String url, int sizeDp, String adminDressStyle) {
    View avatar;
    if (url != null && !url.isEmpty() && !"null".equals(url)) {
      ImageView image = new ImageView(this);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      GradientDrawable bg = new GradientDrawable();
      bg.setShape(GradientDrawable.OVAL);
      bg.setColor(Color.rgb(232, 240, 234));
      image.setBackground(bg);
      image.setClipToOutline(true);
      ImageLoader.load(url, image, dp(sizeDp) * 3, dp(sizeDp) * 3);
      avatar = image;
    } else {
      TextView initial = text(initial(name), Math.max(12, sizeDp / 3), Color.WHITE, true);
      initial.setGravity(Gravity.CENTER);
      GradientDrawable bg = new GradientDrawable();
      bg.setShape(GradientDrawable.OVAL);
      bg.setColor(avatarColor(name));
      initial.setBackground(bg);
      avatar = initial;
    }
    return !adminDressStyle.isEmpty() ? AdminDress.decorateAvatar(this,
        avatar, sizeDp, adminDressStyle) : avatar;
  }

  private static String formatDate(String raw) {
    return TimeUtils.format(raw);
  }

  /**
   * Shared label factory: the size is in sp, bold means the medium sans-serif face rather than a
   * bold style, letter spacing is slightly tightened, and font padding is removed so text fits the
   * fixed dp boxes.
   */
  private TextView text(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    view.setLetterSpacing(bold ? -0.012f : -0.004f);
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    else view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    return view;
  }

  /**
   * Dark pills are brand-filled with white text; light ones use a bordered surface with brand
   * text.
   */
  private Button pillButton(String label, boolean dark) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(12);
    button.setTextColor(dark ? Color.WHITE : BRAND);
    button.setBackground(dark ? rounded(BRAND, 14)
        : UiKit.bordered(this, ThemeManager.surface(this), 14, ThemeManager.line(this)));
    button.setPadding(dp(8), 0, dp(8), 0);
    return button;
  }

  /**
   * The radius is given in dp and converted to pixels here.
   */
  private GradientDrawable rounded(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  /**
   * Converts dp to pixels with rounding: 18 dp at density 2.75 is 49.5, which rounds to 50 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
