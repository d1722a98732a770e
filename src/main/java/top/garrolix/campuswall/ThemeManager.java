/*
 * Gives a day and a night value for each colour, picked on every call from the night bits of the
 * context's current configuration, so nothing is cached. pageBackground, applyActivity and
 * applyDialog build their backgrounds, bar colours and button colours from these same colours.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/** Day and night colours, following the system's night mode. */
public final class ThemeManager {
    private ThemeManager() {}

    /** "night" when the system is in night mode, "day" otherwise. */
    public static String resolveMode(Context context) {
        // The mask keeps only the night bits. UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // give "day".
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? "night" : "day";
    }

    /**
     * Every colour getter goes through this, so each result follows whatever configuration the
     * context passed in has at that moment.
     */
    private static boolean night(Context context) { return "night".equals(resolveMode(context)); }

    public static int surface(Context c) { return night(c) ? Color.rgb(28, 34, 31) : Color.WHITE; }
    public static int soft(Context c) { return night(c) ? Color.rgb(37, 45, 41) : Color.rgb(243, 246, 241); }
    public static int line(Context c) { return night(c) ? Color.rgb(56, 68, 62) : Color.rgb(221, 230, 224); }
    public static int ink(Context c) { return night(c) ? Color.rgb(233, 241, 236) : Color.rgb(23, 53, 43); }
    public static int body(Context c) { return night(c) ? Color.rgb(204, 214, 208) : Color.rgb(52, 72, 63); }
    public static int muted(Context c) { return night(c) ? Color.rgb(150, 166, 158) : Color.rgb(112, 132, 122); }
    public static int brand(Context c) { return night(c) ? Color.rgb(88, 190, 146) : Color.rgb(31, 122, 90); }
    public static int brandSoft(Context c) { return night(c) ? Color.rgb(34, 64, 52) : Color.rgb(226, 241, 233); }
    public static int danger(Context c) { return night(c) ? Color.rgb(240, 118, 118) : Color.rgb(190, 76, 76); }
    public static int amber(Context c) { return night(c) ? Color.rgb(240, 182, 86) : Color.rgb(176, 112, 18); }

    /** The page's background: a soft vertical wash. */
    public static Drawable pageBackground(Context c) {
        // Fades from the soft colour at the top to a slightly different tone at the bottom, one
        // tone for day and one for night.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{soft(c), night(c) ? Color.rgb(22, 27, 25) : Color.rgb(235, 242, 237)});
    }

    /** The window and the system bars take the page's colours. */
    public static void applyActivity(Activity activity) {
        Window window = activity.getWindow();
        // An activity without a window is left as it is.
        if (window == null) return;
        window.setBackgroundDrawable(pageBackground(activity));
        window.setStatusBarColor(soft(activity));
        window.setNavigationBarColor(soft(activity));
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // The light-bar flags ask for dark icons, so they are cleared at night to keep light icons
        // on the dark bars and set by day. The other visibility flags are read first and kept.
        if (night(activity)) flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /** A rounded surface for the dialog's window and the brand colour for its buttons. */
    public static void applyDialog(Dialog dialog) {
        if (dialog == null) return;
        Context c = dialog.getContext();
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(surface(c));
            // The radius is 22dp in pixels, so at density 3 it is 66 pixels.
            background.setCornerRadius(22 * c.getResources().getDisplayMetrics().density);
            window.setBackgroundDrawable(background);
        }
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // AlertDialog creates its buttons only once it is shown, so before show()
                // getButton gives null and those buttons keep their default colour. The positive
                // button takes the brand colour and the other two the muted colour.
                if (button != null) button.setTextColor(which == AlertDialog.BUTTON_POSITIVE ? brand(c) : muted(c));
            }
        }
    }
}
