/*
 * Shows the logged-in user's notifications and any admin to-do alerts as cards in a scroll list.
 * load fetches on a background thread and hands parsed lists to render on the main thread, which
 * rebuilds every card. The list reloads whenever NotificationService broadcasts a change. Tapping
 * a card passes its link to openLink, which routes by the first path segment to an app screen or
 * falls back to a dialog with the message text; notification cards also send a mark-read request
 * first.
 */
package top.garrolix.campuswall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity {
    private static final int INK = Color.rgb(23, 53, 43);
    private static final int MUTED = Color.rgb(112, 132, 122);
    private static final int BRAND = Color.rgb(31, 122, 90);

    /**
     * Two worker threads handle the list fetch and the mark-read posts; onDestroy shuts them down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private TextView status;
    private TextView unreadText;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before buildUi means the view fields stay null and no receiver is registered;
        // onDestroy tolerates this through its null check.
        if (!SessionStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录后查看消息", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The guest id is handed to ApiClient before the first request is sent.
        ApiClient.setGuestId(SessionStore.guestId(this));
        buildUi();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service broadcasts after every successful poll, so an open screen refetches
                // about every 30 seconds.
                load();
            }
        };
        // Not exported, so only broadcasts from inside the app arrive; the service limits its
        // broadcast to this package.
        ContextCompat.registerReceiver(
                this,
                receiver,
                new IntentFilter(NotificationService.ACTION_NOTIFICATIONS_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        load();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        // shutdownNow drops queued fetches and mark-read posts and interrupts running ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Assigns list, status and unreadText, which load and render use, so it must run before the
     * first load.
     */
    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(243, 246, 241));
        setContentView(page);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), dp(8), dp(12), dp(8));
        top.setBackgroundColor(Color.WHITE);
        page.addView(top);

        TextView back = text("‹", 34, INK, false);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(46), dp(48)));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setGravity(Gravity.CENTER_VERTICAL);
        titles.addView(text("我的消息", 20, INK, true));
        unreadText = text("正在同步", 10, MUTED, false);
        titles.addView(unreadText);
        top.addView(titles, new LinearLayout.LayoutParams(0, dp(48), 1));

        TextView readChip = text("打开即已读", 10, BRAND, true);
        readChip.setGravity(Gravity.CENTER);
        readChip.setBackground(rounded(Color.rgb(232, 244, 236), 12));
        top.addView(readChip, new LinearLayout.LayoutParams(dp(82), dp(34)));

        status = text("正在加载消息…", 12, MUTED, false);
        status.setPadding(dp(18), dp(10), dp(18), dp(4));
        page.addView(status);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(13), dp(4), dp(13), dp(20));
        scroll.addView(list);
        // Zero height with weight 1 lets the scroll area fill the space left below the header and
        // status line.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        SystemBarInsets.apply(page);
    }

    private void load() {
        // Runs on the main thread before the fetch is queued, so the text appears at once.
        status.setText("正在同步消息…");
        executor.execute(() -> {
            try {
                // The mark_read=1 parameter matches the header chip that says opening the screen
                // counts as read. The limit is 80 here, against 30 in the service poll.
                String response = ApiClient.get("/api/v1/notifications?limit=80&mark_read=1", SessionStore.token(this));
                JSONObject root = new JSONObject(response);
                JSONArray data = root.optJSONArray("data");
                List<JSONObject> rows = new ArrayList<>();
                if (data != null) {
                    // getJSONObject throws on an entry that is not an object, which fails the
                    // whole load into the error text. The admin_alerts loop below skips such
                    // entries instead.
                    for (int i = 0; i < data.length(); i++) rows.add(data.getJSONObject(i));
                }
                List<JSONObject> adminAlerts = new ArrayList<>();
                JSONArray alerts = root.optJSONArray("admin_alerts");
                if (alerts != null) {
                    for (int i = 0; i < alerts.length(); i++) {
                        JSONObject alert = alerts.optJSONObject(i);
                        if (alert != null) adminAlerts.add(alert);
                    }
                }
                int unread = root.optInt("unread", 0);
                // Lists are built on the worker thread, and views are only touched inside the
                // posted render.
                mainHandler.post(() -> render(rows, adminAlerts, unread));
            } catch (Exception error) {
                // A null exception message shows as the text "null" after the prefix.
                mainHandler.post(() -> status.setText("消息加载失败：" + error.getMessage()));
            }
        });
    }

    private void render(List<JSONObject> rows, List<JSONObject> adminAlerts, int unread) {
        list.removeAllViews();
        // The placeholder shows only when both lists are empty; otherwise the status line is
        // cleared.
        status.setText(rows.isEmpty() && adminAlerts.isEmpty() ? "暂时没有消息" : "");
        unreadText.setText(unread > 0 ? unread + " 条未读" : "全部已读");
        // Both section headings appear only when admin alerts exist; otherwise the cards follow
        // with no heading.
        if (!adminAlerts.isEmpty()) {
            TextView heading = text("管理待办", 15, INK, true);
            heading.setPadding(dp(4), dp(7), 0, dp(7));
            list.addView(heading);
            for (JSONObject alert : adminAlerts) list.addView(adminAlertCard(alert));
            TextView messageHeading = text("消息记录", 15, INK, true);
            messageHeading.setPadding(dp(4), dp(12), 0, dp(7));
            list.addView(messageHeading);
        }
        for (JSONObject row : rows) list.addView(notificationCard(row));
    }

    private View adminAlertCard(JSONObject alert) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(rounded(Color.rgb(234, 244, 237), 16));
        TextView count = text(String.valueOf(alert.optInt("count", 0)), 15, Color.WHITE, true);
        count.setGravity(Gravity.CENTER);
        count.setBackground(rounded(BRAND, 12));
        card.addView(count, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(11), 0, 0, 0);
        body.addView(text(alert.optString("title", "管理待办"), 14, INK, true));
        body.addView(text(alert.optString("body", ""), 11, MUTED, false));
        card.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Admin alerts go straight to openLink without any mark-read request.
        card.setOnClickListener(view -> openLink(
                alert.optString("link", ""),
                alert.optString("title", "管理待办"),
                alert.optString("body", "")
        ));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(9));
        card.setLayoutParams(params);
        return card;
    }

    private View notificationCard(JSONObject row) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(15), dp(13), dp(15), dp(13));
        // A row without "is_read" counts as unread and gets the tinted background and the "未读"
        // badge.
        boolean unread = !row.optBoolean("is_read", false);
        card.setBackground(rounded(unread ? Color.rgb(234, 244, 237) : Color.WHITE, 17));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(params);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView type = text(typeLabel(row.optString("type", "system")), 10, BRAND, true);
        type.setGravity(Gravity.CENTER);
        type.setBackground(rounded(Color.WHITE, 10));
        header.addView(type, new LinearLayout.LayoutParams(dp(56), dp(25)));

        TextView time = text(TimeUtils.format(row.optString("created_at", "")), 10, MUTED, false);
        time.setPadding(dp(8), 0, 0, 0);
        header.addView(time, new LinearLayout.LayoutParams(0, dp(25), 1));
        if (unread) {
            TextView dot = text("未读", 9, Color.WHITE, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(rounded(BRAND, 9));
            header.addView(dot, new LinearLayout.LayoutParams(dp(40), dp(23)));
        }
        card.addView(header);

        TextView title = text(row.optString("title", "校园墙消息"), 15, INK, true);
        title.setPadding(0, dp(8), 0, dp(4));
        card.addView(title);

        // The body is trimmed, and a blank one adds no text view at all.
        String body = row.optString("body", "").trim();
        if (!body.isEmpty()) {
            TextView content = text(body, 13, Color.rgb(66, 87, 77), false);
            content.setLineSpacing(dp(3), 1);
            card.addView(content);
        }

        TextView open = text("查看详情  ›", 11, BRAND, true);
        open.setPadding(0, dp(9), 0, 0);
        card.addView(open);
        card.setOnClickListener(view -> markAndOpen(row));
        return card;
    }

    /**
     * The POST is sent only for a positive id, and its result is ignored. Navigation happens at
     * once without waiting, and the list is not reloaded here, so the card keeps its unread look
     * until the next load.
     */
    private void markAndOpen(JSONObject row) {
        int id = row.optInt("id", 0);
        String link = row.optString("link", "");
        if (id > 0) {
            executor.execute(() -> {
                try {
                    ApiClient.postForm("/api/v1/notifications/" + id + "/read", new HashMap<>(), SessionStore.token(this));
                } catch (Exception ignored) {
                }
            });
        }
        openLink(link, row.optString("title", "校园墙消息"), row.optString("body", ""));
    }

    /**
     * Routing goes by the first path segment of the link. For example, "/post/17" has segments
     * [post, 17] and opens PostDetailActivity with 17. A null or empty link has no segments and
     * ends in the dialog.
     */
    private void openLink(String link, String title, String body) {
        Uri uri = Uri.parse(link == null ? "" : link);
        String path = uri.getPath() == null ? "" : uri.getPath();
        List<String> segments = uri.getPathSegments();
        String section = segments.isEmpty() ? "" : segments.get(0);
        // A post link without a positive numeric id shows the dialog instead of a screen.
        if ("post".equals(section)) {
            int postId = segmentInt(segments, 1);
            if (postId <= 0) {
                showInternalNotice(title, body);
                return;
            }
            Intent intent = new Intent(this, PostDetailActivity.class);
            intent.putExtra("post_id", postId);
            startActivity(intent);
        } else if ("teachers".equals(section)) {
            int teacherId = segmentInt(segments, 1);
            if (teacherId <= 0) {
                startActivity(new Intent(this, TeachersActivity.class));
            } else {
                AppNavigator.openTeacher(this, teacherId);
            }
        } else if ("news".equals(section)) {
            int newsId = segmentInt(segments, 1);
            if (newsId <= 0) {
                startActivity(new Intent(this, NewsActivity.class));
            } else {
                Intent intent = new Intent(this, NewsDetailActivity.class);
                intent.putExtra("news_id", newsId);
                startActivity(intent);
            }
        } else if ("scenery".equals(section)) {
            // A positive "photo" query value wins over the path, so "/scenery?photo=5" opens 5 and
            // "/scenery/8" opens 8. With neither, the gallery opens.
            String photoParam = uri.getQueryParameter("photo");
            int photoId = parseIntOrMinusOne(photoParam);
            if (photoId <= 0) photoId = segmentInt(segments, 1);
            if (photoId > 0) {
                Intent intent = new Intent(this, SceneryDetailActivity.class);
                intent.putExtra("photo_id", photoId);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, SceneryActivity.class));
            }
        } else if ("chat".equals(section)) {
            int targetId = segmentInt(segments, 1);
            // Here and for "u" the test is >= 0, so "/chat/0" opens thread 0 while "/chat" (-1)
            // opens the chat list. The other sections treat 0 as missing.
            if (targetId >= 0) {
                AppNavigator.openChatThread(this, targetId);
            } else {
                startActivity(new Intent(this, ChatActivity.class));
            }
        } else if ("u".equals(section)) {
            int userId = segmentInt(segments, 1);
            if (userId >= 0) {
                AppNavigator.openUserProfile(this, userId);
            } else {
                showInternalNotice(title, body);
            }
        } else if ("me".equals(section) || "login".equals(section)) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if ("feedback".equals(section)) {
            AppNavigator.openFeedback(this);
        } else if ("admin".equals(section)) {
            Intent intent = new Intent(this, AdminActivity.class);
            String tab = uri.getQueryParameter("tab");
            // The checks run in order and match substrings of the whole path. "/admin/reports" and
            // "/admin?tab=reports" both pick reports. Only requests and reports also read the tab
            // query. With no match, AdminActivity gets no initial_mode extra.
            if (path.contains("requests") || "requests".equals(tab)) {
                intent.putExtra("initial_mode", "requests");
            } else if (path.contains("reports") || "reports".equals(tab)) {
                intent.putExtra("initial_mode", "reports");
            } else if (path.contains("teachers")) {
                intent.putExtra("initial_mode", "teachers");
            } else if (path.contains("users")) {
                intent.putExtra("initial_mode", "users");
            } else if (path.contains("scenery")) {
                intent.putExtra("initial_mode", "scenery");
            } else if (path.contains("news")) {
                intent.putExtra("initial_mode", "news");
            }
            startActivity(intent);
        } else if ("download".equals(section)) {
            AppNavigator.openTab(this, "home");
        } else {
            showInternalNotice(title, body);
        }
    }

    /**
     * Returns -1 when the index is past the end or the segment is not an integer; a segment such
     * as "-3" parses to -3, which callers treat like a missing id.
     */
    private int segmentInt(List<String> segments, int index) {
        if (segments == null || segments.size() <= index) return -1;
        return parseIntOrMinusOne(segments.get(index));
    }

    private int parseIntOrMinusOne(String raw) {
        if (raw == null) return -1;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * A blank body is replaced with a fixed explanation. The theme is applied after show(), once
     * the dialog exists on screen.
     */
    private void showInternalNotice(String title, String body) {
        String content = body == null ? "" : body.trim();
        if (content.isEmpty()) content = "这条消息已经在软件内展示，没有其他可跳转的页面。";
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title == null || title.isEmpty() ? "校园墙消息" : title)
                .setMessage(content)
                .setPositiveButton("知道了", null)
                .create();
        dialog.show();
        ThemeManager.applyDialog(dialog);
    }

    /**
     * Any other or missing type, including "system", gets the system label.
     */
    private static String typeLabel(String type) {
        if ("like".equals(type)) return "点赞";
        if ("reply".equals(type)) return "回复";
        if ("review".equals(type)) return "审核";
        return "系统";
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5, which rounds to 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
