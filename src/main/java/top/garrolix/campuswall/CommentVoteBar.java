/*
 * Shows a comment's upvote and downvote counts as two pill buttons and lets the user cast a vote
 * with either one. The counts and the user's own vote live in the shared `comment` JSON object:
 * `render()` reads them, and `send()` overwrites them with the server's reply. A click disables
 * both buttons and posts the vote on a background pool. It then hops back to the main thread
 * through `MAIN` to write the reply into the JSON, re-render and re-enable the buttons.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CommentVoteBar extends LinearLayout {
    /**
     * Static, so every bar shares these two threads and no instance creates a pool of its own.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Callbacks from the pool are posted here because the buttons and the JSON may only be touched
     * on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int GREEN = Color.rgb(31, 122, 90);
    private static final int RED = Color.rgb(190, 76, 76);
    private static final int MUTED = Color.rgb(112, 132, 122);

    private final Activity activity;
    private final JSONObject comment;
    private final String targetType;
    private final String dressStyle;
    private final TextView upButton;
    private final TextView downButton;

    /**
     * An empty style selects the plain palette in `style()`: `MUTED` text on a light grey pill.
     */
    public CommentVoteBar(Activity activity, JSONObject comment, String targetType) {
        this(activity, comment, targetType, "");
    }

    /**
     * True maps to the style "admin" and false to the empty, undressed style.
     */
    public CommentVoteBar(Activity activity, JSONObject comment, String targetType, boolean dressedAsAdmin) {
        this(activity, comment, targetType, dressedAsAdmin ? "admin" : "");
    }

    public CommentVoteBar(Activity activity, JSONObject comment, String targetType, String dressStyle) {
        super(activity);
        this.activity = activity;
        this.comment = comment;
        this.targetType = targetType;
        // `style()` uses the default palette only when this normalized value is empty; any other
        // value takes its colours from `AdminDress`.
        this.dressStyle = AdminDress.normalizeStyle(dressStyle, false);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, dp(7), 0, 0);

        upButton = button();
        downButton = button();
        // The up button sends +1 and the down button sends -1; the server reply decides what the
        // counts become.
        upButton.setOnClickListener(v -> send(1));
        downButton.setOnClickListener(v -> send(-1));

        LayoutParams upParams = new LayoutParams(dp(76), dp(32));
        addView(upButton, upParams);
        LayoutParams downParams = new LayoutParams(dp(76), dp(32));
        downParams.setMargins(dp(7), 0, 0, 0);
        addView(downButton, downParams);
        // The first render runs only after both buttons exist, so the counts already in the JSON
        // show at once.
        render();
    }

    private void send(int value) {
        int targetId = comment.optInt("id");
        // `optInt` yields 0 when "id" is missing, so a comment without a positive id never
        // produces a request.
        if (targetId <= 0) {
            return;
        }
        // Both buttons stay disabled until a reply or failure arrives, so one bar never has two
        // votes in flight.
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        EXECUTOR.execute(() -> {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("value", String.valueOf(value));
                // For targetType T and id 42 the request goes to /api/v1/comments/T/42/vote with
                // form field value=1 or -1.
                JSONObject root = new JSONObject(ApiClient.postForm(
                    "/api/v1/comments/" + targetType + "/" + targetId + "/vote",
                    params,
                    SessionStore.token(activity)
                ));
                // A reply without a "data" object throws here and takes the failure path below.
                JSONObject data = root.getJSONObject("data");
                MAIN.post(() -> {
                    try {
                        // The server's counts replace the local ones; nothing changes on screen
                        // until the reply arrives. Errors from `put` are swallowed so the buttons
                        // are still re-enabled.
                        comment.put("upvotes", data.optInt("upvotes"));
                        comment.put("downvotes", data.optInt("downvotes"));
                        comment.put("my_vote", data.optInt("my_vote"));
                    } catch (Exception ignored) {
                    }
                    render();
                    upButton.setEnabled(true);
                    downButton.setEnabled(true);
                });
            } catch (Exception error) {
                // On failure the JSON is left as it was, the buttons come back, and a toast shows
                // the exception message.
                MAIN.post(() -> {
                    upButton.setEnabled(true);
                    downButton.setEnabled(true);
                    Toast.makeText(activity, "投票失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Missing fields read as 0. A `my_vote` of 1 highlights the up button in green, -1 highlights
     * the down button in red, and 0 highlights neither.
     */
    private void render() {
        int up = comment.optInt("upvotes");
        int down = comment.optInt("downvotes");
        int mine = comment.optInt("my_vote");
        upButton.setText("支持 " + up);
        downButton.setText("反对 " + down);
        style(upButton, mine == 1, GREEN);
        style(downButton, mine == -1, RED);
    }

    private TextView button() {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(10);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void style(TextView view, boolean active, int activeColor) {
        // Inactive text uses the dress style's soft ink when a style is set, otherwise `MUTED`.
        view.setTextColor(active
            ? activeColor
            : (!dressStyle.isEmpty() ? AdminDress.softInkColor(dressStyle) : MUTED));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(18));
        bg.setColor(active
            ? Color.argb(42, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor))
            : (!dressStyle.isEmpty() ? Color.argb(150, 255, 255, 255) : Color.rgb(243, 246, 241)));
        view.setBackground(bg);
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.0, the 76 dp button width becomes 152 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
