/*
 * Builds the teachers screen in code: a header with an apply button, a sideways row of school
 * chips, a status line, a scrolling list of teacher cards and the bottom bar. Tapping a chip
 * stores its key in currentSchool, restyles every chip and calls load again. load sends the
 * request on one worker thread and hands the reply back to the main thread through mainHandler,
 * where it is dropped if the school has changed since. Each card opens the teacher's page by the
 * teacher's id.
 */
package top.garrolix.campuswall;

import android.content.Intent;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The teachers tab: the teachers of the chosen school, each card opening the teacher's page. */
public class TeachersActivity extends BaseActivity {
    /**
     * One worker thread, so requests run one at a time in the order chips were tapped.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so worker results are posted through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout schoolFilters;
    private LinearLayout list;
    private TextView status;
    /**
     * Starts as "all", the first key, so the first chip is the highlighted one when the screen
     * opens. Worker callbacks also read this field to tell whether their reply is stale.
     */
    private String currentSchool = "all";
    /**
     * The same keys and labels as the feed's school chips, paired by index.
     */
    private final String[] schoolKeys = {
        "all", "northeast_yucai", "bilingual", "foreign_language", "beihong_art",
        "dongguan_primary", "dingxianghu_primary", "hunnan_tech", "yuhong_high",
        "shenfu", "kindergarten", "yingcai_primary"
    };
    /**
     * Must match schoolKeys in length and order, because buildUi reads both arrays with the same
     * index. A shorter array throws out of bounds, and extra labels are never read.
     */
    private final String[] schoolLabels = {
        "综合", "东北育才", "育才双语", "育才外国语", "悲鸿美术",
        "东关模范小学", "丁香湖小学", "浑南科技城", "于洪高中", "沈抚育才",
        "育才幼儿园", "英才小学"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guest id is set on ApiClient before load() sends the first request.
        ApiClient.setGuestId(SessionStore.guestId(this));
        buildUi();
        load();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a request that is running and drops any that are queued.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));

        LinearLayout header = UiKit.backHeader(this, 16);
        // Zero width with weight 1 lets the title take the spare width, which pushes the apply
        // button to the right edge.
        header.addView(text("教师名录", 21, ThemeManager.ink(this), true), new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView apply = text("申请收录", 12, Color.WHITE, true);
        apply.setGravity(Gravity.CENTER);
        apply.setPadding(dp(12), 0, dp(12), 0);
        apply.setBackground(rounded(ThemeManager.brand(this), 14));
        // The chosen school goes along; "all" matches no school there, so the form keeps its default.
        apply.setOnClickListener(view -> {
            Intent intent = new Intent(this, TeacherApplyActivity.class);
            intent.putExtra("school", currentSchool);
            startActivity(intent);
        });
        header.addView(apply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
        page.addView(header);

        HorizontalScrollView schoolScroll = new HorizontalScrollView(this);
        schoolScroll.setHorizontalScrollBarEnabled(false);
        schoolFilters = new LinearLayout(this);
        schoolFilters.setOrientation(LinearLayout.HORIZONTAL);
        schoolFilters.setPadding(dp(15), dp(3), dp(15), dp(3));
        // Each chip's tag is its key, which is what refreshSchoolFilters and the click handler
        // read.
        for (int i = 0; i < schoolKeys.length; i++) addSchoolFilter(schoolLabels[i], schoolKeys[i]);
        schoolScroll.addView(schoolFilters);
        LinearLayout.LayoutParams schoolParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        schoolParams.setMargins(0, dp(8), 0, dp(2));
        page.addView(schoolScroll, schoolParams);

        status = text("正在加载教师…", 12, ThemeManager.muted(this), false);
        status.setPadding(dp(18), dp(4), dp(18), dp(4));
        page.addView(status);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(13), dp(4), dp(13), dp(20));
        scroll.addView(list);
        // Zero height with weight 1 makes the list fill the space between the status line and the
        // bottom bar, so the bar stays at the bottom.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View bottomBar = AppBottomBar.create(this, AppNavigator.TAB_TEACHERS);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(63));
        barParams.setMargins(dp(10), dp(6), dp(10), dp(8));
        page.addView(bottomBar, barParams);
        setContentView(page);
        SystemBarInsets.apply(page);
        // The chips are styled once after all of them exist, since addSchoolFilter gives them only
        // the muted text colour and no background.
        refreshSchoolFilters();
    }

    private void addSchoolFilter(String label, String school) {
        TextView chip = text(label, 11, ThemeManager.muted(this), true);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setTag(school);
        chip.setPadding(dp(12), 0, dp(12), 0);
        chip.setOnClickListener(view -> {
            // The tag holds the key as a String, so String.valueOf returns the key itself.
            currentSchool = String.valueOf(view.getTag());
            refreshSchoolFilters();
            // The chips are restyled before the request goes out, so the highlight moves at once.
            load();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        params.setMargins(0, 0, dp(7), 0);
        schoolFilters.addView(chip, params);
    }

    private void refreshSchoolFilters() {
        for (int i = 0; i < schoolFilters.getChildCount(); i++) {
            TextView chip = (TextView) schoolFilters.getChildAt(i);
            // A String key compares equal to the chip's String tag by text, so only the chosen
            // chip is active.
            boolean active = currentSchool.equals(chip.getTag());
            chip.setTextColor(active ? Color.WHITE : ThemeManager.muted(this));
            chip.setBackground(active ? rounded(ThemeManager.brand(this), 12)
                : UiKit.bordered(this, ThemeManager.surface(this), 12, ThemeManager.line(this)));
        }
    }

    /**
     * The school of the request is kept, so a reply that arrives after another chip was picked is
     * dropped instead of drawing the wrong school's teachers.
     */
    private void load() {
        // The key is copied now so that both callbacks can compare it with currentSchool once the
        // reply arrives.
        final String school = currentSchool;
        status.setText("正在加载教师…");
        // The old cards are cleared at once, so the previous school's teachers are not shown while
        // the request runs.
        list.removeAllViews();
        executor.execute(() -> {
            try {
                // Uri.encode escapes the key for the query string. A reply that is not a JSON
                // object with a "data" array throws here and is reported by the catch below.
                JSONArray teachers = new JSONObject(ApiClient.get("/api/v1/teachers?school=" + Uri.encode(school),
                    SessionStore.token(this))).getJSONArray("data");
                mainHandler.post(() -> {
                    // Suppose the user taps 东北育才 and then 悲鸿美术 quickly. The first reply carries
                    // "northeast_yucai" while currentSchool is "beihong_art", so it is discarded.
                    if (!school.equals(currentSchool)) return;
                    // Clearing again matters when the same chip is tapped twice. Both replies pass
                    // the check, and without this the second would add a duplicate set of cards.
                    list.removeAllViews();
                    status.setText(teachers.length() == 0 ? "这所学校还没有收录老师" : "共 " + teachers.length() + " 位老师");
                    for (int i = 0; i < teachers.length(); i++) {
                        JSONObject teacher = teachers.optJSONObject(i);
                        // Entries that are not objects are skipped, but the count in the status
                        // line still includes them.
                        if (teacher != null) list.addView(teacherCard(teacher));
                    }
                });
            } catch (Exception error) {
                // Errors are checked for staleness too, so a failure for an earlier school cannot
                // overwrite the current status.
                mainHandler.post(() -> { if (school.equals(currentSchool)) status.setText("教师加载失败：" + error.getMessage()); });
            }
        });
    }

    private View teacherCard(JSONObject teacher) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 22, ThemeManager.line(this)));
        card.setElevation(dp(3));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dp(11));
        card.setLayoutParams(cardParams);

        String name = teacher.optString("name", "老师");
        String avatar = teacher.optString("avatar", "");
        // A JSON null reaches optString as the text "null", so both that and a missing or empty
        // avatar fall back to the initial.
        if (!avatar.isEmpty() && !"null".equals(avatar)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(rounded(ThemeManager.brandSoft(this), 14));
            image.setClipToOutline(true);
            // The image is decoded at three times the 48dp box. At density 2, for example, that is
            // 288 by 288 pixels.
            ImageLoader.load(avatar, image, dp(48) * 3, dp(48) * 3);
            card.addView(image, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            // Uses the first character of the trimmed name, or 师 when the name is blank. A missing
            // name has already become "老师" above, which shows 老.
            TextView initial = text(name.trim().isEmpty() ? "师" : name.trim().substring(0, 1), 18, ThemeManager.brand(this), true);
            initial.setGravity(Gravity.CENTER);
            initial.setBackground(rounded(ThemeManager.brandSoft(this), 14));
            card.addView(initial, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(12), 0, dp(8), 0);
        LinearLayout nameLine = new LinearLayout(this);
        nameLine.setGravity(Gravity.CENTER_VERTICAL);
        nameLine.addView(text(name + " 老师", 15, ThemeManager.ink(this), true));
        // A missing flag reads as false, so no badge is added.
        if (teacher.optBoolean("retired")) {
            TextView retired = text("退休", 9, ThemeManager.amber(this), true);
            retired.setGravity(Gravity.CENTER);
            retired.setPadding(dp(7), 0, dp(7), 0);
            retired.setBackground(rounded(ThemeManager.soft(this), 9));
            LinearLayout.LayoutParams retiredParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20));
            retiredParams.setMargins(dp(6), 0, 0, 0);
            nameLine.addView(retired, retiredParams);
        }
        copy.addView(nameLine);
        // A missing department_label shows as "教师". The subject is added after " · " only when it
        // is present, so subject "数学" gives "教师 · 数学".
        String meta = teacher.optString("department_label", "教师");
        String subject = teacher.optString("subject", "");
        if (!subject.isEmpty()) meta += " · " + subject;
        TextView metaView = text(meta, 11, ThemeManager.muted(this), false);
        metaView.setPadding(0, dp(3), 0, 0);
        copy.addView(metaView);
        card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // A missing rating shows as "0.0 分". With one decimal place, 4.36 shows as "4.4 分", and
        // Locale.CHINA keeps '.' as the decimal mark.
        TextView rating = text(String.format(Locale.CHINA, "%.1f 分", teacher.optDouble("rating", 0)), 13, ThemeManager.amber(this), true);
        rating.setGravity(Gravity.CENTER);
        card.addView(rating);
        // A missing id reads as 0 from optInt, and that 0 is what gets passed to openTeacher.
        card.setOnClickListener(view -> AppNavigator.openTeacher(this, teacher.optInt("id")));
        return card;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels. At density 2.75, dp(16) is 44 and dp(3) is round(8.25), which is
        // 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
