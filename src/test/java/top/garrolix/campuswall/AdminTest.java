/*
 * Robolectric tests that log in against the test server and open AdminActivity with an
 * initial_mode extra. They act on cards by tapping labels and wait for the lists to reload. Each
 * login replaces the shared session, so the order of login calls inside a test decides which
 * account the next screen acts as. The tests cover accepting a ban appeal, approving a teacher
 * application that then shows on TeachersActivity, hiding news so that the public news request
 * leaves it out, and turning away a non-manager.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AdminTest extends StandInTest {
    /**
     * Takes the admin screen through setup with the given mode already in its intent.
     */
    private static AdminActivity openAdmin(String mode) {
        Intent intent = new Intent(context(), AdminActivity.class).putExtra("initial_mode", mode);
        return Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
    }

    /** The initial mode lists the appeal; accepting it reloads the list and lifts the ban. */
    @Test
    public void adminCentreActsOnItems() throws Exception {
        login("admin", "admin123");
        AdminActivity admin = openAdmin("requests");
        waitUntil("the appeal", () -> shows(admin, "账号 banned 的封禁申诉"));
        click(admin, "通过并解封");
        // Waits both for the accepted label and for the button to disappear, which shows the list
        // was reloaded after the action.
        waitUntil("the reloaded list", () -> shows(admin, "已通过") && !shows(admin, "通过并解封"));
        // The previously banned account can now log in and gets its own username back.
        assertEquals("banned", login("banned", "banned123").getString("username"));
    }

    @Test
    public void teacherApplicationApprovedOntoTeachersList() throws Exception {
        login("student", "student123");
        TeacherApplyActivity apply = Robolectric.buildActivity(TeacherApplyActivity.class).setup().get();
        View root = apply.getWindow().getDecorView();
        input(root, "教师姓名").setText("赵敏");
        input(root, "如：语文").setText("物理");
        ((CheckBox) texts(root, "我确认资料真实").get(0)).setChecked(true);
        click(root, "提交管理员审核");
        // The apply screen finishing is taken as the sign that the application was sent.
        waitUntil("the application sent", apply::isFinishing);

        login("admin", "admin123");
        AdminActivity admin = openAdmin("teachers");
        waitUntil("the application", () -> shows(admin, "赵敏 老师"));
        // The name's parent is used as the card, so the next tap only reaches this application's
        // button.
        View card = (View) texts(admin.getWindow().getDecorView(), "赵敏 老师").get(0).getParent();
        click(card, "通过收录");
        // Looks the card up again on every poll, so it is still found after the list has been
        // rebuilt.
        waitUntil("the approval", () -> shows(admin, "赵敏 老师") && !texts(
            (View) texts(admin.getWindow().getDecorView(), "赵敏 老师").get(0).getParent(), "已通过").isEmpty());

        TeachersActivity teachers = Robolectric.buildActivity(TeachersActivity.class).setup().get();
        waitUntil("the new teacher on the list", () -> shows(teachers, "赵敏 老师"));
    }

    @Test
    public void hidingNewsTakesItOffTheNewsList() throws Exception {
        login("admin", "admin123");
        // A mode the screen does not know opens on the requests list, which the next wait checks.
        AdminActivity admin = openAdmin("unknown");
        waitUntil("requests first", () -> shows(admin, "封禁申诉"));
        click(admin, "讯息");
        waitUntil("the news items", () -> shows(admin, "学校举行新学期开学典礼"));
        View card = (View) texts(admin.getWindow().getDecorView(), "学校举行新学期开学典礼").get(0).getParent();
        click(card, "隐藏");
        waitUntil("the hidden item", () -> shows(admin, "恢复展示"));
        // Queries the public news endpoint directly, outside the UI, to check that the hidden
        // title is gone.
        assertFalse(ApiClient.get("/api/v1/news?category=all&per_page=30").contains("学校举行新学期开学典礼"));
    }

    @Test
    public void nonManagerIsTurnedAway() throws Exception {
        login("student", "student123");
        AdminActivity admin = openAdmin("users");
        // For a student, the screen is already finishing when setup returns, and the latest toast
        // gives the reason.
        assertTrue(admin.isFinishing());
        assertEquals("仅管理员可以进入管理中心", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Searches the view tree depth first for the first EditText whose hint contains the text, and
     * returns null if none does. A null hint becomes the text null through String.valueOf.
     */
    private static EditText input(View view, String hint) {
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
