/*
 * Keeps the login session and a few device settings as static reads and writes over one private
 * SharedPreferences file. save() writes every login field in one edit, and each getter returns a
 * fixed default when its key is absent. Whether a user is logged in depends only on a non-empty
 * token. public_id and cover are written only through their own setters, not by save(). clear()
 * removes the session keys but leaves the guest id and the notification switch.
 */
package top.garrolix.campuswall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The logged-in session and the device's guest id, kept in SharedPreferences. */
public final class SessionStore {
    /**
     * Name of the preferences file; renaming it would lose every stored session, guest id and
     * setting.
     */
    private static final String PREFS = "sfyc_session";

    private SessionStore() {}

    /**
     * Looked up on every call, so all methods read and write the same named file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String token, int userId, String nickname, String section,
                            String avatar, int adminLevel, String bio, String roleName) {
        // All fields go in a single editor, so they are committed together; apply() updates memory
        // at once and writes to disk in the background.
        prefs(context).edit().putString("token", token).putInt("user_id", userId)
            .putString("nickname", nickname).putString("section", section).putString("avatar", avatar)
            .putInt("admin_level", adminLevel).putString("bio", bio).putString("role_name", roleName).apply();
    }

    public static String token(Context context) { return prefs(context).getString("token", ""); }
    public static int userId(Context context) { return prefs(context).getInt("user_id", 0); }
    public static String nickname(Context context) { return prefs(context).getString("nickname", ""); }
    /**
     * Defaults to "middle" rather than an empty string when nothing is stored.
     */
    public static String section(Context context) { return prefs(context).getString("section", "middle"); }
    public static String avatar(Context context) { return prefs(context).getString("avatar", ""); }
    public static int adminLevel(Context context) { return prefs(context).getInt("admin_level", 0); }
    public static String bio(Context context) { return prefs(context).getString("bio", ""); }
    public static String roleName(Context context) { return prefs(context).getString("role_name", ""); }
    /**
     * -1 marks an id that was never set, apart from a stored 0.
     */
    public static int publicId(Context context) { return prefs(context).getInt("public_id", -1); }
    public static void setPublicId(Context context, int publicId) { prefs(context).edit().putInt("public_id", publicId).apply(); }
    public static String cover(Context context) { return prefs(context).getString("cover", ""); }
    public static void setCover(Context context, String cover) { prefs(context).edit().putString("cover", cover).apply(); }

    /**
     * Only the token decides this; the other session fields are not checked.
     */
    public static boolean isLoggedIn(Context context) { return !token(context).isEmpty(); }

    /** Any admin level makes the account a manager. */
    public static boolean isManager(Context context) { return isLoggedIn(context) && adminLevel(context) > 0; }

    public static boolean notificationsEnabled(Context context) { return prefs(context).getBoolean("notifications", true); }
    public static void setNotificationsEnabled(Context context, boolean enabled) { prefs(context).edit().putBoolean("notifications", enabled).apply(); }

    /** Made once and kept, also across logouts. */
    public static String guestId(Context context) {
        // The empty-string default means no id has been created yet.
        String id = prefs(context).getString("guest_id", "");
        if (id.isEmpty()) {
            // A random UUID string, written back so later calls return the same value.
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("guest_id", id).apply();
        }
        return id;
    }

    /** Ends the session; the guest id and the notification switch stay. */
    public static void clear(Context context) {
        // The removed keys match the ones save() and the public_id and cover setters write;
        // guest_id and notifications are left out on purpose.
        prefs(context).edit().remove("token").remove("user_id").remove("nickname").remove("section")
            .remove("avatar").remove("admin_level").remove("bio").remove("role_name").remove("public_id")
            .remove("cover").apply();
    }
}
