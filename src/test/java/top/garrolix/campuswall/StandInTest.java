/*
 * Base class for the Robolectric tests: before each test it starts a StubServer and points
 * ApiClient at it through the campuswall.api system property, and afterwards it clears the
 * property and stops the server. Subclasses log in through the real ApiClient, run the main looper
 * until a condition holds, and find or press views by the text they contain.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import top.garrolix.campuswall.stub.StubServer;

/** Each test runs against its own stand-in server on loopback, which ApiClient is pointed at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StandInTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("campuswall.api", server.baseUrl());
    }

    @After
    public void stopServer() {
        // Cleared so that no later code sees the address of a server that is stopped on the next
        // line.
        System.clearProperty("campuswall.api");
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Each round advances the main looper by 50 ms, running posted and due delayed tasks, then
        // checks; the 15 ms real sleep lets background threads doing network calls make progress.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // One last check after the deadline, so a change at the final moment still passes;
        // otherwise the message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Logs in through the API as the app does and keeps the session. */
    protected static JSONObject login(String username, String password) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("username", username);
        fields.put("password", password);
        // The login reply nests the session under "data", which holds the token and the user
        // object.
        JSONObject data = new JSONObject(ApiClient.postForm("/api/v1/auth/login", fields)).getJSONObject("data");
        JSONObject user = data.getJSONObject("user");
        // Missing user fields get defaults, such as section "middle", and the public id becomes -1
        // when absent.
        SessionStore.save(context(), data.getString("token"), user.optInt("id"), user.optString("nickname"),
            user.optString("section", "middle"), user.optString("avatar", ""), user.optInt("admin_level"),
            user.optString("bio", ""), user.optString("role_name", ""));
        SessionStore.setPublicId(context(), user.optInt("public_id", -1));
        return user;
    }

    /** Every TextView under the root whose text contains the part. */
    protected static List<TextView> texts(View root, String part) {
        List<TextView> found = new ArrayList<>();
        collect(root, part, found);
        return found;
    }

    private static void collect(View view, String part, List<TextView> found) {
        // The walk is depth-first in child order, so index 0 of the result is the first match in
        // tree order; buttons, EditTexts and CheckBoxes count because they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), part, found);
        }
    }

    protected static boolean shows(Activity activity, String part) {
        return !texts(activity.getWindow().getDecorView(), part).isEmpty();
    }

    /** Clicks the first view showing the text (or its nearest clickable parent). */
    protected static void click(View root, String part) {
        List<TextView> found = texts(root, part);
        assertTrue("no view shows " + part, !found.isEmpty());
        View view = found.get(0);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    protected static void click(Activity activity, String part) {
        click(activity.getWindow().getDecorView(), part);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
