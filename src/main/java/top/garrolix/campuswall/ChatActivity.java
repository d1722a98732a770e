/*
 * Shows the logged-in user's conversation list, a header badge with the total unread count, and
 * the app's bottom bar. onCreate only builds the views. onResume fetches
 * /api/v1/chat/conversations on a single background executor and posts the rows to render, which
 * rebuilds every card. Each card shows the avatar, name, optional role badge, last time, a
 * last-message preview and its own unread count. Tapping a card opens the thread for that user's
 * public id.
 */
package top.garrolix.campuswall;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The 聊天 tab: the logged-in user's conversations, newest first, each opening its thread. */
public class ChatActivity extends BaseActivity {
    /**
     * A single worker thread, so repeated onResume loads run one at a time in the order they were
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private TextView status;
    /**
     * The header badge for the total unread count. It shows 正在同步 until the first successful reply.
     */
    private TextView unreadText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab is reached through the login check; a lost session closes the screen.
        if (!SessionStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录后查看私信", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return, so a thread just read shows its unread count cleared.
        if (list != null) load();
    }

    @Override
    protected void onDestroy() {
        // Drops pending loads and interrupts a running one when the screen closes.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));

        LinearLayout header = UiKit.backHeader(this, 16);
        header.addView(text("私信", 21, ThemeManager.ink(this), true), new LinearLayout.LayoutParams(0, dp(48), 1));
        unreadText = text("正在同步", 10, ThemeManager.brand(this), true);
        unreadText.setGravity(Gravity.CENTER);
        unreadText.setPadding(dp(9), 0, dp(9), 0);
        unreadText.setBackground(rounded(ThemeManager.brandSoft(this), 12));
        // Wraps its text and sits at the header's right end; the title before it takes the
        // remaining width.
        header.addView(unreadText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));
        page.addView(header);

        status = text("正在加载会话…", 12, ThemeManager.muted(this), false);
        status.setPadding(dp(18), dp(10), dp(18), dp(4));
        page.addView(status);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(13), dp(4), dp(13), dp(20));
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View bottomBar = AppBottomBar.create(this, AppNavigator.TAB_CHAT);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(63));
        barParams.setMargins(dp(10), dp(6), dp(10), dp(8));
        page.addView(bottomBar, barParams);
        setContentView(page);
        SystemBarInsets.apply(page);
    }

    private void load() {
        executor.execute(() -> {
            try {
                JSONObject root = new JSONObject(ApiClient.get("/api/v1/chat/conversations", SessionStore.token(this)));
                JSONArray data = root.optJSONArray("data");
                List<JSONObject> rows = new ArrayList<>();
                // A reply without a data array is treated as having no conversations rather than
                // as an error.
                if (data != null) {
                    // getJSONObject throws on a non-object entry, which sends the whole load into
                    // the catch.
                    for (int i = 0; i < data.length(); i++) rows.add(data.getJSONObject(i));
                }
                // The total is read from the top level of the reply, next to data, not summed from
                // each row's unread_count.
                int unread = root.optInt("unread", 0);
                mainHandler.post(() -> render(rows, unread));
            } catch (Exception error) {
                // On failure only the status line changes; the cards and badge from the previous
                // load stay on screen.
                mainHandler.post(() -> status.setText("会话加载失败：" + error.getMessage()));
            }
        });
    }

    private void render(List<JSONObject> rows, int unread) {
        // Every card is rebuilt from scratch on each load, so rows the server no longer returns
        // disappear.
        list.removeAllViews();
        status.setText(rows.isEmpty() ? "还没有私信，去同学主页点「私信」开始聊天吧" : "");
        // For example, 3 gives 3 条未读, while 0 or a negative value gives 全部已读.
        unreadText.setText(unread > 0 ? unread + " 条未读" : "全部已读");
        for (JSONObject row : rows) list.addView(conversationRow(row));
    }

    private View conversationRow(JSONObject row) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 18, ThemeManager.line(this)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(params);

        String name = row.optString("nickname", "同学");
        card.addView(avatarView(name, row.optString("avatar", ""), 44), new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(11), 0, dp(8), 0);
        LinearLayout nameLine = new LinearLayout(this);
        nameLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameText = text(name, 14, ThemeManager.ink(this), true);
        nameText.setSingleLine(true);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 lets the name take the space left by the badge and time and ellipsize, instead
        // of pushing them off the row.
        nameLine.addView(nameText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = RoleBadge.create(this, row.optInt("admin_level"), row.optString("role_name", ""));
        // When RoleBadge.create returns null, the name line has no badge.
        if (badge != null) {
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(19));
            badgeParams.setMargins(dp(5), 0, dp(5), 0);
            nameLine.addView(badge, badgeParams);
        }
        nameLine.addView(text(TimeUtils.format(row.optString("last_at", "")), 10, ThemeManager.muted(this), false));
        copy.addView(nameLine);
        // A voice message has no text, so the list names it instead.
        String last = "voice".equals(row.optString("last_type", "text")) ? "[语音]" : row.optString("last_message", "");
        // Newlines become spaces so that a multi-line message still previews on its single line.
        TextView lastText = text(last.replace('\n', ' '), 12, ThemeManager.muted(this), false);
        lastText.setSingleLine(true);
        lastText.setEllipsize(TextUtils.TruncateAt.END);
        lastText.setPadding(0, dp(4), 0, 0);
        copy.addView(lastText);
        card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        int unread = row.optInt("unread_count", 0);
        if (unread > 0) {
            // Counts above 99 are capped in the label, so 150 shows as 99+. The minimum width
            // keeps a one-digit count round.
            TextView count = text(unread > 99 ? "99+" : String.valueOf(unread), 10, Color.WHITE, true);
            count.setGravity(Gravity.CENTER);
            count.setPadding(dp(6), 0, dp(6), 0);
            count.setMinWidth(dp(22));
            count.setBackground(rounded(ThemeManager.danger(this), 11));
            card.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(22)));
        }
        // A row without public_id gives -1, which is still passed on to openChatThread when
        // tapped.
        int publicId = row.optInt("public_id", -1);
        card.setOnClickListener(view -> AppNavigator.openChatThread(this, publicId));
        return card;
    }

    /** An image avatar when the user has one, otherwise the first letter of the nickname. */
    private View avatarView(String name, String url, int sizeDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // The literal string null is treated like an empty url, so the avatar falls back to the
        // initial.
        if (url != null && !url.isEmpty() && !"null".equals(url)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setColor(ThemeManager.brandSoft(this));
            image.setBackground(bg);
            // Clipping to the outline crops the image to the oval background.
            image.setClipToOutline(true);
            // Requests twice the view's pixel size. For example, 44 dp at density 3 is 132 px, so
            // the image is loaded at 264 by 264.
            ImageLoader.load(url, image, dp(sizeDp) * 2, dp(sizeDp) * 2);
            return image;
        }
        // A blank nickname shows 同; otherwise the avatar shows the first character of the trimmed
        // name.
        TextView initial = text(name.trim().isEmpty() ? "同" : name.trim().substring(0, 1), 16, Color.WHITE, true);
        initial.setGravity(Gravity.CENTER);
        bg.setColor(ThemeManager.brand(this));
        initial.setBackground(bg);
        return initial;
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
