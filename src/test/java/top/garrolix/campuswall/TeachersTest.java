/*
 * Robolectric tests of the teacher directory: the list filtered by school, the detail screen with
 * its votes, quotes and share options, and the application form that posts to the StubServer.
 * Screens are followed by waiting for the next started intent and building the target activity
 * from it. Effects on the server side are read directly from server.state.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import top.garrolix.campuswall.stub.State;

public class TeachersTest extends StandInTest {
    /**
     * Polls because a start can follow a background load; getNextStartedActivity removes the
     * intent it returns, so the lambda stores it in the one-element array instead of calling the
     * method a second time.
     */
    private static Intent next(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil("a started screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void teachersListOpensDetail() {
        TeachersActivity list = Robolectric.buildActivity(TeachersActivity.class).setup().get();
        // Before a school is chosen, the list covers teachers from several schools, including
        // retired ones.
        waitUntil("every school's teachers", () -> shows(list, "王芳") && shows(list, "张桂兰") && shows(list, "退休"));
        click(list, "东北育才");
        // After a school is chosen, the list must show that school's teacher and no longer show
        // another school's teacher.
        waitUntil("that school's teachers", () -> shows(list, "李明") && !shows(list, "王芳"));
        click(list, "李明");
        Intent intent = next(list);
        assertEquals(TeacherDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("teacher_id", 0));

        TeacherDetailActivity detail = open(TeacherDetailActivity.class, intent);
        waitUntil("the teacher", () -> shows(detail, "板书工整") && shows(detail, "4.0 分") && shows(detail, "压轴题讲得透"));
        // The vote count on the button rises from 0 to 1 once the server answers.
        click(detail, "支持 0");
        waitUntil("the vote", () -> shows(detail, "支持 1"));
        // In tree order, the first 引用 button quotes the teacher and the second quotes the first
        // comment; the intent extras check both quote types.
        texts(detail.getWindow().getDecorView(), "引用").get(0).performClick();
        Intent quoteTeacher = shadowOf(detail).getNextStartedActivity();
        assertEquals("teacher", quoteTeacher.getStringExtra(ComposeActivity.EXTRA_QUOTE_TYPE));
        assertEquals(2, quoteTeacher.getIntExtra(ComposeActivity.EXTRA_QUOTE_ID, 0));
        texts(detail.getWindow().getDecorView(), "引用").get(1).performClick();
        Intent quoteComment = shadowOf(detail).getNextStartedActivity();
        assertEquals("teacher_comment", quoteComment.getStringExtra(ComposeActivity.EXTRA_QUOTE_TYPE));
        ComposeActivity compose = open(ComposeActivity.class, quoteComment);
        // The compose screen loads the quoted comment and shows it under its quote heading.
        waitUntil("the quoted comment", () -> shows(compose, "引用教师评价") && shows(compose, "压轴题讲得透"));
    }

    @Test
    public void teacherCardShares() throws Exception {
        TeacherDetailActivity detail = open(TeacherDetailActivity.class,
            new Intent(context(), TeacherDetailActivity.class).putExtra("teacher_id", 1));
        waitUntil("the teacher", () -> shows(detail, "从教二十年"));

        click(detail, "分享");
        click(latestDialog().getWindow().getDecorView(), "名片图片");
        Intent chooser = next(detail);
        // The card image is sent through a chooser that wraps the PNG send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The card is written to the cache as teacher-1.png; decoding it and checking a width of
        // 720 proves a real rendered image.
        byte[] png = Files.readAllBytes(new File(detail.getCacheDir(), "teacher-1.png").toPath());
        Bitmap card = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(card);
        assertEquals(720, card.getWidth());

        click(detail, "分享");
        click(latestDialog().getWindow().getDecorView(), "发送到微信");
        send = next(detail);
        // This option may start either a chooser or the send intent itself, so the intent is
        // unwrapped only when it is a chooser.
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("王芳 老师"));

        click(detail, "分享");
        click(latestDialog().getWindow().getDecorView(), "复制链接");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying the link puts a web address ending in the teacher's id on the clipboard.
        assertEquals("https://campuswall.example/teachers/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void teacherApplicationFromTeachersTab() throws Exception {
        TeachersActivity list = Robolectric.buildActivity(TeachersActivity.class).setup().get();
        click(list, "英才小学");
        waitUntil("that school's teachers", () -> shows(list, "张桂兰") && !shows(list, "王芳"));
        click(list, "申请收录");
        Intent intent = next(list);
        assertEquals(TeacherApplyActivity.class.getName(), intent.getComponent().getClassName());
        // The list passes the chosen school's key to the form.
        assertEquals("yingcai_primary", intent.getStringExtra("school"));

        TeacherApplyActivity apply = open(TeacherApplyActivity.class, intent);
        View root = apply.getWindow().getDecorView();
        field(root, "教师姓名").setText("赵老师");
        field(root, "如：语文").setText("美术");
        click(root, "添加教师照片");
        // The picker is started for a result, so its intent is taken from the for-result queue and
        // answered there.
        Intent pick = shadowOf(apply).getNextStartedActivityForResult().intent;
        File photo = new File(apply.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8×8 bitmap compressed to a PNG serves as the picked photo.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(apply).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(shows(apply, "已选择 1 张照片"));
        ((CheckBox) texts(root, "我确认资料真实").get(0)).setChecked(true);
        click(root, "提交管理员审核");
        // The form finishes only after the server accepts the application.
        waitUntil("the form sent", apply::isFinishing);

        // The lock on server.state guards against the server's thread writing applications; the
        // newest application is the last in the list.
        synchronized (server.state) {
            State.TeacherApplication sent = server.state.applications.get(server.state.applications.size() - 1);
            assertEquals("赵老师", sent.fields.get("name"));
            assertEquals("yingcai_primary", sent.fields.get("school"));
            assertEquals(1, sent.photos.size());
        }
    }

    @Test
    public void teacherDetailWithoutIdCloses() {
        // Without a teacher_id extra, the detail screen finishes during setup.
        assertTrue(Robolectric.buildActivity(TeacherDetailActivity.class).setup().get().isFinishing());
    }

    /** The EditText whose hint contains the text. */
    private static EditText field(View view, String hint) {
        // Matches part of the hint, so an example hint such as 如：语文 is enough; a missing hint
        // becomes the text "null" through String.valueOf.
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        // Null when no field matches, so a caller's setText then throws a NullPointerException.
        return null;
    }
}
