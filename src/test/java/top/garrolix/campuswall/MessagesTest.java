/*
 * These tests check the unread badge, the background notification service, the message centre and
 * the screen each message link opens. notify plants a system message with an empty body directly
 * in server state under its lock, so it shows up on the user's next poll. posted searches
 * Robolectric's shadow of the notification manager for a notification with the given title. Each
 * test plants its messages, logs in, then drives the feed, the service or the centre.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import top.garrolix.campuswall.stub.State;

public class MessagesTest extends ScreenTest {
    private State.Notification notify(int userId, String title, String link) {
        // Holding the lock keeps the planted message from racing with a poll being served.
        synchronized (server.state) { return server.state.notify(userId, "system", title, "", link); }
    }

    private static boolean posted(String title) {
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null", which no real title here
            // equals.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    @Test
    public void unreadBadgeFollowsTheServicesPolls() throws Exception {
        login("student", "student123");
        MainActivity feed = feed();
        // The seeded data gives the student four unread messages.
        waitUntil("the badge", () -> shows(feed, "消息 4"));
        ShadowActivity.PermissionsRequest asked = shadowOf(feed).getLastRequestedPermission();
        // Opening the feed asks for the notification permission and nothing else.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        shadowOf(feed.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not answer permission requests, so the grant is delivered by hand.
        feed.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast("消息通知已开启"));
        // The grant starts NotificationService; its recorded intent is then run in a service
        // controller with flags 0 and start id 1.
        Intent start = shadowOf(feed.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        // The first poll only records the newest id.
        waitUntil("the first poll", () -> feed.getSharedPreferences("sfyc_notification_runtime", 0).getLong("last_id", -1) > 0);
        // The first poll must not post the older seeded message.
        assertTrue(!posted("收到新的点赞"));
        notify(2, "期中考试安排已发布", "/news/2");
        // ACTION_CHECK_NOW asks the running service to poll at once.
        service.withIntent(new Intent(NotificationService.ACTION_CHECK_NOW)).startCommand(0, 2);
        waitUntil("the system notification", () -> posted("期中考试安排已发布"));
        // The service's broadcast must raise the badge from 4 to 5.
        waitUntil("the badge after the broadcast", () -> shows(feed, "消息 5"));
        // Destroying the service ends its polling.
        service.destroy();
    }

    @Test
    public void messageCentreListsAlertsAndMarksRead() throws Exception {
        // Planted before login, this gives the admin exactly one unread message.
        notify(1, "收到新的点赞", "/post/4");
        login("admin", "admin123");
        MainActivity feed = feed();
        waitUntil("the badge", () -> shows(feed, "消息 1"));
        click(feed, "消息 1");
        NotificationsActivity centre = follow(feed, NotificationsActivity.class);
        waitUntil("the list", () -> shows(centre, "1 条未读") && shows(centre, "管理待办"));
        assertTrue(shows(centre, "消息记录") && shows(centre, "1 条申诉等待复核") && shows(centre, "1 份教师资料等待审核"));
        // Once the list has loaded, every admin message is marked read on the server.
        for (State.Notification n : server.state.notifications) if (n.userId == 1) assertTrue(n.read);
        click(centre, "待审核的教师资料");
        // The teacher review item opens the admin screen in teachers mode.
        assertEquals("teachers", started(centre, AdminActivity.class).getStringExtra("initial_mode"));
        click(centre, "收到新的点赞");
        // The message's link to post 4 opens that post.
        assertEquals(4, started(centre, PostDetailActivity.class).getIntExtra("post_id", 0));
    }

    @Test
    public void messageLinksOpenTheirScreens() throws Exception {
        // Each row holds a link, the screen it must start, the extra key and its value; a null key
        // means only the screen is checked.
        Object[][] links = {
            {"/post/3", PostDetailActivity.class, "post_id", 3}, {"/teachers/2", TeacherDetailActivity.class, "teacher_id", 2},
            {"/teachers", TeachersActivity.class, null, null}, {"/news/5", NewsDetailActivity.class, "news_id", 5},
            {"/news", NewsActivity.class, null, null}, {"/scenery?photo=2", SceneryDetailActivity.class, "photo_id", 2},
            {"/scenery", SceneryActivity.class, null, null}, {"/chat/10004", ChatThreadActivity.class, "public_id", 10004},
            {"/u/10001", UserProfileActivity.class, "public_id", 10001}, {"/me", ProfileActivity.class, null, null},
            {"/login", ProfileActivity.class, null, null}, {"/feedback", FeedbackActivity.class, null, null},
            {"/admin?tab=reports", AdminActivity.class, "initial_mode", "reports"}, {"/download", MainActivity.class, null, null},
        };
        // One message is planted per link, plus one whose link leads nowhere.
        for (Object[] link : links) notify(2, "打开 " + link[0], (String) link[0]);
        notify(2, "没有去处", "/nowhere");
        login("student", "student123");
        NotificationsActivity centre = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // Waiting for the last planted link's row means the whole list has been drawn.
        waitUntil("the list", () -> shows(centre, "打开 /download"));
        for (Object[] link : links) {
            tap(centre.getWindow().getDecorView(), "打开 " + link[0]);
            Intent intent = started(centre, (Class<?>) link[1]);
            // The link is the assertion message, so a failure names the row.
            if (link[2] != null) assertEquals(link[0].toString(), link[3], intent.getExtras().get((String) link[2]));
        }
        click(centre, "没有去处");
        // A link with no target shows an info dialog instead of starting a screen.
        View notice = dialog("这条消息已经在软件内展示，没有其他可跳转的页面。");
        assertTrue(texts(notice, "知道了").size() > 0);
    }
}
