/*
 * Builds views in code without layout files. Sizes given in dp are turned into pixels by the
 * display density, and the drawables and the back header are built on that conversion and on
 * ThemeManager's colours. The colour getters at the end only forward to ThemeManager, so callers
 * get the same current theme through either class.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The shared view helpers, with the colours taken from ThemeManager. */
public final class UiKit {
    private UiKit() {}

    public static int dp(Context context, int value) {
        // Rounds instead of truncating. At density 2.75, 10 dp is 27.5, which rounds to 28 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // The single-argument setTextSize reads the value as sp, so the text follows the user's
        // font-size setting.
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static GradientDrawable bordered(Context context, int color, int radiusDp, int stroke) {
        GradientDrawable drawable = rounded(context, color, radiusDp);
        // The border is always 1 dp wide whatever radius is passed. Here stroke is the border
        // colour, not a width.
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /** A screen's top bar with the ‹ back button that closes it; the caller adds the title. */
    public static LinearLayout backHeader(Activity activity, int endPaddingDp) {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The start padding is fixed at 10 dp; only the end padding comes from the caller.
        header.setPadding(dp(activity, 10), dp(activity, 8), dp(activity, endPaddingDp), dp(activity, 8));
        header.setBackgroundColor(ThemeManager.surface(activity));
        TextView back = text(activity, "‹", 34, ThemeManager.ink(activity), false);
        back.setGravity(Gravity.CENTER);
        // Tapping the arrow finishes the activity, so the screen below it on the task comes back.
        back.setOnClickListener(view -> activity.finish());
        // A 46 by 48 dp touch area around the glyph. The caller's title is added after it and so
        // sits to its right.
        header.addView(back, new LinearLayout.LayoutParams(dp(activity, 46), dp(activity, 48)));
        return header;
    }

    /**
     * These getters return ThemeManager's colours unchanged for code that already uses UiKit.
     */
    public static int surface(Context context) { return ThemeManager.surface(context); }
    public static int line(Context context) { return ThemeManager.line(context); }
    public static int brand(Context context) { return ThemeManager.brand(context); }
    public static int brandSoft(Context context) { return ThemeManager.brandSoft(context); }
    public static int muted(Context context) { return ThemeManager.muted(context); }
}
