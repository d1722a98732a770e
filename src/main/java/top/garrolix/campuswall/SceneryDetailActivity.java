/*
 * Loads one scenery photo by the id passed in the intent and lays it out as a large image, title,
 * place line and description. onCreate builds the empty page, and load() fetches the photo on a
 * background thread. render() then runs on the main thread and fills the content column. A tap on
 * the image opens the full-screen viewer with the same URL.
 */
package top.garrolix.campuswall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** One scenery photo with its title, place and description; the photo opens the viewer. */
public class SceneryDetailActivity extends BaseActivity {
    /**
     * Single worker thread for the one request; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Moves the parsed photo and any error text onto the main thread, the only thread allowed to
     * change views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays empty until render() appends the photo views.
     */
    private LinearLayout content;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));
        LinearLayout header = UiKit.backHeader(this, 14);
        header.addView(text("风景详情", 20, ThemeManager.ink(this), true), new LinearLayout.LayoutParams(0, dp(48), 1));
        page.addView(header);
        status = text("正在加载…", 12, ThemeManager.muted(this), false);
        status.setPadding(dp(18), dp(6), dp(18), dp(4));
        page.addView(status);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(13), dp(4), dp(13), dp(20));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        SystemBarInsets.apply(page);
        // Without a "photo_id" extra the id is 0, and the request goes to /api/v1/scenery/0.
        load(getIntent().getIntExtra("photo_id", 0));
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void load(int photoId) {
        executor.execute(() -> {
            try {
                // The id is appended to the path, so id 12 requests /api/v1/scenery/12; the reply
                // must hold an object under "data" or JSONException lands in the catch.
                JSONObject photo = new JSONObject(ApiClient.get("/api/v1/scenery/" + photoId)).getJSONObject("data");
                mainHandler.post(() -> render(photo));
            } catch (Exception error) {
                // Any failure, network or parsing, becomes status text and leaves the content
                // column empty.
                mainHandler.post(() -> status.setText("照片加载失败：" + error.getMessage()));
            }
        });
    }

    /**
     * Appends views without clearing content, so each call adds another full set of views below
     * the last.
     */
    private void render(JSONObject photo) {
        status.setText("");
        String url = photo.optString("image", "");
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The rounded background together with setClipToOutline below trims the cropped picture to
        // the rounded shape.
        image.setBackground(UiKit.rounded(this, ThemeManager.soft(this), 18));
        image.setClipToOutline(true);
        content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
        ImageLoader.load(url, image, 1400, 1000);
        // The listener captures url, so the viewer gets the same string, which is empty when
        // "image" is missing.
        image.setOnClickListener(view -> ImageViewer.show(this, url));
        TextView title = text(photo.optString("title", "校园风景"), 20, ThemeManager.ink(this), true);
        title.setPadding(dp(4), dp(14), dp(4), dp(4));
        content.addView(title);
        // With no "place" value the line reads just the prefix 拍摄于 and a space.
        TextView place = text("拍摄于 " + photo.optString("place", ""), 12, ThemeManager.brand(this), true);
        place.setPadding(dp(4), 0, dp(4), dp(10));
        content.addView(place);
        TextView description = text(photo.optString("description", ""), 14, ThemeManager.body(this), false);
        // Adds dp(4) pixels between lines, with the multiplier of 1 leaving normal spacing
        // otherwise.
        description.setLineSpacing(dp(4), 1);
        description.setPadding(dp(4), 0, dp(4), 0);
        content.addView(description);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        return UiKit.text(this, value, sp, color, bold);
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
