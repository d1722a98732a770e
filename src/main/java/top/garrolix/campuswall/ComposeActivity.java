/*
 * Builds the post-composition screen in code and gathers a school section, a visibility level, an
 * anonymity flag, an optional guest nickname, text, up to nine picked media URIs and an optional
 * quoted target. `submit()` hands all of this to `MultipartUploader.uploadPost` on a single-thread
 * executor and shows its progress callbacks on the UI thread. The quote target comes from intent
 * extras in `onCreate`; `loadQuotePreview` fetches and shows it, and a load failure or a tap on
 * remove clears it again. Login state decides which visibility choices exist and whether the guest
 * nickname field is created. The executor is shut down in `onDestroy`.
 */
package top.garrolix.campuswall;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ComposeActivity extends BaseActivity {
    /**
     * When the caller sets this extra to true, the anonymous checkbox starts out checked.
     */
    public static final String EXTRA_ANONYMOUS = "start_anonymous";
    public static final String EXTRA_QUOTE_POST_ID = "quote_post_id";
    public static final String EXTRA_QUOTE_TYPE = "quote_target_type";
    public static final String EXTRA_QUOTE_ID = "quote_target_id";
    /**
     * Request code used to recognise the media picker's result in `onActivityResult`.
     */
    private static final int PICK_MEDIA = 55;
    private static final int BRAND = Color.rgb(31, 122, 90);
    private static final int INK = Color.rgb(23, 53, 43);
    private static final int MUTED = Color.rgb(112, 132, 122);

    /**
     * With one thread, the quote preview load and the upload run strictly one after the other, in
     * submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private EditText contentInput;
    private EditText guestNameInput;
    private Spinner sectionSpinner;
    private Spinner visibilitySpinner;
    private CheckBox anonymous;
    private TextView selectedText;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button submitButton;
    private LinearLayout quotePreview;
    /**
     * An empty type together with an id of 0 means "no quote"; `submit` passes both values on
     * unchanged.
     */
    private String quotedTargetType = "";
    private int quotedTargetId;
    private final List<Uri> selectedMedia = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guest id is set on `ApiClient` before this screen issues any request.
        ApiClient.setGuestId(SessionStore.guestId(this));
        // Must run before the intent handling below, because the quote preview and the anonymous
        // checkbox it touches are created here.
        buildUi();
        quotedTargetType = getIntent().getStringExtra(EXTRA_QUOTE_TYPE);
        if (quotedTargetType == null) quotedTargetType = "";
        // `EXTRA_QUOTE_ID` wins. `EXTRA_QUOTE_POST_ID` is read only when that extra is missing or
        // not positive, and when it supplies an id the type is forced to "post".
        quotedTargetId = getIntent().getIntExtra(EXTRA_QUOTE_ID, 0);
        if (quotedTargetId <= 0) {
            quotedTargetId = getIntent().getIntExtra(EXTRA_QUOTE_POST_ID, 0);
            if (quotedTargetId > 0) quotedTargetType = "post";
        }
        // The preview loads only when both an id and a type are present.
        if (quotedTargetId > 0 && !quotedTargetType.isEmpty()) loadQuotePreview();
        if (getIntent().getBooleanExtra(EXTRA_ANONYMOUS, false)) anonymous.setChecked(true);
    }

    @Override
    protected void onDestroy() {
        // `shutdownNow` also interrupts a quote load or upload that is still running when the
        // screen goes away.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(ThemeManager.pageBackground(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(26));
        scroll.addView(root);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = text("×", 26, MUTED, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> finish());
        header.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView title = text("发布校园动态", 23, ThemeManager.ink(this), true);
        title.setPadding(dp(6), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(50), 1));
        root.addView(header);

        TextView hint = text("写下学校里发生的事，选择是否匿名。", 12, MUTED, false);
        hint.setPadding(dp(48), 0, 0, dp(14));
        root.addView(hint);

        TextView sectionLabel = text("发布到", 12, ThemeManager.ink(this), true);
        root.addView(sectionLabel);
        sectionSpinner = new Spinner(this);
        ArrayAdapter<String> sections = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_dropdown_item, new String[] { "小学部", "初中部", "高中部" });
        sectionSpinner.setAdapter(sections);
        String section = SessionStore.section(this);
        // Saved section "primary" selects position 0 and "high" selects 2; any other value,
        // including null, falls to 1, the middle entry. Comparing against the literal avoids a
        // null dereference.
        sectionSpinner.setSelection("primary".equals(section) ? 0 : "high".equals(section) ? 2 : 1);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        sectionParams.setMargins(0, dp(5), 0, dp(12));
        root.addView(sectionSpinner, sectionParams);

        TextView visibilityLabel = text("谁可以看", 12, ThemeManager.ink(this), true);
        root.addView(visibilityLabel);
        visibilitySpinner = new Spinner(this);
        // Logged-in users get three entries whose order matches the `visibility` array in
        // `submit`. Guests get a single disabled entry, so position 0, "public", is always chosen
        // for them.
        if (SessionStore.isLoggedIn(this)) {
            visibilitySpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] { "公开 · 所有人可见", "仅好友 · 好友与你可见", "私密 · 仅自己可见" }));
        } else {
            visibilitySpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] { "公开 · 游客发布仅支持公开" }));
            visibilitySpinner.setEnabled(false);
        }
        LinearLayout.LayoutParams visibilityParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        visibilityParams.setMargins(0, dp(5), 0, dp(12));
        root.addView(visibilitySpinner, visibilityParams);

        quotePreview = new LinearLayout(this);
        quotePreview.setOrientation(LinearLayout.VERTICAL);
        quotePreview.setPadding(dp(13), dp(11), dp(13), dp(11));
        quotePreview.setBackground(rounded(Color.rgb(235, 245, 239), 14));
        quotePreview.setVisibility(View.GONE);
        LinearLayout.LayoutParams quoteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        quoteParams.setMargins(0, 0, 0, dp(12));
        root.addView(quotePreview, quoteParams);

        // The nickname field exists only for guests; `submit` treats a null field as an empty
        // name.
        if (!SessionStore.isLoggedIn(this)) {
            guestNameInput = new EditText(this);
            guestNameInput.setHint("游客昵称（选填，留空则匿名）");
            guestNameInput.setTextSize(14);
            guestNameInput.setSingleLine(true);
            guestNameInput.setPadding(dp(14), 0, dp(14), 0);
            guestNameInput.setBackground(rounded(Color.WHITE, 14));
            LinearLayout.LayoutParams guestParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
            guestParams.setMargins(0, 0, 0, dp(12));
            root.addView(guestNameInput, guestParams);
        }

        contentInput = new EditText(this);
        contentInput.setHint("想说点什么…");
        contentInput.setTextSize(16);
        contentInput.setMinLines(6);
        contentInput.setGravity(Gravity.TOP);
        contentInput.setBackground(rounded(Color.WHITE, 16));
        contentInput.setPadding(dp(15), dp(14), dp(15), dp(14));
        root.addView(contentInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));

        anonymous = new CheckBox(this);
        anonymous.setText("匿名发布（隐藏昵称和头像）");
        anonymous.setTextSize(13);
        anonymous.setTextColor(ThemeManager.ink(this));
        anonymous.setButtonTintList(ColorStateList.valueOf(BRAND));
        anonymous.setPadding(0, dp(8), 0, dp(8));
        root.addView(anonymous);

        Button pick = new Button(this);
        pick.setText("＋ 添加照片 / 视频");
        pick.setAllCaps(false);
        pick.setTextSize(14);
        pick.setTextColor(BRAND);
        pick.setBackground(rounded(Color.rgb(232, 244, 236), 14));
        pick.setOnClickListener(v -> pickMedia());
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        pickParams.setMargins(0, dp(8), 0, dp(8));
        root.addView(pick, pickParams);

        // The same view serves as the hint and as the selection summary; `onActivityResult`
        // switches between the two texts.
        selectedText = text("最多 9 张照片，或 1 个视频。长视频上传时请保持页面打开。", 12, MUTED, false);
        selectedText.setLineSpacing(dp(2), 1);
        root.addView(selectedText);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(BRAND));
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10));
        progressParams.setMargins(0, dp(18), 0, dp(6));
        root.addView(progressBar, progressParams);

        progressText = text("", 11, MUTED, false);
        progressText.setVisibility(View.GONE);
        root.addView(progressText);

        submitButton = new Button(this);
        submitButton.setText("发布到校园墙");
        submitButton.setAllCaps(false);
        submitButton.setTextSize(16);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        submitButton.setBackground(rounded(BRAND, 15));
        submitButton.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        submitParams.setMargins(0, dp(18), 0, 0);
        root.addView(submitButton, submitParams);

        setContentView(scroll);
        SystemBarInsets.apply(scroll);
    }

    /**
     * Requests /api/v1/quotes/{type}/{id} with the session token. On success the returned "data"
     * object is rendered; on any failure the quote is cleared so `submit` will not send it.
     */
    private void loadQuotePreview() {
        executor.execute(() -> {
            try {
                JSONObject root = new JSONObject(ApiClient.get(
                    "/api/v1/quotes/" + quotedTargetType + "/" + quotedTargetId,
                    SessionStore.token(this)));
                JSONObject quote = root.getJSONObject("data");
                runOnUiThread(() -> renderQuotePreview(quote));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    quotedTargetId = 0;
                    quotedTargetType = "";
                    Toast.makeText(this, "引用内容加载失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void renderQuotePreview(JSONObject quote) {
        quotePreview.removeAllViews();
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The header falls back to the default labels when "kind_label" or "author" is missing.
        TextView title = text("引用" + quote.optString("kind_label", "内容") + " · " + quote.optString("author", "同学"), 11, BRAND, true);
        head.addView(title, new LinearLayout.LayoutParams(0, dp(28), 1));
        TextView remove = text("移除引用", 10, MUTED, false);
        remove.setGravity(Gravity.CENTER);
        // Clearing both fields means the next `submit` sends no quote; the preview is only hidden,
        // and its child views stay in place.
        remove.setOnClickListener(v -> {
            quotedTargetId = 0;
            quotedTargetType = "";
            quotePreview.setVisibility(View.GONE);
        });
        head.addView(remove, new LinearLayout.LayoutParams(dp(72), dp(28)));
        quotePreview.addView(head);

        String context = quote.optString("context", "");
        if (!context.isEmpty()) {
            TextView contextView = text(context, 11, MUTED, false);
            contextView.setMaxLines(2);
            contextView.setPadding(0, dp(3), 0, 0);
            quotePreview.addView(contextView);
        }
        String body = quote.optString("content", "");
        // Blank or whitespace-only content falls back to "title", and then to a fixed placeholder
        // when the title is missing too.
        if (body.trim().isEmpty()) body = quote.optString("title", "查看引用内容");
        TextView bodyView = text(body, 12, INK, false);
        bodyView.setMaxLines(4);
        bodyView.setLineSpacing(dp(2), 1);
        bodyView.setPadding(0, dp(4), 0, 0);
        quotePreview.addView(bodyView);
        quotePreview.setVisibility(View.VISIBLE);
    }

    private void pickMedia() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        startActivityForResult(intent, PICK_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns before `clear()`, so the earlier selection survives. A
        // successful pick replaces it entirely.
        if (requestCode != PICK_MEDIA || resultCode != RESULT_OK || data == null) return;
        selectedMedia.clear();
        // A multi-selection arrives as `ClipData`; a single item may arrive only through
        // `getData()`.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                selectedMedia.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            selectedMedia.add(data.getData());
        }
        // Only the first nine are kept; picking 12 keeps items 0–8, drops three and shows a toast.
        if (selectedMedia.size() > 9) {
            selectedMedia.subList(9, selectedMedia.size()).clear();
            Toast.makeText(this, "一次最多选择 9 个附件", Toast.LENGTH_SHORT).show();
        }
        selectedText.setText(selectedMedia.isEmpty() ? "最多 9 张照片，或 1 个视频。长视频上传时请保持页面打开。" : "已选择 " + selectedMedia.size() + " 个附件，可再次点击重新选择。");
    }

    private void submit() {
        String content = contentInput.getText().toString().trim();
        // The text is trimmed first, so whitespace with no media counts as empty and is rejected.
        if (content.isEmpty() && selectedMedia.isEmpty()) {
            Toast.makeText(this, "请输入内容或选择照片/视频", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both arrays follow the order of their spinner entries; the section spinner always has
        // exactly three entries.
        String[] values = { "primary", "middle", "high" };
        String[] visibility = { "public", "friends", "private" };
        String section = values[sectionSpinner.getSelectedItemPosition()];
        // Clamping keeps the index inside 0..2. The guest spinner's only position, 0, maps to
        // "public".
        String selectedVisibility = visibility[Math.max(0, Math.min(visibilitySpinner.getSelectedItemPosition(), visibility.length - 1))];
        // Disabling the button blocks a second submission while this upload runs.
        submitButton.setEnabled(false);
        submitButton.setText("正在上传…");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("准备上传…");
        executor.execute(() -> {
            try {
                // Reads the quote fields as they are at submit time, so a quote removed or failed
                // before this point goes out as an empty type and id 0.
                MultipartUploader.uploadPost(this, section, content, anonymous.isChecked(), selectedVisibility, quotedTargetType, quotedTargetId,
                    guestNameInput == null ? "" : guestNameInput.getText().toString().trim(),
                    selectedMedia, SessionStore.token(this), percent -> runOnUiThread(() -> {
                    progressBar.setProgress(percent);
                    // A progress value of 100 or more switches the label from the percentage to
                    // the publishing message.
                    progressText.setText(percent >= 100 ? "上传完成，正在发布…" : "上传中 " + percent + "%");
                }));
                // On success the post-created event is marked, `RESULT_OK` tells the caller, and
                // the screen closes.
                runOnUiThread(() -> {
                    Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
                    AppEvents.markPostCreated();
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception error) {
                // On failure the button and progress views are restored, but the typed text and
                // selected media stay, so the user can retry directly.
                runOnUiThread(() -> {
                    submitButton.setEnabled(true);
                    submitButton.setText("发布到校园墙");
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    Toast.makeText(this, "发布失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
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
        // Converts dp to pixels; at density 3.0, a 50 dp row becomes 150 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
