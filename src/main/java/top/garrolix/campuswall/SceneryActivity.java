/*
 * Shows the scenery photos as a scrolling column of cards and lets each card open its detail page.
 * onCreate builds a header, a status line and a scroll area, then calls load(), which sends the
 * request on a background thread. The parsed reply is posted back to the main thread, where cards
 * are added to list. The status line shows the loading text first, then either the empty message,
 * nothing, or the error text.
 */
package top.garrolix.campuswall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The scenery gallery; each photo opens its detail page. */
public class SceneryActivity extends BaseActivity {
    /**
     * One worker thread runs the request in submission order; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results are posted through this handler because status and list may only be changed on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled only by the runnable that load() posts; it starts empty.
     */
    private LinearLayout list;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));
        LinearLayout header = UiKit.backHeader(this, 14);
        header.addView(text("校园风景", 20, ThemeManager.ink(this), true), new LinearLayout.LayoutParams(0, dp(48), 1));
        page.addView(header);
        status = text("正在加载风景…", 12, ThemeManager.muted(this), false);
        status.setPadding(dp(18), dp(6), dp(18), dp(4));
        page.addView(status);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(13), dp(4), dp(13), dp(20));
        scroll.addView(list);
        // A height of 0 with weight 1 makes the scroll area take all the height left below the
        // header and the status line.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        SystemBarInsets.apply(page);
        // Runs last, so status and list already exist when the posted result touches them.
        load();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void load() {
        executor.execute(() -> {
            try {
                // The reply must be a JSON object holding an array under "data"; bad JSON or a
                // missing key throws JSONException, which the catch below reports.
                JSONArray photos = new JSONObject(ApiClient.get("/api/v1/scenery")).getJSONArray("data");
                mainHandler.post(() -> {
                    // An empty array keeps a message in the status line; otherwise the line is
                    // cleared and the cards alone show.
                    status.setText(photos.length() == 0 ? "还没有风景照片" : "");
                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject photo = photos.optJSONObject(i);
                        // optJSONObject gives null for entries that are not objects, so those
                        // entries are skipped instead of failing the whole list.
                        if (photo != null) list.addView(photoCard(photo));
                    }
                });
            } catch (Exception error) {
                // getMessage() can be null, and string concatenation then shows the word "null"
                // after the prefix.
                mainHandler.post(() -> status.setText("风景加载失败：" + error.getMessage()));
            }
        });
    }

    /**
     * Builds one tappable card: a 190dp cropped image, the title (default 校园风景) and the place,
     * with an 11dp gap below each card.
     */
    private View photoCard(JSONObject photo) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(10), dp(10), dp(10), dp(12));
        card.setBackground(UiKit.rounded(this, ThemeManager.surface(this), 18));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(ThemeManager.soft(this));
        card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
        // A missing "image" key passes an empty string; the two numbers are the size handed to
        // ImageLoader.
        ImageLoader.load(photo.optString("image", ""), image, 1100, 700);
        TextView title = text(photo.optString("title", "校园风景"), 15, ThemeManager.ink(this), true);
        title.setPadding(dp(4), dp(9), dp(4), dp(2));
        card.addView(title);
        TextView place = text(photo.optString("place", ""), 11, ThemeManager.muted(this), false);
        place.setPadding(dp(4), 0, dp(4), 0);
        card.addView(place);
        // optInt gives 0 when "id" is missing or not numeric, so such a card opens the detail page
        // with id 0.
        int photoId = photo.optInt("id");
        card.setOnClickListener(view -> AppNavigator.openSceneryDetail(this, photoId));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(11));
        card.setLayoutParams(params);
        return card;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        return UiKit.text(this, value, sp, color, bold);
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
