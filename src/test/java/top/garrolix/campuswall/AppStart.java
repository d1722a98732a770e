package top.garrolix.campuswall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: the stand-in server, then the app through its launcher intent until the
 * feed has loaded; the screen is written to target/start-screen.png and its text printed.
 * Surefire leaves it out of the test run; `-Dtest=AppStart` runs it.
 */
public class AppStart extends StandInTest {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        waitUntil("the feed", () -> !texts(activity.getWindow().getDecorView(), "♡").isEmpty()
            || !texts(activity.getWindow().getDecorView(), "♥").isEmpty());
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Stand-in server: " + server.baseUrl());
        System.out.println("Screen written to " + file.getAbsolutePath());
        for (TextView view : texts(root, "")) {
            if (view.isShown() && view.getText().length() > 0) System.out.println(view.getText());
        }
    }
}
