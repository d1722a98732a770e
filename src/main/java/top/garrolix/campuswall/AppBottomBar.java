/*
 * Builds the app's bottom navigation bar: a rounded, bordered, raised row of five equal-width text
 * items, each with its icon above its label. The item whose key equals the selected argument is
 * drawn as active, in brand colour, slightly larger and on a soft brand background. Tapping any
 * other item plays a select animation and a haptic tick, then asks AppNavigator.openTab to switch
 * to that item's key, so the keys here must match AppNavigator's tab strings.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AppBottomBar {
    private AppBottomBar() {}

    public static View create(Activity activity, String selected) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(UiKit.dp(activity,7), UiKit.dp(activity,7), UiKit.dp(activity,7), UiKit.dp(activity,7));
        bar.setBackground(UiKit.bordered(activity, UiKit.surface(activity), 22, UiKit.line(activity)));
        bar.setElevation(UiKit.dp(activity,10));
        bar.addView(item(activity,"广场",R.drawable.ic_nav_home,"home",selected),params(activity));
        bar.addView(item(activity,"发现",R.drawable.ic_nav_news,"discover",selected),params(activity));
        bar.addView(item(activity,"教师",R.drawable.ic_nav_teachers,"teachers",selected),params(activity));
        bar.addView(item(activity,"聊天",R.drawable.ic_nav_chat,"chat",selected),params(activity));
        bar.addView(item(activity,"我的",R.drawable.ic_nav_profile,"profile",selected),params(activity));
        return bar;
    }
    private static View item(Activity activity, String label, int icon, String key, String selected){
        // A selected value that matches none of the five keys, such as the one for a notifications
        // screen, leaves every item inactive.
        boolean active=key.equals(selected);
        TextView item = UiKit.text(activity,label,active?10:9,active?UiKit.brand(activity):UiKit.muted(activity),active);
        item.setGravity(Gravity.CENTER);
        item.setLetterSpacing(active?0.02f:0.01f);
        item.setCompoundDrawablesWithIntrinsicBounds(0,icon,0,0);
        item.setCompoundDrawablePadding(UiKit.dp(activity,2));
        item.setCompoundDrawableTintList(ColorStateList.valueOf(active?UiKit.brand(activity):UiKit.muted(activity)));
        item.setBackground(UiKit.rounded(activity,active?UiKit.brandSoft(activity):0,16));
        if(active){item.setScaleX(1.02f);item.setScaleY(1.02f);}
        // Tapping the item that is already active does nothing, so the current tab is not launched
        // again.
        item.setOnClickListener(v->{ if(!active){ Motion.select(v); v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); AppNavigator.openTab(activity,key);} });
        Motion.installPress(item);
        return item;
    }
    /**
     * A width of zero with weight 1 gives each of the five items an equal share of the bar's
     * width, minus the 3dp margin on each side.
     */
    private static LinearLayout.LayoutParams params(Activity activity){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,UiKit.dp(activity,48),1f);p.setMargins(UiKit.dp(activity,3),0,UiKit.dp(activity,3),0);return p;}
}
