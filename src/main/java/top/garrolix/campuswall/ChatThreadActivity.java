/*
 * Runs one private-message thread. It reads the other user's public id from the intent, fetches
 * the messages and that user's profile, and draws each message as a bubble, styled by the sender's
 * dress when there is one. Loads and sends share one background executor and return to the UI
 * through mainHandler. A successful send clears the box, re-enables the button and reloads the
 * whole thread, which also scrolls down to the newest message.
 */
package top.garrolix.campuswall;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One conversation with the user named by the public_id extra: the messages oldest first, mine on
 * the right, a text box and 发送. Every load also marks the other user's messages read.
 */
public class ChatThreadActivity extends BaseActivity {
    /** One thread, so a reload queued after a send always sees the sent message. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once in onCreate from the public_id extra; it is -1 when the extra is missing.
     */
    private int publicId;
    private LinearLayout list;
    private ScrollView scroll;
    private TextView title;
    private TextView status;
    private EditText input;
    private TextView send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publicId = getIntent().getIntExtra("public_id", -1);
        // Zero is a valid public id (the message centre's /chat/0 links open it); only a missing
        // or negative id, or a lost session, closes the screen.
        if (publicId < 0 || !SessionStore.isLoggedIn(this)) {
            finish();
            return;
        }
        buildUi();
        // The thread is loaded here and after each successful send. Returning to the screen does
        // not reload it.
        load();
    }

    @Override
    protected void onDestroy() {
        // Drops queued loads or sends and interrupts the one that is running when the screen
        // closes.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));

        LinearLayout header = UiKit.backHeader(this, 16);
        title = text("私信", 19, ThemeManager.ink(this), true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        // The id label stays fixed; only the title changes, to the nickname, when a load returns.
        header.addView(text("ID " + publicId, 10, ThemeManager.muted(this), false));
        page.addView(header);

        status = text("正在加载消息…", 12, ThemeManager.muted(this), false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(18), dp(8), dp(18), dp(4));
        page.addView(status);

        scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(12), dp(6), dp(12), dp(14));
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(dp(12), dp(8), dp(12), dp(10));
        composer.setBackgroundColor(ThemeManager.surface(this));
        input = new EditText(this);
        input.setHint("说点什么…");
        input.setTextSize(14);
        input.setTextColor(ThemeManager.ink(this));
        input.setHintTextColor(ThemeManager.muted(this));
        // The box grows to at most four lines, after which the text scrolls inside it.
        input.setMaxLines(4);
        input.setPadding(dp(14), dp(9), dp(14), dp(9));
        input.setBackground(UiKit.bordered(this, ThemeManager.soft(this), 18, ThemeManager.line(this)));
        composer.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        send = text("发送", 14, ThemeManager.surface(this), true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(rounded(ThemeManager.brand(this), 18));
        send.setOnClickListener(view -> send());
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(68), dp(40));
        sendParams.setMargins(dp(8), 0, 0, 0);
        composer.addView(send, sendParams);
        page.addView(composer);

        setContentView(page);
        SystemBarInsets.apply(page);
    }

    /** Fetches the thread, then marks it read; the read request's failure is ignored. */
    private void load() {
        executor.execute(() -> {
            try {
                String token = SessionStore.token(this);
                // getJSONObject throws when the reply has no data object. A malformed reply
                // therefore shows as a load failure and the read request is not sent.
                JSONObject data = new JSONObject(ApiClient.get("/api/v1/chat/" + publicId + "/messages", token)).getJSONObject("data");
                try {
                    // Runs after the fetch succeeds and before render is posted, so the read mark
                    // is only attempted for a thread that actually loaded.
                    ApiClient.postForm("/api/v1/chat/" + publicId + "/read", new HashMap<>(), token);
                } catch (Exception ignored) {
                }
                mainHandler.post(() -> render(data));
            } catch (Exception error) {
                mainHandler.post(() -> status.setText("消息加载失败：" + error.getMessage()));
            }
        });
    }

    private void render(JSONObject data) {
        JSONObject user = data.optJSONObject("user");
        // Without a user object the title keeps its previous text, which is 私信 on the first load.
        if (user != null) title.setText(user.optString("nickname", "私信"));
        JSONArray messages = data.optJSONArray("messages");
        list.removeAllViews();
        int count = messages == null ? 0 : messages.length();
        status.setText(count == 0 ? "还没有消息，打个招呼吧" : "");
        // The status line is hidden while messages exist, so it takes no space above the list.
        status.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < count; i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) list.addView(messageRow(message));
        }
        // Posted to the ScrollView so that the scroll runs after the new rows are laid out.
        // Scrolling at once would measure the old content.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View messageRow(JSONObject message) {
        boolean mine = message.optBoolean("mine", false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        // END or START on the vertical row pushes both the bubble and the time under it to my side
        // or theirs.
        row.setGravity(mine ? Gravity.END : Gravity.START);
        row.setPadding(0, dp(5), 0, dp(5));

        LinearLayout bubble = new LinearLayout(this);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(13), dp(9), dp(13), dp(9));
        // An empty normalized style means the sender wears no dress, so the bubble keeps the plain
        // colours: brand green for mine, the surface colour for theirs.
        String dress = AdminDress.normalizeStyle(message.optString("sender_dress_style", ""), false);
        int ink;
        if (!dress.isEmpty()) {
            AdminDress.styleChatBubble(bubble, mine, dress);
            ink = AdminDress.inkColor(dress);
        } else {
            bubble.setBackground(mine ? rounded(ThemeManager.brand(this), 17)
                    : UiKit.bordered(this, ThemeManager.surface(this), 17, ThemeManager.line(this)));
            ink = mine ? ThemeManager.surface(this) : ThemeManager.ink(this);
        }
        TextView content;
        if ("voice".equals(message.optString("type", "text"))) {
            // Durations below one show as one, so a duration of 0 or a missing one gives 语音 1″.
            content = text("▶  语音 " + Math.max(1, message.optInt("duration", 1)) + "″", 14, ink, true);
            // VoicePlayer hands the address to MediaPlayer as it is, so a server path is made
            // absolute here; the session token goes along as the bearer.
            String url = ApiClient.resolve(message.optString("voice_url", ""));
            // The address is fixed when the row is built, while the token is read again at tap
            // time.
            bubble.setOnClickListener(view -> VoicePlayer.play(this, url, SessionStore.token(this)));
        } else {
            content = text(message.optString("content", ""), 14, ink, false);
            // Adds 2 dp between lines of a multi-line text message.
            content.setLineSpacing(dp(2), 1f);
        }
        bubble.addView(content);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The far side keeps a 56 dp gap so long messages don't span the whole row.
        bubbleParams.setMargins(mine ? dp(56) : 0, 0, mine ? 0 : dp(56), 0);
        row.addView(bubble, bubbleParams);
        // The send time sits under the bubble, aligned with it by the row's gravity.
        TextView time = text(TimeUtils.format(message.optString("created_at", "")), 9, ThemeManager.muted(this), false);
        time.setPadding(dp(4), dp(3), dp(4), 0);
        row.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** An empty text is refused here, before any request. */
    private void send() {
        // Trimmed before the empty check and before sending, so surrounding spaces and blank lines
        // never reach the server.
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until the request ends, so repeated taps can't queue duplicate sends. Both
        // outcomes re-enable it.
        send.setEnabled(false);
        executor.execute(() -> {
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("content", value);
                ApiClient.postForm("/api/v1/chat/" + publicId + "/messages", fields, SessionStore.token(this));
                mainHandler.post(() -> {
                    // The box is cleared only on success; a failed send keeps the text so it can
                    // be sent again.
                    input.setText("");
                    send.setEnabled(true);
                    load();
                });
            } catch (Exception error) {
                mainHandler.post(() -> {
                    send.setEnabled(true);
                    Toast.makeText(this, "发送失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        // Delegates to UiKit with this activity as context, as do the two helpers below.
        return UiKit.text(this, value, sp, color, bold);
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        return UiKit.rounded(this, color, radiusDp);
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
