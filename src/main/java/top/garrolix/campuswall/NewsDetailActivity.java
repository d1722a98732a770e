package top.garrolix.campuswall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** One news item with its full text. The reply is cached like the news list. */
public class NewsDetailActivity extends BaseActivity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int newsId = getIntent().getIntExtra("news_id", 0);
        // A missing extra reads as 0, so it closes the screen too.
        if (newsId <= 0) {
            finish();
            return;
        }
        buildUi();
        load("/api/v1/news/" + newsId);
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));
        LinearLayout header = UiKit.backHeader(this, 14);
        header.addView(text("讯息详情", 20, ThemeManager.ink(this), true), new LinearLayout.LayoutParams(0, dp(48), 1));
        page.addView(header);
        status = text("正在加载…", 12, ThemeManager.muted(this), false);
        status.setPadding(dp(18), dp(6), dp(18), dp(4));
        page.addView(status);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(14), dp(16), dp(16));
        content.setBackground(UiKit.rounded(this, ThemeManager.surface(this), 18));
        LinearLayout holder = new LinearLayout(this);
        holder.setPadding(dp(13), dp(4), dp(13), dp(20));
        holder.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(holder);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        SystemBarInsets.apply(page);
    }

    /**
     * A cached copy under 6 hours old is drawn first; a successful fetch replaces it. The failure
     * text depends on whether the cached copy was drawn.
     */
    private void load(String path) {
        String cached = ApiCache.get(this, ApiCache.publicKey(path), 21600000L);
        if (!cached.isEmpty()) try { render(new JSONObject(cached).getJSONObject("data")); status.setText("已显示缓存，正在刷新…"); } catch (Exception ignored) { }
        executor.execute(() -> {
            try {
                String body = ApiClient.get(path);
                JSONObject item = new JSONObject(body).getJSONObject("data");
                ApiCache.put(this, ApiCache.publicKey(path), body);
                mainHandler.post(() -> { render(item); status.setText(""); });
            } catch (Exception error) {
                mainHandler.post(() -> status.setText(content.getChildCount() > 0 ? "网络较慢，当前显示缓存内容" : "讯息加载失败：" + error.getMessage()));
            }
        });
    }

    private void render(JSONObject item) {
        content.removeAllViews();
        LinearLayout meta = new LinearLayout(this);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        TextView chip = text(item.optString("category_label", "学校讯息"), 10, ThemeManager.brand(this), true);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(UiKit.rounded(this, ThemeManager.brandSoft(this), 10));
        meta.addView(chip, new LinearLayout.LayoutParams(dp(72), dp(26)));
        TextView date = text(TimeUtils.formatDate(item.optString("published_at", "")), 10, ThemeManager.muted(this), false);
        date.setPadding(dp(9), 0, 0, 0);
        meta.addView(date, new LinearLayout.LayoutParams(0, dp(26), 1));
        meta.addView(text("official".equals(item.optString("source_type")) ? "官网" : "公众号", 10, ThemeManager.muted(this), false));
        content.addView(meta);
        TextView title = text(item.optString("title", "学校讯息"), 20, ThemeManager.ink(this), true);
        title.setLineSpacing(dp(2), 1);
        title.setPadding(0, dp(10), 0, dp(8));
        content.addView(title);
        // As on the list, an empty cover or the text "null" means no image.
        String cover = item.optString("cover", "");
        if (!cover.isEmpty() && !"null".equals(cover)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(ThemeManager.soft(this));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200));
            params.setMargins(0, dp(4), 0, dp(12));
            content.addView(image, params);
            ImageLoader.load(cover, image, 1100, 700);
            image.setOnClickListener(view -> ImageViewer.show(this, cover));
        }
        TextView body = text(item.optString("content", ""), 15, ThemeManager.body(this), false);
        body.setLineSpacing(dp(5), 1);
        content.addView(body);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        return UiKit.text(this, value, sp, color, bold);
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
