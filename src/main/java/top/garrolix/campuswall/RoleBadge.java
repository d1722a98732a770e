package top.garrolix.campuswall;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** A small badge for a manager or a named role. */
public final class RoleBadge {
    private RoleBadge() {}

    /** Null when the account has neither an admin level nor a role name. */
    public static TextView create(Context context, int adminLevel, String roleName) {
        String label = roleName == null || roleName.isEmpty() || "null".equals(roleName)
            ? (adminLevel >= 80 ? "管理员" : adminLevel > 0 ? "协管员" : "") : roleName;
        if (label.isEmpty()) return null;
        TextView badge = UiKit.text(context, label, 9, ThemeManager.brand(context), true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(UiKit.dp(context, 6), UiKit.dp(context, 1), UiKit.dp(context, 6), UiKit.dp(context, 1));
        badge.setBackground(UiKit.rounded(context, ThemeManager.brandSoft(context), 8));
        return badge;
    }
}
