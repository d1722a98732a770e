/*
 * Robolectric tests of the login sheet opened from the feed, run against the test server. They
 * cover a failed login followed by registration, field checks that send nothing, and a banned
 * login that leads to an appeal. Every reply that involves the server is awaited with waitUntil.
 * Checks made before sending are asserted right after the tap.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ScreenTest {
    /**
     * Taps the feed's login entry and returns the dialog found by the sheet's heading; every test
     * starts here.
     */
    private static View sheet(MainActivity feed) {
        tap(feed.getWindow().getDecorView(), "登录");
        return dialog("登录后，加入校园现场");
    }

    @Test
    public void logInFailsThenRegistersThroughTheSheet() {
        MainActivity feed = feed();
        View sheet = sheet(feed);
        logIn(sheet, "student", "wrong-password");
        waitUntil("the server's error", () -> !texts(sheet, "用户名或密码错误").isEmpty());
        // For an ordinary wrong password, the appeal button exists but is not shown.
        assertFalse(texts(sheet, "申诉封禁").get(0).isShown());
        tap(sheet, "注册");
        input(sheet, "昵称（注册时填写）").setText("新同学");
        input(sheet, "用户名（4-20 位字母、数字或下划线）").setText("new_kid");
        input(sheet, "密码（至少 8 位）").setText("short");
        tap(sheet, "创建账号");
        // A five-character password brings up the length rule, and the retry uses a longer one.
        waitUntil("the password rule", () -> !texts(sheet, "密码至少 8 位").isEmpty());
        input(sheet, "密码（至少 8 位）").setText("long-enough-1");
        tap(sheet, "创建账号");
        // Success is seen when the feed starts its next activity, which the following line expects
        // to be ProfileActivity.
        waitUntil("the new session", () -> shadowOf(feed).peekNextStartedActivity() != null);
        started(feed, ProfileActivity.class);
        assertEquals("新同学", SessionStore.nickname(feed));
        assertTrue(shows(feed, "新同学"));
        assertEquals("new_kid", server.state.accountByUsername("new_kid").username);
    }

    @Test
    public void sheetChecksFieldsBeforeSending() {
        View sheet = sheet(feed());
        logIn(sheet, "", "");
        // Asserted without waiting, so the empty-field message has to appear during the tap
        // itself.
        assertFalse(texts(sheet, "请填写用户名和密码").isEmpty());
        tap(sheet, "注册");
        input(sheet, "用户名（4-20 位字母、数字或下划线）").setText("new_kid");
        input(sheet, "密码（至少 8 位）").setText("long-enough-1");
        tap(sheet, "创建账号");
        assertFalse(texts(sheet, "请填写昵称").isEmpty());
        // No account exists afterwards, so the missing nickname stopped the request.
        assertNull(server.state.accountByUsername("new_kid"));
    }

    @Test
    public void bannedLogInOffersTheAppeal() {
        View sheet = sheet(feed());
        logIn(sheet, "banned", "banned123");
        waitUntil("the ban", () -> !texts(sheet, "账号已被封禁（多次发布广告），可提交申诉").isEmpty());
        assertTrue(texts(sheet, "申诉封禁").get(0).isShown());
        tap(sheet, "申诉封禁");
        View appeal = dialog("账号封禁申诉");
        EditText reason = input(appeal, "申诉说明（至少 5 个字）");
        reason.setText("冤枉");
        tap(appeal, "提交申诉");
        assertFalse(texts(appeal, "请至少写 5 个字").isEmpty());
        reason.setText("账号被盗，广告不是我发的。");
        tap(appeal, "提交申诉");
        waitUntil("the appeal sent", () -> ShadowToast.showedToast("申诉已提交"));
        assertEquals("账号被盗，广告不是我发的。", server.state.appeals.get(server.state.appeals.size() - 1).reason);
        // The appeal goes through without a login, and the session stays logged out.
        assertFalse(SessionStore.isLoggedIn(context()));
    }
}
