package top.garrolix.campuswall;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The delete actions on posts and comments, each confirmed before the request. */
public final class ContentDeleteHelper {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ContentDeleteHelper() {}

    /** Lists the actions the post grants (can_delete or can_manage: 删除); done runs after one completes. */
    public static void managePost(Activity activity, JSONObject post, Runnable done) {
        if (!post.optBoolean("can_delete") && !post.optBoolean("can_manage")) return;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("管理帖子")
            .setItems(new String[] { "删除" }, (d, which) -> confirm(activity, "帖子", "/api/v1/posts/" + post.optInt("id") + "/delete", done))
            .setNegativeButton("取消", null).create();
        dialog.show();
        ThemeManager.applyDialog(dialog);
    }

    /** Asks 确定删除这条{label}吗？ and on yes POSTs path with the session token, then runs done. */
    public static void confirm(Activity activity, String label, String path, Runnable done) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("删除" + label).setMessage("确定删除这条" + label + "吗？")
            .setPositiveButton("删除", (d, which) -> {
                String token = SessionStore.token(activity);
                EXECUTOR.execute(() -> {
                    try {
                        ApiClient.postForm(path, new HashMap<>(), token);
                        activity.runOnUiThread(() -> {
                            Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show();
                            done.run();
                        });
                    } catch (Exception error) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show());
                    }
                });
            })
            .setNegativeButton("取消", null).create();
        dialog.show();
        ThemeManager.applyDialog(dialog);
    }
}
