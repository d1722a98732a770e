package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import top.garrolix.campuswall.stub.State;

/** Following the app's screens: the next screen, fields, dialogs, cards, picked files. */
public abstract class ScreenTest extends StandInTest {
    /** A post published in an earlier test must not reload this test's feed. */
    @Before
    public void forgetPublishedPost() {
        AppEvents.consumePostCreated();
    }

    /** The launcher screen once its first posts are drawn. */
    protected static MainActivity feed() {
        MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the feed", () -> shows(feed, " 赞"));
        return feed;
    }

    /** The intent the screen started last; it must open the target. */
    protected static Intent started(Activity from, Class<?> target) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the screen that the activity started last. */
    protected static <T extends Activity> T follow(Activity from, Class<T> target) {
        return Robolectric.buildActivity(target, started(from, target)).setup().get();
    }

    /** Whether a worker runs the screen method's task; with atServer, one that waits on the server. */
    protected static boolean working(Class<?> screen, String method, boolean atServer) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean task = false, asking = false;
            for (StackTraceElement frame : stack) {
                task |= frame.getClassName().equals(screen.getName()) && frame.getMethodName().startsWith("lambda$" + method + "$");
                asking |= frame.getClassName().equals(ApiClient.class.getName());
            }
            if (task && (asking || !atServer)) return true;
        }
        return false;
    }

    /** Clicks the first view whose text is exactly the label. */
    protected static void tap(View root, String label) {
        for (TextView view : texts(root, label)) {
            if (view.getText().toString().equals(label)) {
                click(view, label);
                return;
            }
        }
        throw new AssertionError("no view reads " + label);
    }

    protected static EditText input(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = input(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The newest showing dialog that has the text, or null. */
    protected static Dialog dialogWith(String part) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !texts(shown.get(i).getWindow().getDecorView(), part).isEmpty()) return shown.get(i);
        }
        return null;
    }

    /** Waits for a dialog with the text; its content. */
    protected static View dialog(String part) {
        waitUntil("a dialog with " + part, () -> dialogWith(part) != null);
        return dialogWith(part).getWindow().getDecorView();
    }

    /** Fills the login sheet and presses its submit button (the last one reading 登录). */
    protected static void logIn(View sheet, String username, String password) {
        input(sheet, "用户名（4-20 位字母、数字或下划线）").setText(username);
        input(sheet, "密码（至少 8 位）").setText(password);
        List<TextView> buttons = texts(sheet, "登录");
        buttons.get(buttons.size() - 1).performClick();
    }

    /** The first view of the type under the root, or null. */
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view that holds the last text showing the part: a feed card (after the ranking), a comment. */
    protected static View cardOf(View root, String part) {
        List<TextView> found = texts(root, part);
        return (View) found.get(found.size() - 1).getParent();
    }

    /** A small PNG written to the app's cache dir, as a file picker hands it over. */
    protected static Uri pngFile(String name) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(State.png(0x4C9A6A, 32, 24));
        }
        return Uri.fromFile(file);
    }

    /** A picker's result with the files. */
    protected static Intent picked(Uri... files) {
        ClipData clip = ClipData.newRawUri("media", files[0]);
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }
}
