/*
 * Opens the app's screens from one place and puts some of them behind login. openTab routes a tab
 * key to launchTab, which brings forward an instance of the target activity that is already
 * running. Chat, notifications, profile and the chat thread screen go through requireLogin, which
 * launches at once when there is a logged-in session and otherwise hands the launch to AuthDialog.
 * Detail screens receive their id as an int intent extra under a fixed name that the target
 * activity reads.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.content.Intent;

/** Centralised, login-aware navigation between the core mobile destinations. */
public final class AppNavigator {
    /**
     * AppBottomBar uses these same strings as literal item keys, so changing one of them here
     * means changing it there as well.
     */
    public static final String TAB_HOME = "home";
    public static final String TAB_DISCOVER = "discover";
    public static final String TAB_TEACHERS = "teachers";
    public static final String TAB_CHAT = "chat";
    public static final String TAB_NOTIFICATIONS = "notifications";
    public static final String TAB_PROFILE = "profile";

    private AppNavigator() {}

    public static void openTab(Activity activity, String tab) {
        // Each comparison puts the constant first, so a null tab is allowed. A null tab and any
        // unknown key fall through to the final branch and open the profile behind login.
        if (TAB_HOME.equals(tab)) launchTab(activity, MainActivity.class);
        else if (TAB_DISCOVER.equals(tab)) launchTab(activity, DiscoverActivity.class);
        else if (TAB_CHAT.equals(tab)) requireLogin(activity, () -> launchTab(activity, ChatActivity.class));
        else if (TAB_TEACHERS.equals(tab)) launchTab(activity, TeachersActivity.class);
        else if (TAB_NOTIFICATIONS.equals(tab)) requireLogin(activity, () -> launchTab(activity, NotificationsActivity.class));
        else requireLogin(activity, () -> launchTab(activity, ProfileActivity.class));
    }

    public static void openCompose(Activity activity) {
        activity.startActivity(new Intent(activity, ComposeActivity.class));
    }

    public static void openNews(Activity activity) {
        activity.startActivity(new Intent(activity, NewsActivity.class));
    }

    public static void openScenery(Activity activity) {
        activity.startActivity(new Intent(activity, SceneryActivity.class));
    }

    public static void openSceneryDetail(Activity activity, int photoId) {
        Intent intent = new Intent(activity, SceneryDetailActivity.class);
        intent.putExtra("photo_id", photoId);
        activity.startActivity(intent);
    }

    public static void openFeedback(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    public static void openAdmin(Activity activity) {
        activity.startActivity(new Intent(activity, AdminActivity.class));
    }

    public static void openPost(Activity activity, int postId) {
        Intent intent = new Intent(activity, PostDetailActivity.class);
        intent.putExtra("post_id", postId);
        activity.startActivity(intent);
    }

    public static void openTeacher(Activity activity, int teacherId) {
        Intent intent = new Intent(activity, TeacherDetailActivity.class);
        intent.putExtra("teacher_id", teacherId);
        activity.startActivity(intent);
    }

    public static void openUserProfile(Activity activity, int publicId) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra("public_id", publicId);
        activity.startActivity(intent);
    }

    public static void openChatThread(Activity activity, int publicId) {
        requireLogin(activity, () -> {
            Intent intent = new Intent(activity, ChatThreadActivity.class);
            intent.putExtra("public_id", publicId);
            activity.startActivity(intent);
        });
    }

    private static void launchTab(Activity activity, Class<?> target) {
        Intent intent = new Intent(activity, target);
        // SINGLE_TOP together with REORDER_TO_FRONT brings a running instance of the tab to the
        // front instead of stacking another copy, so switching between tabs does not keep growing
        // the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * The continuation either runs now or is passed to AuthDialog.show, and nothing here checks
     * the login state again afterwards.
     */
    private static void requireLogin(Activity activity, Runnable next) {
        if (SessionStore.isLoggedIn(activity)) {
            next.run();
        } else {
            AuthDialog.show(activity, next);
        }
    }
}
