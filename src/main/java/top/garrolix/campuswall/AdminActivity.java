/*
 * Runs the manager-only admin centre. A chip bar switches between six item kinds, and each kind is
 * shown as cards built from the server's JSON list. Loads and actions run on one background
 * executor and hand their results back through mainHandler. The mode field is the shared state:
 * each request captures it, so a reply that arrives after the user has switched chips is dropped.
 * A tapped action button posts its request, shows the server's message as a toast, and then
 * reloads the list if that mode is still showing.
 */
package top.garrolix.campuswall;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin centre for managers. Each mode lists its items from /api/v1/admin/{mode}; every item
 * carries the actions the server offers for it, and a tapped action is posted to
 * /api/v1/admin/{mode}/{id}/{action}, after which the list reloads.
 */
public class AdminActivity extends BaseActivity {
    /**
     * modes and modeLabels are paired by index. An initial_mode extra outside modes falls back to
     * the first, requests.
     */
    private final String[] modes = {"requests", "reports", "teachers", "users", "scenery", "news"};
    /**
     * The labels are the chip texts in the same order as modes, so modeLabels[i] names modes[i].
     * Adding a mode means adding to both arrays at the same index.
     */
    private final String[] modeLabels = {"申诉", "反馈", "教师审核", "用户", "风景", "讯息"};
    /**
     * One thread runs loads and actions in order, so the reload queued after an action sees its
     * result.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout modeBar, list;
    private TextView status;
    /**
     * The mode being shown. Only chip taps and onCreate write it, on the main thread. load, act
     * and their posted callbacks read it to tell whether a reply is still current.
     */
    private String mode = "requests";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager check comes first, so a non-manager never builds the screen or sends a
        // request.
        if (!SessionStore.isManager(this)) {
            Toast.makeText(this, "仅管理员可以进入管理中心", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Set before the first load so that every admin request carries the X-Guest-Id header
        // whenever the stored id is non-empty.
        ApiClient.setGuestId(SessionStore.guestId(this));
        String initial = getIntent().getStringExtra("initial_mode");
        // A missing extra is null, which contains reports as absent, so mode keeps its default.
        if (Arrays.asList(modes).contains(initial)) mode = initial;
        buildUi();
        load();
    }

    @Override
    protected void onDestroy() {
        // Drops queued loads and actions and interrupts the one that is running when the screen
        // closes.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));

        LinearLayout header = UiKit.backHeader(this, 16);
        header.addView(text("管理中心", 21, ThemeManager.ink(this), true), new LinearLayout.LayoutParams(0, dp(48), 1));
        page.addView(header);

        HorizontalScrollView modeScroll = new HorizontalScrollView(this);
        modeScroll.setHorizontalScrollBarEnabled(false);
        modeBar = new LinearLayout(this);
        modeBar.setPadding(dp(14), dp(8), dp(14), dp(7));
        // Chips are added in modes order, so refreshModes can walk modeBar's children and match
        // each chip by its tag.
        for (int i = 0; i < modes.length; i++) addMode(modeLabels[i], modes[i]);
        modeScroll.addView(modeBar);
        page.addView(modeScroll);

        status = text("正在加载…", 12, ThemeManager.muted(this), false);
        status.setPadding(dp(18), dp(4), dp(18), dp(4));
        page.addView(status);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(13), dp(4), dp(13), dp(20));
        scroll.addView(list);
        // Zero height with weight 1 lets the list take all the height left under the header, the
        // chips and the status line.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        SystemBarInsets.apply(page);
        // Runs once after the chips exist, so the starting mode (the default or the one from the
        // extra) is highlighted before the first load.
        refreshModes();
    }

    /** The tag holds the mode key that refreshModes compares to highlight the current chip. */
    private void addMode(String label, String key) {
        TextView chip = text(label, 12, ThemeManager.muted(this), true);
        chip.setGravity(Gravity.CENTER);
        chip.setTag(key);
        // mode is set before load so that load captures the new key. Tapping the chip already
        // shown simply reloads it.
        chip.setOnClickListener(view -> {
            mode = key;
            refreshModes();
            load();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(70), dp(36));
        params.setMargins(0, 0, dp(7), 0);
        modeBar.addView(chip, params);
    }

    private void refreshModes() {
        for (int i = 0; i < modeBar.getChildCount(); i++) {
            // The cast assumes that every child of modeBar is a chip made by addMode.
            TextView chip = (TextView) modeBar.getChildAt(i);
            boolean active = mode.equals(chip.getTag());
            chip.setTextColor(active ? ThemeManager.surface(this) : ThemeManager.muted(this));
            chip.setBackground(rounded(active ? ThemeManager.brand(this) : ThemeManager.surface(this), 12));
        }
    }

    private void load() {
        // Captured on the main thread, so the background request and the stale check both use the
        // mode that was current at call time.
        String loading = mode;
        status.setText("正在加载…");
        // The old cards are removed at once, so a slow reply leaves an empty list under the
        // loading text rather than the previous mode's items.
        list.removeAllViews();
        executor.execute(() -> {
            try {
                // getJSONArray throws when the reply has no data array. That lands in the catch
                // and shows as a load failure with the exception's message.
                JSONArray data = new JSONObject(ApiClient.get("/api/v1/admin/" + loading, SessionStore.token(this))).getJSONArray("data");
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) items.add(data.getJSONObject(i));
                // A reply for a mode the user has already left is dropped.
                mainHandler.post(() -> {
                    if (loading.equals(mode)) render(items);
                });
            } catch (Exception error) {
                mainHandler.post(() -> {
                    if (loading.equals(mode)) status.setText("加载失败：" + error.getMessage());
                });
            }
        });
    }

    private void render(List<JSONObject> items) {
        list.removeAllViews();
        // An empty list shows a placeholder; otherwise the status line is cleared.
        status.setText(items.isEmpty() ? "这里暂时没有内容" : "");
        for (JSONObject item : items) list.addView(itemCard(item));
    }

    private View itemCard(JSONObject item) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(15), dp(13), dp(15), dp(13));
        card.setBackground(rounded(ThemeManager.surface(this), 17));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(params);

        // The title line is added even when the item has no title, as empty text. Meta and body
        // lines appear only when they are non-blank after trimming.
        card.addView(text(item.optString("title", ""), 15, ThemeManager.ink(this), true));
        String meta = item.optString("meta", "").trim();
        if (!meta.isEmpty()) card.addView(text(meta, 10, ThemeManager.muted(this), false));
        String body = item.optString("body", "").trim();
        if (!body.isEmpty()) {
            TextView content = text(body, 13, ThemeManager.body(this), false);
            content.setLineSpacing(dp(3), 1);
            content.setPadding(0, dp(6), 0, 0);
            card.addView(content);
        }

        JSONArray actions = item.optJSONArray("actions");
        if (actions != null && actions.length() > 0) {
            LinearLayout row = new LinearLayout(this);
            row.setPadding(0, dp(10), 0, 0);
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so one malformed action does not
                // hide the others.
                if (action == null) continue;
                // The label falls back to the action key, so an action without a label still gets
                // a readable button.
                TextView button = text(action.optString("label", action.optString("action")), 12, ThemeManager.brand(this), true);
                button.setGravity(Gravity.CENTER);
                button.setPadding(dp(14), 0, dp(14), 0);
                button.setBackground(rounded(ThemeManager.brandSoft(this), 12));
                // A missing id becomes 0 through optInt. The action key is used verbatim as the
                // last path segment.
                button.setOnClickListener(view -> act(item.optInt("id"), action.optString("action")));
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
                buttonParams.setMargins(0, 0, dp(8), 0);
                row.addView(button, buttonParams);
            }
            card.addView(row);
        }
        return card;
    }

    private void act(int id, String action) {
        // Captured as in load: the request goes to the mode shown when the button was tapped, even
        // if the user switches chips before it runs.
        String acting = mode;
        status.setText("正在提交…");
        executor.execute(() -> {
            try {
                // The form has no fields; the mode, id and action in the path say what to do.
                JSONObject reply = new JSONObject(ApiClient.postForm("/api/v1/admin/" + acting + "/" + id + "/" + action, new HashMap<>(), SessionStore.token(this)));
                mainHandler.post(() -> Toast.makeText(this, reply.optString("message", "已处理"), Toast.LENGTH_SHORT).show());
            } catch (Exception error) {
                mainHandler.post(() -> Toast.makeText(this, "操作失败：" + error.getMessage(), Toast.LENGTH_SHORT).show());
            }
            // Posted after success and failure alike, so the list reflects the server's current
            // state either way. It is skipped when the user has left this mode, because that
            // mode's own load already ran and replaced the status text.
            mainHandler.post(() -> {
                if (acting.equals(mode)) load();
            });
        });
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        // With a single argument, setTextSize takes scaled sp units.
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

    private int dp(int value) {
        // Converts dp to pixels with the screen density and rounds. For example, 13 dp at density
        // 2.75 is 35.75, which gives 36 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
