/*
 * Robolectric tests of the personal centre (ProfileActivity), the dress centre it opens and the
 * public profile screen (UserProfileActivity), each run against the StubServer that StandInTest
 * starts. Most tests first log in through the API so that SessionStore holds a token. They then
 * build a screen, let the main looper run until text loaded from the server appears, and press
 * views by their label. Screens a test starts are checked through the shadow's next started
 * intent, and results are handed back with receiveResult. A dressed card is recognised through
 * AdminDress, which tells whether a view sits inside a styled card and names that style.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import top.garrolix.campuswall.stub.State;

public class ProfileTest extends StandInTest {
    private ProfileActivity openProfile() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The wait passes on either of two card texts, because the accounts these tests log in
        // with show different lines on the card.
        waitUntil("the account card", () -> shows(activity, "初二（3）班") || shows(activity, "有问题请私信"));
        return activity;
    }

    /** The card's nickname sits inside a card dressed in the style. */
    private static boolean dressed(Activity activity, String nickname, String style) {
        // Takes the first TextView containing the nickname; if none shows it, get(0) throws rather
        // than returning false, so a caller inside waitUntil fails at once instead of waiting.
        TextView name = texts(activity.getWindow().getDecorView(), nickname).get(0);
        return AdminDress.isInsideFrozenTree(name) && style.equals(AdminDress.styleForView(name));
    }

    @Test
    public void personalCentre() throws Exception {
        login("student", "student123");
        // The token is read before logging out so that the last wait can check that the server has
        // dropped this very session.
        String token = SessionStore.token(context());
        ProfileActivity activity = openProfile();
        assertTrue(shows(activity, "ID 10002 · 初中部"));
        assertFalse(shows(activity, "管理中心"));

        // One press must leave notifications off in SessionStore and relabel the row, both checked
        // with no wait, so the toggle takes effect on the main thread.
        click(activity, "消息通知");
        assertFalse(SessionStore.notificationsEnabled(context()));
        assertTrue(shows(activity, "已关闭"));

        click(activity, "更换头像");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A 32×32 PNG written to the cache and returned as the picker's data URI, in the form a
        // document picker hands back.
        File image = new File(context().getCacheDir(), "avatar.png");
        Files.write(image.toPath(), State.png(0x3A8F6B, 32, 32));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The upload runs off the main thread; the wait ends when SessionStore holds the server's
        // /uploads/ path in place of the old avatar.
        waitUntil("the new avatar", () -> SessionStore.avatar(context()).startsWith("/uploads/"));
        waitUntil("the upload toast", () -> "头像更新成功".equals(ShadowToast.getTextOfLatestToast()));

        // Logging out clears the session, opens the feed and finishes at once, while the
        // server-side logout finishes later, which is why the last step waits on accountForToken.
        click(activity, "退出登录");
        assertFalse(SessionStore.isLoggedIn(context()));
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        waitUntil("the server logout", () -> server.state.accountForToken(token) == null);
    }

    @Test
    public void managerCardIsDressedAndOpensAdminCentre() throws Exception {
        login("admin", "admin123");
        ProfileActivity activity = openProfile();
        // The dress comes from the server, so the test waits for the card to be wrapped in the
        // "admin" style.
        waitUntil("the dressed card", () -> dressed(activity, "校园墙管理员", "admin"));
        click(activity, "管理中心");
        assertEquals(AdminActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "night")
    public void managerCardReadsAtNight() throws Exception {
        login("admin", "admin123");
        ProfileActivity activity = openProfile();
        waitUntil("the dressed card", () -> dressed(activity, "校园墙管理员", "admin"));
        assertEquals(ThemeManager.ink(activity), texts(activity.getWindow().getDecorView(), "有问题请私信").get(0).getCurrentTextColor());
    }

    @Test
    public void dressCentreChoiceDressesProfileCard() throws Exception {
        login("student", "student123");
        ProfileActivity profile = openProfile();
        // The student's card starts undressed, so the final check proves that the dress choice
        // changed it.
        assertFalse(AdminDress.isInsideFrozenTree(texts(profile.getWindow().getDecorView(), "林小雨").get(0)));
        click(profile, "扮装中心");
        Intent open = shadowOf(profile).getNextStartedActivity();
        DressCenterActivity dress = Robolectric.buildActivity(DressCenterActivity.class, open).setup().get();
        waitUntil("the dress list", () -> shows(dress, "晨雾") && shows(dress, "管理员典藏"));
        click(dress, "晨雾");
        waitUntil("the saved dress", () -> shows(dress, "晨雾 · 使用中"));
        dress.finish();
        // Finishing the dress centre must leave RESULT_OK, which is what the profile reacts to.
        assertEquals(Activity.RESULT_OK, shadowOf(dress).getResultCode());

        // The two screens are built separately, so the result is delivered to the profile by hand,
        // against the intent the profile started.
        shadowOf(profile).receiveResult(open, Activity.RESULT_OK, null);
        waitUntil("the card in the new dress", () -> dressed(profile, "林小雨", "mist"));
    }

    @Test
    public void publicUserProfile() throws Exception {
        login("classmate", "classmate123");
        Intent intent = new Intent(context(), UserProfileActivity.class).putExtra("public_id", 10002);
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        waitUntil("the profile", () -> shows(activity, "TA 的动态"));
        assertTrue(shows(activity, "ID 10002 · 初中部"));
        assertTrue(shows(activity, "糖醋里脊"));
        assertTrue(shows(activity, "图书馆"));
        assertFalse(shows(activity, "水杯"));

        click(activity, "糖醋里脊");
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        click(activity, "私信 TA");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatThreadActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen must receive the viewed user's public id.
        assertEquals(10002, chat.getIntExtra("public_id", -1));
    }

    @Test
    public void publicProfileCardWearsTheUsersDress() {
        // No login here: a public profile and its dress load without a session.
        Intent intent = new Intent(context(), UserProfileActivity.class).putExtra("public_id", 10001);
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        waitUntil("the profile", () -> shows(activity, "消防演练"));
        assertTrue(dressed(activity, "校园墙管理员", "admin"));
    }

    @Test
    public void negativePublicIdClosesUserProfile() {
        Intent intent = new Intent(context(), UserProfileActivity.class).putExtra("public_id", -1);
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        // A negative public id makes the screen finish during setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualUpdateCheckInstallsAfterThePermission() throws Exception {
        login("student", "student123");
        // The controller is kept so that the test can later pause and resume the screen.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity activity = profile.get();
        click(activity, "检查更新");
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        waitUntil("the update dialog", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("发现新版本 3.15.0", shadowOf((AlertDialog) latestDialog()).getTitle().toString());
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the download request reach the DownloadManager.
        shadowOf(Looper.getMainLooper()).idle();

        // The download completes while installs are not yet allowed: the install waits.
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Id 0 in the broadcast matches the request fetched at index 0, and marking it successful
        // lets the completion handler find a finished download.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("允许安装更新", shadowOf((AlertDialog) latestDialog()).getTitle().toString());

        // Back from the system settings with the permission: the installer opens.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for the return from system settings; on resume, with
        // installs now allowed, the waiting install starts.
        profile.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
