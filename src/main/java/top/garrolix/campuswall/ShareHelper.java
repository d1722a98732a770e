package top.garrolix.campuswall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/** Sends plain text to one app, or to the system chooser when that app is missing. */
public final class ShareHelper {
    private ShareHelper() {}

    /** ACTION_SEND of the text to packageName; without that app, a chooser of the same send. */
    public static void shareToPackage(Activity activity, String packageName, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent direct = new Intent(send).setPackage(packageName);
        try {
            if (direct.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(direct);
                return;
            }
        } catch (ActivityNotFoundException ignored) {
            // Falls through to the chooser.
        }
        activity.startActivity(Intent.createChooser(send, "分享到"));
    }
}
