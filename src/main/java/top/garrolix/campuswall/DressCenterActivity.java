/*
 * Shows the signed-in user's dress-up styles and lets them switch between the selectable ones.
 * onCreate closes the screen when there is no session; otherwise it builds a fixed view tree once
 * and calls load. load fetches the dress data on a single background thread and posts render back
 * to the main thread, and render rebuilds every option card. Tapping a selectable card calls save,
 * which posts the chosen style and then calls load again. selectedStyle and customDress are
 * written only on the main thread, and dressChanged decides the result that finish reports to the
 * caller.
 */
package top.garrolix.campuswall;

import android.graphics.Color;
import android.graphics.Typeface;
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DressCenterActivity extends BaseActivity {
    /**
     * One worker thread runs the network calls in the order they were submitted, so a save's
     * request and the reload it triggers cannot overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so background results are posted through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout optionsContainer;
    private TextView statusText;
    private TextView badgeText;
    private TextView heroCopyText;
    /**
     * The empty string stands for the default style. render overwrites it with the server's
     * "selected" value, and save compares against it to skip taps on the card already in use.
     */
    private String selectedStyle = "";
    /**
     * When true, the server reports a custom dress on this account, and every daily card is built
     * read-only.
     */
    private boolean customDress;
    /**
     * Set only after a successful save. finish reads it to tell the caller whether anything
     * changed.
     */
    private boolean dressChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen closes before any view is built, so load never runs without
        // a token.
        if (!SessionStore.isLoggedIn(this)) {
            finish();
            return;
        }
        ApiClient.setGuestId(SessionStore.guestId(this));
        buildUi();
        load();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a request that is running and discards any queued task.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every call to finish, including the one from the header's back arrow, reports RESULT_OK
        // if at least one save succeeded.
        setResult(dressChanged ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    /**
     * Builds the page once: a header with back arrow, title and badge, then a scrolling column
     * holding the hero card, the status line and the empty optionsContainer that render fills, and
     * finally a bottom bar outside the scroll area.
     */
    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(8), dp(16), dp(8));
        header.setBackgroundColor(ThemeManager.surface(this));
        TextView back = text("‹", 34, ThemeManager.ink(this), false);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(46), dp(48)));
        TextView title = text("扮装中心", 21, ThemeManager.ink(this), true);
        // Zero width with weight 1 makes the title take the leftover width, which pushes the badge
        // to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        badgeText = text("公开主题", 10, ThemeManager.brand(this), true);
        badgeText.setGravity(Gravity.CENTER);
        badgeText.setPadding(dp(9), 0, dp(9), 0);
        badgeText.setBackground(rounded(ThemeManager.brandSoft(this), 12));
        header.addView(badgeText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));
        page.addView(header);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(17), dp(15), dp(17), dp(26));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll view fill the space between header and bottom
        // bar, which keeps the bar pinned to the bottom of the screen.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(dp(20), dp(19), dp(20), dp(18));
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(34, 61, 74), Color.rgb(54, 100, 121), Color.rgb(109, 143, 157)});
        heroBg.setCornerRadius(dp(20));
        hero.setBackground(heroBg);
        hero.addView(text("CAMPUS DRESS UP", 9, Color.rgb(196, 231, 241), true));
        hero.addView(text("给今天的自己换一种心情", 23, Color.WHITE, true));
        // This text is replaced by render once the real count of public options is known.
        heroCopyText = text("三款普通装扮可自由切换，会同步到帖子、评论、聊天和主页。专属定制装扮只属于指定账号，不会出现在这里。",
                11, Color.rgb(224, 239, 244), false);
        heroCopyText.setLineSpacing(dp(2), 1f);
        heroCopyText.setPadding(0, dp(6), 0, 0);
        hero.addView(heroCopyText);
        content.addView(hero);

        statusText = text("正在加载扮装…", 11, ThemeManager.muted(this), false);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(16), 0, dp(8));
        content.addView(statusText);

        optionsContainer = new LinearLayout(this);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(optionsContainer);

        View bottomBar = AppBottomBar.create(this, "profile");
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(63));
        barParams.setMargins(dp(10), dp(6), dp(10), dp(8));
        page.addView(bottomBar, barParams);
        setContentView(page);
        SystemBarInsets.apply(page);
    }

    private void load() {
        // The status line is shown again here because render hides it. load also runs after every
        // successful save.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("正在加载扮装…");
        executor.execute(() -> {
            try {
                // The response must be JSON with a "data" object. A missing key or a bad body
                // throws, and the catch below shows it as a load failure.
                JSONObject data = new JSONObject(ApiClient.get("/api/v1/me/dress", SessionStore.token(this))).getJSONObject("data");
                mainHandler.post(() -> render(data));
            } catch (Exception error) {
                mainHandler.post(() -> {
                    statusText.setText("加载失败：" + error.getMessage());
                    statusText.setTextColor(ThemeManager.danger(this));
                });
            }
        });
    }

    /**
     * Reads each field with a default, updates the counts, hides the status line and clears the
     * container. It then adds the optional custom notice, the daily section (a default card plus
     * one card per option) and the exclusive section. For example, three options give "3 款公开" in
     * the badge and "3 款可选" in the section; the built-in default card is not counted.
     */
    private void render(JSONObject data) {
        selectedStyle = data.optString("selected", "");
        customDress = data.optBoolean("custom", false);
        JSONArray options = data.optJSONArray("options");
        // A missing options array counts as zero public styles.
        int publicCount = options == null ? 0 : options.length();
        badgeText.setText(publicCount + " 款公开");
        heroCopyText.setText(publicCount + " 款公开主题可自由切换，会同步到帖子、评论、聊天和主页。专属定制装扮只属于指定账号，不会出现在这里。");
        statusText.setVisibility(View.GONE);
        // render runs again after each save's reload, so without this clear every card would be
        // added a second time.
        optionsContainer.removeAllViews();

        if (customDress) {
            LinearLayout notice = new LinearLayout(this);
            notice.setGravity(Gravity.CENTER_VERTICAL);
            notice.setPadding(dp(14), dp(13), dp(14), dp(13));
            notice.setBackground(rounded(Color.argb(32, 177, 128, 48), 15));
            TextView icon = text("锁", 14, ThemeManager.amber(this), true);
            icon.setGravity(Gravity.CENTER);
            notice.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));
            LinearLayout copy = new LinearLayout(this);
            copy.setOrientation(LinearLayout.VERTICAL);
            copy.setPadding(dp(8), 0, 0, 0);
            copy.addView(text("当前账号正在使用专属定制装扮", 13, ThemeManager.ink(this), true));
            copy.addView(text("普通装扮不会覆盖专属效果，也无法转让给其他账号。", 10, ThemeManager.muted(this), false));
            notice.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noticeParams.setMargins(0, dp(13), 0, dp(5));
            optionsContainer.addView(notice, noticeParams);
        }

        addSectionHeader("日常扮装", customDress
                ? "当前账号使用专属装扮，日常款仅作展示。"
                : "自由切换，保存后同步到全部校园墙内容。", publicCount + " 款可选");
        // The default card uses style "" and is marked in use when selectedStyle is empty. Like
        // the other daily cards, it is read-only whenever the account has a custom dress.
        addChoice("", "默认", "干净、经典的校园墙样式。", selectedStyle.isEmpty(), customDress, false);
        if (options != null) {
            for (int index = 0; index < options.length(); index++) {
                JSONObject option = options.optJSONObject(index);
                // Entries that are not objects are skipped. An entry without a key gets style "",
                // and its label falls back to the key.
                if (option == null) continue;
                String style = option.optString("key", "");
                addChoice(style, option.optString("label", style), option.optString("description", ""),
                        selectedStyle.equals(style), customDress, false);
            }
        }

        addSectionHeader("限定装扮", "专属展示区，普通用户可以查看效果，但不能选择或佩戴。", "账号专属");
        JSONArray exclusiveOptions = data.optJSONArray("exclusive_options");
        if (exclusiveOptions != null) {
            for (int index = 0; index < exclusiveOptions.length(); index++) {
                JSONObject option = exclusiveOptions.optJSONObject(index);
                if (option == null) continue;
                String style = option.optString("key", "");
                // Exclusive cards are always read-only and tagged. One shows as in use only when
                // the account is custom and its key matches the selected style.
                addChoice(style, option.optString("label", style), option.optString("description", ""),
                        customDress && selectedStyle.equals(style), true, true);
            }
        }
    }

    /**
     * Shorthand that builds a selectable card outside the exclusive section.
     */
    private void addChoice(String style, String label, String description, boolean selected) {
        addChoice(style, label, description, selected, false, false);
    }

    /**
     * Builds one card from top to bottom: an optional exclusive tag, a preview row (avatar plus
     * sample bubble) styled by the style key, then the label and description. The card responds to
     * taps only when readOnly is false.
     */
    private void addChoice(String style, String label, String description, boolean selected,
                           boolean readOnly, boolean exclusive) {
        LinearLayout choice = new LinearLayout(this);
        choice.setOrientation(LinearLayout.VERTICAL);
        choice.setPadding(dp(12), dp(13), dp(12), dp(12));
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ThemeManager.surface(this), ThemeManager.soft(this)});
        cardBg.setCornerRadius(dp(18));
        // A selected card gets a 2dp brand-colored border; others get a 1dp border in the line
        // color.
        cardBg.setStroke(dp(selected ? 2 : 1), selected ? ThemeManager.brand(this) : ThemeManager.line(this));
        choice.setBackground(cardBg);
        if (exclusive) {
            TextView tag = text("限定装扮 · 普通用户不可使用", 9, Color.rgb(123, 86, 48), true);
            tag.setGravity(Gravity.CENTER);
            tag.setPadding(dp(9), 0, dp(9), 0);
            tag.setBackground(rounded(Color.argb(28, 170, 125, 68), 10));
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(25));
            tagParams.gravity = Gravity.END;
            tagParams.setMargins(0, 0, 0, dp(8));
            choice.addView(tag, tagParams);
        }

        LinearLayout preview = new LinearLayout(this);
        preview.setOrientation(LinearLayout.HORIZONTAL);
        preview.setGravity(Gravity.CENTER_VERTICAL);
        preview.setPadding(dp(9), dp(13), dp(11), dp(13));
        preview.setMinimumHeight(dp(78));
        // The default style gets a plain light background, and every other key is styled by
        // AdminDress.
        if (style.isEmpty()) preview.setBackground(rounded(Color.rgb(245, 247, 246), 14));
        else AdminDress.styleDressPreview(preview, style);

        String avatarUrl = SessionStore.avatar(this);
        View avatar;
        // A stored avatar equal to the text "null" is treated as missing, so the initial-letter
        // circle is used instead.
        if (!TextUtils.isEmpty(avatarUrl) && !"null".equals(avatarUrl)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable avatarMask = new GradientDrawable();
            avatarMask.setShape(GradientDrawable.OVAL);
            avatarMask.setColor(Color.rgb(230, 236, 233));
            image.setBackground(avatarMask);
            // Clipping to the oval background's outline crops the loaded image to a circle.
            image.setClipToOutline(true);
            ImageLoader.load(avatarUrl, image, 180, 180);
            avatar = image;
        } else {
            TextView initialAvatar = text(initial(SessionStore.nickname(this)), 16, Color.WHITE, true);
            initialAvatar.setGravity(Gravity.CENTER);
            GradientDrawable avatarCircle = new GradientDrawable();
            avatarCircle.setShape(GradientDrawable.OVAL);
            avatarCircle.setColor(ThemeManager.brand(this));
            initialAvatar.setBackground(avatarCircle);
            avatar = initialAvatar;
        }
        if (!style.isEmpty()) {
            // A decorated avatar is passed an inner size of 38 and placed in a 46dp slot, leaving
            // room for its decoration. The plain avatar sits in a 40dp slot.
            View wearableAvatar = AdminDress.decorateAvatar(this, avatar, 38, style);
            preview.addView(wearableAvatar, new LinearLayout.LayoutParams(dp(46), dp(46)));
        } else {
            preview.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }

        TextView example = text("校园里的这一刻，刚刚好。", 12,
                style.isEmpty() ? ThemeManager.body(this) : AdminDress.inkColor(style), false);
        example.setPadding(dp(12), dp(8), dp(12), dp(8));
        example.setMaxLines(2);
        // Styled cards use white at alpha 185 of 255, so the style's background shows through the
        // bubble; the default card uses opaque white.
        example.setBackground(rounded(style.isEmpty() ? Color.WHITE : Color.argb(185, 255, 255, 255), 12));
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bubbleParams.setMargins(dp(10), 0, 0, 0);
        preview.addView(example, bubbleParams);
        choice.addView(preview);

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(3), dp(10), dp(3), 0);
        TextView title = text(label + (selected ? " · 使用中" : ""), 15,
                selected ? ThemeManager.brand(this) : ThemeManager.ink(this), true);
        copy.addView(title);
        copy.addView(text(description, 10, ThemeManager.muted(this), false));
        choice.addView(copy);
        // A read-only card is dimmed to 76% opacity and gets no click listener, so tapping it
        // never calls save.
        if (readOnly) choice.setAlpha(0.76f);
        else {
            choice.setClickable(true);
            // The lambda captures this card's own style key.
            choice.setOnClickListener(view -> save(style));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(10), 0, 0);
        optionsContainer.addView(choice, params);
    }

    /**
     * The section header puts the title and description on the left, taking the spare width
     * through weight 1, with the badge pill on the right.
     */
    private void addSectionHeader(String title, String description, String badge) {
        LinearLayout section = new LinearLayout(this);
        section.setGravity(Gravity.CENTER_VERTICAL);
        section.setPadding(dp(3), dp(18), dp(3), dp(2));
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.addView(text(title, 19, ThemeManager.ink(this), true));
        TextView note = text(description, 10, ThemeManager.muted(this), false);
        note.setPadding(0, dp(3), 0, 0);
        copy.addView(note);
        section.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView tag = text(badge, 9, ThemeManager.brand(this), true);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(dp(8), 0, dp(8), 0);
        tag.setBackground(rounded(ThemeManager.brandSoft(this), 10));
        section.addView(tag, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(26)));
        optionsContainer.addView(section);
    }

    /**
     * On success, the main-thread callback shows a toast, records the new style, sets
     * dressChanged, and reloads so the cards match the server. On failure it shows a toast and
     * leaves all state unchanged.
     */
    private void save(String style) {
        // This skips the request when the tapped card is already in use, for example tapping the
        // default card while selectedStyle is "".
        if (style.equals(selectedStyle)) return;
        executor.execute(() -> {
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("style", style);
                // The response is parsed only to check that it is JSON, and a body that is not
                // JSON is reported as a failure. Nothing in the parsed result is read.
                new JSONObject(ApiClient.postForm("/api/v1/me/dress", fields, SessionStore.token(this)));
                mainHandler.post(() -> {
                    Toast.makeText(this, "装扮已更新", Toast.LENGTH_SHORT).show();
                    // Updating selectedStyle before the reload finishes makes a second tap on the
                    // same card return early in save.
                    selectedStyle = style;
                    dressChanged = true;
                    load();
                });
            } catch (Exception error) {
                mainHandler.post(() -> Toast.makeText(this, "保存失败：" + error.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Returns the first character of the trimmed name, or "同" when the name is null or blank. For
     * example, "  Lin " gives "L".
     */
    private static String initial(String name) {
        return name == null || name.trim().isEmpty() ? "同" : name.trim().substring(0, 1);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        // The int overload of setTextSize takes scaled pixels, so sp is used as given.
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The corner radius is given in dp and converted to pixels.
     */
    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // Converts dp to whole pixels with rounding. For example, 46dp at density 2.75 is 126.5,
        // which rounds to 127 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
