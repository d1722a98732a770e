/*
 * These tests exercise the main feed against the test server: paging and the hot ranking, school,
 * section and sort filters, search, the online-presence line, the cover viewer's zoom, the bottom
 * bar, the update offer at start, night colours and dressed cards. Server data is changed through
 * server.state while holding its lock, the same lock the server's handlers wait on, and one test
 * holds it on purpose to stall a reply. Offline cases point the campuswall.api system property at
 * port 1 on the loopback address, where nothing answers, and the screens must then fall back to
 * the feed cache in shared preferences. Private helpers add posts, find a card's place among its
 * siblings, read an image's zoom, and synthesise a double tap.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import top.garrolix.campuswall.stub.State;

public class FeedTest extends ScreenTest {
    /**
     * The post is built under the state lock so that taking nextId and adding to the list happen
     * together; its view count feeds the hot ranking, as the 900-view photo post shows.
     */
    private State.Post addPost(String content, int views) {
        synchronized (server.state) {
            State.Post post = new State.Post();
            post.id = server.state.nextId("post");
            post.authorId = 4;
            post.content = content;
            post.views = views;
            post.createdAt = State.now();
            server.state.posts.add(post);
            return post;
        }
    }

    /**
     * Returns the card's index within its parent; comparing two results is only meaningful when
     * both cards share that parent.
     */
    private static int position(View root, String part) {
        View card = cardOf(root, part);
        return ((ViewGroup) card.getParent()).indexOfChild(card);
    }

    @Test
    public void feedPagesRanksHotAndDrawsCache() {
        // Twenty zero-view text posts only add volume; the photo post, with 900 views and no text,
        // is the one expected to rank first.
        for (int i = 1; i <= 20; i++) addPost("补充动态 #" + i + "#", 0);
        State.Post photo = addPost("", 900);
        photo.media.add(new State.Media("image", server.state.saveUpload(State.png(0x3366AA, 64, 48), "image/png", "png")));
        MainActivity feed = feed();
        // 6 public seed posts and 21 new ones: two pages; page 1 carries the ranking, the photo-only post first.
        waitUntil("the pager", () -> shows(feed, "第 1 / 2 页"));
        // Going up two levels from the heading text reaches the ranking container, and the next
        // line reads its child 1.
        ViewGroup hot = (ViewGroup) texts(feed.getWindow().getDecorView(), "热帖榜").get(0).getParent().getParent();
        // The first ranked row: its rank, then its text.
        assertEquals("图片 / 视频动态", texts(hot.getChildAt(1), "").get(1).getText().toString());
        tap(feed.getWindow().getDecorView(), "下一页");
        waitUntil("page 2", () -> shows(feed, "第 2 / 2 页") && shows(feed, "消防演练"));
        // The ranking is drawn on page 1 only.
        assertFalse(shows(feed, "热帖榜"));
        click(feed, "选择页码");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the page picker is page 1, so the feed goes back and the ranking returns.
        shadowOf(picker).clickOnItem(0);
        waitUntil("page 1", () -> shows(feed, "第 1 / 2 页") && shows(feed, "热帖榜"));
        // Offline, a new start draws the cached first page.
        System.setProperty("campuswall.api", "http://127.0.0.1:1");
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the cache note", () -> shows(offline, "网络较慢，当前显示缓存内容"));
        // This newest added post sits on page 1, so finding it offline proves that page was
        // cached.
        assertTrue(shows(offline, "补充动态 #20#"));
    }

    @Test
    public void feedFiltersBySchoolSectionAndSort() {
        MainActivity feed = feed();
        View root = feed.getWindow().getDecorView();
        tap(root, "东北育才");
        // Waiting on one post being present and another absent shows the old list was replaced,
        // not merely that new text appeared.
        waitUntil("the school's posts", () -> shows(feed, "高三晚自习") && !shows(feed, "糖醋里脊"));
        tap(root, "综合");
        waitUntil("every school", () -> shows(feed, "糖醋里脊"));
        tap(root, "小学");
        waitUntil("the primary section", () -> shows(feed, "运动会加油") && !shows(feed, "高三晚自习"));
        tap(root, "全部");
        waitUntil("all sections", () -> shows(feed, "水杯"));
        // In the default sort the 水杯 card comes above the 高三晚自习 card; after the sort tab is
        // tapped, its label reads 热门 and the order must flip.
        assertTrue(position(root, "水杯") < position(root, "高三晚自习"));
        tap(root, "最新");
        waitUntil("the hot order", () -> shows(feed, "热门") && shows(feed, "水杯") && shows(feed, "高三晚自习")
            && position(root, "高三晚自习") < position(root, "水杯"));
    }

    @Test
    public void aLateReplyForAnEarlierFilterIsCachedUnderItsOwnKeyAndNotDrawn() {
        MainActivity feed = feed();
        View root = feed.getWindow().getDecorView();
        // Holding the state lock stalls the server's handler, so the school's request is still
        // open when the filter goes back to every school.
        synchronized (server.state) {
            tap(root, "东北育才");
            // The wait ensures the school's request has started before the filter changes.
            waitUntil("the school's request at the server", () -> working(MainActivity.class, "loadPosts", true));
            // Back to every school while offline: the cached page is drawn.
            System.setProperty("campuswall.api", "http://127.0.0.1:1");
            tap(root, "综合");
            waitUntil("the cached feed", () -> shows(feed, "网络较慢，当前显示缓存内容"));
            // The real address comes back before the lock is released, so later requests reach the
            // server again.
            System.setProperty("campuswall.api", server.baseUrl());
        }
        SharedPreferences cache = context().getSharedPreferences("sfyc_feed_cache", 0);
        // The stalled reply, once free, must be stored under the school's own cache key, and the
        // test also waits until no loadPosts work remains.
        waitUntil("the school's reply", () -> cache.contains("northeast_yucai_all_latest_all_p1") && !working(MainActivity.class, "loadPosts", false));
        // Idling the main looper runs any UI update the late reply posted, so the checks below see
        // the final screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The every-school cached list and its note are still shown; the school's late reply was
        // not drawn over them.
        assertTrue(shows(feed, "糖醋里脊") && shows(feed, "网络较慢，当前显示缓存内容"));
        // The every-school key still holds every-school content, so the late reply did not
        // overwrite it either.
        assertTrue(cache.getString("all_all_latest_all_p1", "").contains("糖醋里脊"));
    }

    @Test
    public void searchShowsTeachersAndUsersThatOpen() {
        MainActivity feed = feed();
        View root = feed.getWindow().getDecorView();
        input(root, "搜索帖子、老师、ID、账号或昵称").setText("王芳");
        tap(root, "搜索");
        waitUntil("the teacher row", () -> shows(feed, "王芳 老师"));
        // That name matches one teacher and no users.
        assertTrue(shows(feed, "1 位教师 · 0 位用户"));
        click(feed, "王芳 老师");
        assertEquals(1, started(feed, TeacherDetailActivity.class).getIntExtra("teacher_id", 0));
        input(root, "搜索帖子、老师、ID、账号或昵称").setText("林小雨");
        tap(root, "搜索");
        // A user search shows the account row and that user's posts.
        waitUntil("the user row", () -> shows(feed, "ID 10002 · @student") && shows(feed, "糖醋里脊"));
        click(feed, "ID 10002 · @student");
        assertEquals(10002, started(feed, UserProfileActivity.class).getIntExtra("public_id", 0));
    }

    @Test
    public void presenceLineFollowsEveryScreenAndManagersOpenTheList() throws Exception {
        MainActivity guest = feed();
        waitUntil("the guest's beat", () -> shows(guest, "当前在线 1 人 · 游客 1"));
        // A guest gets no link to the online list.
        assertFalse(shows(guest, "点击查看"));
        // A direct presence entry counts as another guest device; starting the news screen then
        // sends a fresh beat, and the feed's line must show the new total.
        synchronized (server.state) { server.state.presence.put("g-other-phone", State.now()); }
        Robolectric.buildActivity(NewsActivity.class).setup();
        waitUntil("another screen's beat", () -> shows(guest, "当前在线 2 人 · 游客 2"));
        login("admin", "admin123");
        MainActivity admin = feed();
        // After login this device counts as a logged-in user, so the guest count drops to 1 while
        // the total stays 2, and managers get the link.
        waitUntil("the manager's line", () -> shows(admin, "当前在线 2 人 · 游客 1 · 点击查看"));
        click(admin, "点击查看");
        View list = dialog("登录用户 1 人 · 未注册游客 1 人");
        click(list, "ID 10001 · @admin");
        assertEquals(10001, started(admin, UserProfileActivity.class).getIntExtra("public_id", 0));
    }

    @Test
    public void homeCoverOpensZoomableViewer() throws Exception {
        synchronized (server.state) {
            // Account 2 gets a 400 by 200 cover so the student's home has a picture to open.
            server.state.account(2).cover = server.state.saveUpload(State.png(0xC8745A, 400, 200), "image/png", "png");
        }
        login("student", "student123");
        MainActivity feed = feed();
        // The cover is the first ImageView in tree order.
        ImageView cover = first(feed.getWindow().getDecorView(), ImageView.class);
        waitUntil("the cover", () -> cover.isShown() && cover.getDrawable() != null);
        cover.performClick();
        ZoomableImageView image = first(dialog("双指缩放 · 双击放大 · 拖动查看"), ZoomableImageView.class);
        // A scale other than 1 shows the viewer has applied its fit to the picture.
        waitUntil("the picture fitted", () -> image.getDrawable() != null && scale(image) > 0 && scale(image) != 1f);
        float fit = scale(image);
        doubleTap(image);
        // One double tap zooms to 2.6 times the fitted scale; a second returns exactly to the fit.
        assertEquals(fit * 2.6f, scale(image), 0.01f);
        doubleTap(image);
        assertEquals(fit, scale(image), 0.001f);
    }

    /**
     * Without rotation, MSCALE_X of the image matrix is the horizontal zoom factor.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Each step is an offset in ms and an action: two 60 ms taps, the second starting 160 ms
        // after the first, close enough together to count as a double tap.
        int[][] steps = {{0, MotionEvent.ACTION_DOWN}, {60, MotionEvent.ACTION_UP}, {160, MotionEvent.ACTION_DOWN}, {220, MotionEvent.ACTION_UP}};
        for (int[] step : steps) {
            // An UP event's down time is its own tap's DOWN, 60 ms earlier; every event lands at
            // (40, 40) with no meta state.
            long down = step[1] == MotionEvent.ACTION_DOWN ? t + step[0] : t + step[0] - 60;
            view.dispatchTouchEvent(MotionEvent.obtain(down, t + step[0], step[1], 40, 40, 0));
        }
    }

    @Test
    public void bottomBarOpensTabsAndAsksToLogIn() {
        MainActivity feed = feed();
        View root = feed.getWindow().getDecorView();
        // Each of the five tabs must have its label shown.
        for (String tab : new String[] {"广场", "发现", "教师", "聊天", "我的"}) assertTrue(tab, shows(feed, tab));
        tap(root, "发现");
        started(feed, DiscoverActivity.class);
        tap(root, "教师");
        started(feed, TeachersActivity.class);
        // For a guest, chat and profile show the login sheet and start nothing.
        for (String tab : new String[] {"聊天", "我的"}) {
            tap(root, tab);
            Dialog sheet = dialogWith("登录后，加入校园现场");
            assertNull(shadowOf(feed).getNextStartedActivity());
            sheet.dismiss();
        }
        tap(root, "消息");
        logIn(dialog("登录后，加入校园现场"), "student", "student123");
        // peekNextStartedActivity leaves the intent queued, so started can still consume and check
        // it next.
        waitUntil("the session", () -> shadowOf(feed).peekNextStartedActivity() != null);
        started(feed, NotificationsActivity.class);
        tap(root, "聊天");
        // Once logged in, chat opens directly.
        started(feed, ChatActivity.class);
    }

    @Test
    public void updateCheckAtStartOffersTheDownload() {
        MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        View update = dialog("发现新版本 3.15.0");
        // The offer at start lists its release notes.
        assertTrue(texts(update, "新增扮装中心").size() > 0);
        ((AlertDialog) dialogWith("发现新版本 3.15.0")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the download enqueue posted by the button.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager.Request request = shadowOf(feed.getSystemService(DownloadManager.class)).getRequest(0);
        // getRequest(0) is the first download enqueued; the APK path and the package-archive MIME
        // type are checked.
        assertEquals("/downloads/campus-wall-3.15.0.apk", shadowOf(request).getUri().getPath());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType().toString());
        assertTrue(ShadowToast.showedToast("已开始下载，完成后会自动打开安装"));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeColoursTheFeed() {
        MainActivity feed = feed();
        assertEquals(Color.rgb(37, 45, 41), feed.getWindow().getStatusBarColor());
        // The light-status-bar flag is cleared, so the icons draw light over the dark bar.
        assertEquals(0, feed.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        GradientDrawable card = (GradientDrawable) cardOf(feed.getWindow().getDecorView(), "水杯").getBackground();
        assertEquals(Color.rgb(28, 34, 31), card.getColor().getDefaultColor());
        // Text colours come from ThemeManager, so they follow the night palette.
        assertEquals(ThemeManager.body(feed), texts(cardOf(feed.getWindow().getDecorView(), "水杯"), "水杯").get(0).getCurrentTextColor());
        assertEquals(ThemeManager.ink(feed), texts(feed.getWindow().getDecorView(), "校园墙").get(0).getCurrentTextColor());
    }

    @Test
    public void dressesShowOnCardsAndAvatars() {
        synchronized (server.state) { server.state.account(2).dress = "sakura"; }
        MainActivity feed = feed();
        View root = feed.getWindow().getDecorView();
        ViewGroup admin = (ViewGroup) cardOf(root, "本周五下午进行消防演练");
        // The admin card carries its style in the STYLE_TAG slot, shows the limited-dress label,
        // and colours the name with the style's accent.
        assertEquals("admin", admin.getTag(AdminDress.STYLE_TAG));
        assertFalse(texts(admin, "限定装扮").isEmpty());
        assertEquals(AdminDress.accentColor("admin"), texts(admin, "校园墙管理员").get(0).getCurrentTextColor());
        // The avatar is the first child of the card's first child.
        View avatar = ((ViewGroup) admin.getChildAt(0)).getChildAt(0);
        assertEquals("admin", avatar.getTag(AdminDress.STYLE_TAG));
        ViewGroup sakura = (ViewGroup) cardOf(root, "糖醋里脊");
        // A sakura dress tags only the avatar and shows no label.
        assertEquals("sakura", ((ViewGroup) sakura.getChildAt(0)).getChildAt(0).getTag(AdminDress.STYLE_TAG));
        assertTrue(texts(sakura, "限定装扮").isEmpty());
        ViewGroup plain = (ViewGroup) cardOf(root, "水杯");
        // An undressed card has no tag and a white background.
        assertNull(plain.getTag(AdminDress.STYLE_TAG));
        assertEquals(Color.WHITE, ((GradientDrawable) plain.getBackground()).getColor().getDefaultColor());
    }
}
