/*
 * Builds a scrollable form entirely in code for proposing a teacher, lets the user attach optional
 * photos through the system document picker, and uploads everything through MultipartUploader on
 * one background thread. buildUi creates the views and keeps them in fields that submit reads
 * later. onActivityResult refills the shared photos list, and submit copies that list before
 * uploading. Progress and the final outcome are posted back with runOnUiThread, and onDestroy
 * shuts the executor down.
 */
package top.garrolix.campuswall;

import android.content.Intent;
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

public class TeacherApplyActivity extends BaseActivity {
    /**
     * Request code that onActivityResult checks so that it only handles results from the photo
     * picker.
     */
    private static final int PICK_PHOTOS = 91;
    private static final int BRAND = Color.rgb(31, 122, 90);
    private static final int INK = Color.rgb(23, 53, 43);
    private static final int MUTED = Color.rgb(112, 132, 122);

    /**
     * With a single worker thread, upload tasks run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Spinner schoolSpinner, departmentSpinner;
    private EditText nameInput, subjectInput, titleInput, bioInput, applicantInput, contactInput;
    private CheckBox consent, retired;
    private TextView photoText;
    private Button submitButton;
    private ProgressBar progressBar;
    /**
     * Each completed pick replaces the contents of this list, and it never holds more than six
     * entries.
     */
    private final List<Uri> photos = new ArrayList<>();

    /**
     * This array and departmentLabels are parallel: the spinner shows departmentLabels[i] and
     * submit sends departments[i], so both must keep the same length and order.
     */
    private final String[] departments = {"primary", "middle", "high", "kindergarten", "international"};
    private final String[] departmentLabels = {"小学部", "初中部", "高中部", "幼儿学园", "国际高中部"};
    /**
     * This array and schoolLabels are parallel in the same way, and the "school" intent extra is
     * matched against these keys.
     */
    private final String[] schoolKeys = {"northeast_yucai", "bilingual", "foreign_language", "beihong_art", "dongguan_primary", "dingxianghu_primary", "hunnan_tech", "yuhong_high", "shenfu", "kindergarten", "yingcai_primary"};
    private final String[] schoolLabels = {"东北育才学校", "东北育才双语学校", "东北育才外国语学校", "东北育才悲鸿美术学校", "东北育才东关模范小学", "东北育才丁香湖小学", "东北育才浑南科技城学校", "东北育才于洪高级中学", "沈抚育才实验学校", "东北育才幼儿园", "东北英才小学"};

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The guest id is set on ApiClient before the form is built, so it is in place before any
        // upload can start.
        ApiClient.setGuestId(SessionStore.guestId(this));
        buildUi();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow keeps queued uploads from starting and interrupts a running one.
        // super.onDestroy runs after that.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Creates every view in code. It must run before submit or onActivityResult, because they use
     * the fields assigned here.
     */
    private void buildUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.rgb(243, 246, 241));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(17), dp(12), dp(17), dp(24));
        scrollView.addView(root);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("‹", 34, INK, false);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        topBar.addView(back, new LinearLayout.LayoutParams(dp(46), dp(48)));
        TextView title = text("申请收录老师", 21, INK, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(topBar);

        TextView intro = text("提交后由管理员核实。照片为选填，可以只提交姓名和基本资料。", 12, MUTED, false);
        intro.setLineSpacing(dp(2), 1);
        intro.setPadding(0, dp(2), 0, dp(12));
        root.addView(intro);

        nameInput = field("教师姓名（必填）", 50);
        root.addView(nameInput);

        root.addView(label("所在学校"));
        schoolSpinner = new Spinner(this);
        schoolSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, schoolLabels));
        // When the extra is missing, null or not a known key, selectedSchool stays at the default
        // index 8, which is "shenfu". For example, the extra "bilingual" selects index 1. Calling
        // equals on the key keeps a null extra from failing.
        String fixedSchool = getIntent().getStringExtra("school");
        int selectedSchool = 8;
        for (int i = 0; i < schoolKeys.length; i++) {
            if (schoolKeys[i].equals(fixedSchool)) {
                selectedSchool = i;
                break;
            }
        }
        schoolSpinner.setSelection(selectedSchool);
        root.addView(schoolSpinner, fieldParams(50));

        root.addView(label("所在部门"));
        departmentSpinner = new Spinner(this);
        departmentSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, departmentLabels));
        root.addView(departmentSpinner, fieldParams(50));

        root.addView(label("学科"));
        subjectInput = field("如：语文、数学、英语", 50);
        root.addView(subjectInput);

        root.addView(label("职称 / 职务（选填）"));
        titleInput = field("如：高级教师、班主任", 50);
        root.addView(titleInput);

        retired = new CheckBox(this);
        retired.setText("这位老师已经退休（仍显示在所属学部，并标记“退休”）");
        retired.setTextSize(11);
        retired.setTextColor(INK);
        retired.setPadding(0, dp(10), 0, dp(4));
        root.addView(retired);

        root.addView(label("教师简介（选填）"));
        // A height of 110 is over the 60 dp limit in field, so this input is already multi-line
        // and aligned to the top.
        bioInput = field("教学风格、课堂特点、社团或竞赛经历…", 110);
        bioInput.setGravity(Gravity.TOP);
        root.addView(bioInput);

        Button pick = new Button(this);
        pick.setText("＋ 添加教师照片（选填）");
        pick.setAllCaps(false);
        pick.setTextSize(13);
        pick.setTextColor(BRAND);
        pick.setBackground(rounded(Color.rgb(232, 244, 236), 13));
        pick.setOnClickListener(v -> pickPhotos());
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        pickParams.setMargins(0, dp(13), 0, dp(6));
        root.addView(pick, pickParams);

        photoText = text("未选择照片也可以提交", 11, MUTED, false);
        root.addView(photoText);

        root.addView(label("你的称呼（仅管理员可见）"));
        applicantInput = field("方便管理员核实", 50);
        // Filled in with the stored nickname, which the user can still edit before submitting.
        applicantInput.setText(SessionStore.nickname(this));
        root.addView(applicantInput);

        root.addView(label("联系方式（选填，仅管理员可见）"));
        contactInput = field("QQ / 微信 / 邮箱", 50);
        root.addView(contactInput);

        consent = new CheckBox(this);
        consent.setText("我确认资料真实，并已获得该教师同意公开提交的资料");
        consent.setTextSize(11);
        consent.setTextColor(INK);
        consent.setPadding(0, dp(10), 0, dp(6));
        root.addView(consent);

        // A horizontal bar scaled from 0 to 100. It stays hidden until submit starts and receives
        // the percentages the uploader reports.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));

        submitButton = new Button(this);
        submitButton.setText("提交管理员审核");
        submitButton.setAllCaps(false);
        submitButton.setTextSize(15);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        submitButton.setBackground(rounded(BRAND, 14));
        submitButton.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        submitParams.setMargins(0, dp(14), 0, 0);
        root.addView(submitButton, submitParams);

        setContentView(scrollView);
        SystemBarInsets.apply(scrollView);
    }

    /**
     * Opens the system document picker for images with multiple selection allowed. The result
     * comes back to onActivityResult under PICK_PHOTOS.
     */
    private void pickPhotos() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_PHOTOS);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other requests, a cancelled pick and a null intent are ignored, so the earlier selection
        // stays as it was.
        if (request != PICK_PHOTOS || result != RESULT_OK || data == null) return;
        photos.clear();
        // A multiple selection arrives as ClipData and a single selection arrives in getData(), so
        // both are checked, in that order.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) photos.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            photos.add(data.getData());
        }
        // Keep at most six photos.
        if (photos.size() > 6) photos.subList(6, photos.size()).clear();
        photoText.setText(photos.isEmpty() ? "未选择照片也可以提交" : "已选择 " + photos.size() + " 张照片");
    }

    /**
     * Runs two checks before doing any work: the name must be at least 2 characters, then consent
     * must be ticked. The first check that fails shows a toast and stops.
     */
    private void submit() {
        String name = nameInput.getText().toString().trim();
        // The length is counted after trimming, so "  A " becomes "A" and is rejected.
        if (name.length() < 2) {
            Toast.makeText(this, "教师姓名至少 2 个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!consent.isChecked()) {
            Toast.makeText(this, "请先确认已获得教师同意", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled while the upload is in flight, so a second tap cannot start a
        // parallel submission. Only the failure branch turns it back on.
        submitButton.setEnabled(false);
        submitButton.setText("正在提交…");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // The upload runs off the UI thread. Every view update from it is posted back through
        // runOnUiThread. It sends a copy of the photo list, so a new pick meanwhile can't change it.
        final List<Uri> picked = new ArrayList<>(photos);
        executor.execute(() -> {
            try {
                // The spinner positions and input texts are read when the task runs on the worker
                // thread. Each position indexes the matching key array. Progress percentages are
                // posted to the bar on the UI thread.
                MultipartUploader.uploadTeacherApplication(this, name,
                        schoolKeys[schoolSpinner.getSelectedItemPosition()],
                        departments[departmentSpinner.getSelectedItemPosition()],
                        subjectInput.getText().toString().trim(),
                        titleInput.getText().toString().trim(),
                        bioInput.getText().toString().trim(),
                        retired.isChecked(),
                        applicantInput.getText().toString().trim(),
                        contactInput.getText().toString().trim(),
                        picked,
                        SessionStore.token(this),
                        percent -> runOnUiThread(() -> progressBar.setProgress(percent)));
                // On success the activity closes, so the form is never reset for a second entry.
                runOnUiThread(() -> {
                    Toast.makeText(this, "教师资料已提交，等待管理员审核", Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    submitButton.setEnabled(true);
                    submitButton.setText("提交管理员审核");
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "提交失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Inputs taller than 60 dp become multi-line with top gravity, and all others become
     * single-line. The layout params are set here, so callers can add the view without passing
     * params.
     */
    private EditText field(String hint, int height) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextSize(14);
        input.setPadding(dp(13), dp(9), dp(13), dp(9));
        input.setBackground(rounded(Color.WHITE, 13));
        input.setLayoutParams(fieldParams(height));
        if (height > 60) {
            input.setGravity(Gravity.TOP);
            input.setSingleLine(false);
        } else {
            input.setSingleLine(true);
        }
        return input;
    }

    /**
     * Small bold heading placed above an input, with padding that separates it from the field
     * before it.
     */
    private TextView label(String value) {
        TextView view = text(value, 11, INK, true);
        view.setPadding(0, dp(11), 0, dp(4));
        return view;
    }

    /**
     * Full-width params with the height given in dp and a 3 dp bottom margin. Spinners and inputs
     * share them so their sizes match.
     */
    private LinearLayout.LayoutParams fieldParams(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height));
        params.setMargins(0, 0, 0, dp(3));
        return params;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The corner radius is given in dp and converted through dp() before use.
     */
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, 17 dp
     * gives 46.75, which rounds to 47.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
