/*
 * Builds and shows a bottom dialog for sharing one post, described by its JSON. The sheet shows a
 * close button, a short excerpt of the post, two direct-send rows, and a bottom bar with quote
 * repost and copy link. The share text and the copied link both come from the post's "content" and
 * "id" through excerpt() and link(). The window is given a transparent background and placed at
 * the bottom of the screen before show(). Its size is set afterwards.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Bottom share sheet for a post: WeChat, QQ, quote repost and link copy. */
public final class ShareSheet {
    private ShareSheet() {}

    /** Builds the sheet for the post JSON. Each action dismisses the dialog. */
    public static void show(Activity activity, JSONObject post) {
        // Every action below closes this dialog.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UiKit.dp(activity, 20), UiKit.dp(activity, 18), UiKit.dp(activity, 20), UiKit.dp(activity, 24));
        GradientDrawable background = new GradientDrawable();
        background.setColor(ThemeManager.surface(activity));
        // Only the two top corners are rounded; the bottom sits flush with the screen edge.
        int r = UiKit.dp(activity, 28);
        // The eight values are x/y radius pairs clockwise from top-left, so top-left and top-right
        // get r and the bottom pair get 0.
        background.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        root.setBackground(background);

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 lets the title take the free width and pushes the 44dp close button to the
        // right edge.
        titleRow.addView(UiKit.text(activity, "分享动态", 21, ThemeManager.ink(activity), true), new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1));
        TextView close = UiKit.text(activity, "×", 27, ThemeManager.muted(activity), false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dialog.dismiss());
        titleRow.addView(close, new LinearLayout.LayoutParams(UiKit.dp(activity, 44), UiKit.dp(activity, 44)));
        root.addView(titleRow);

        TextView preview = UiKit.text(activity, excerpt(post), 13, ThemeManager.body(activity), false);
        // At most three lines; excerpt() has already cut the text to 80 characters.
        preview.setMaxLines(3);
        preview.setPadding(UiKit.dp(activity, 16), UiKit.dp(activity, 14), UiKit.dp(activity, 16), UiKit.dp(activity, 14));
        preview.setBackground(UiKit.rounded(activity, ThemeManager.brandSoft(activity), 16));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.setMargins(0, UiKit.dp(activity, 7), 0, UiKit.dp(activity, 17));
        root.addView(preview, pp);

        // true builds the first direct-send row and false the second, with a 10dp gap between
        // them.
        root.addView(shareRow(activity, dialog, post, true), optionParams(activity, 0));
        root.addView(shareRow(activity, dialog, post, false), optionParams(activity, 10));

        LinearLayout bottom = new LinearLayout(activity);
        TextView quote = UiKit.text(activity, "引用转发", 14, Color.WHITE, true);
        quote.setGravity(Gravity.CENTER);
        quote.setBackground(UiKit.rounded(activity, ThemeManager.brand(activity), 13));
        // The compose screen gets the quote type "post" and the post id, which is 0 when "id" is
        // missing.
        quote.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(activity, ComposeActivity.class);
            intent.putExtra(ComposeActivity.EXTRA_QUOTE_TYPE, "post");
            intent.putExtra(ComposeActivity.EXTRA_QUOTE_ID, post.optInt("id"));
            activity.startActivity(intent);
        });
        bottom.addView(quote, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView copy = UiKit.text(activity, "复制链接", 14, ThemeManager.ink(activity), true);
        copy.setGravity(Gravity.CENTER);
        copy.setBackground(UiKit.rounded(activity, ThemeManager.soft(activity), 13));
        copy.setOnClickListener(v -> {
            // Copies the same link used in the share text, then confirms with a short toast before
            // closing.
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("动态链接", link(post)));
            Toast.makeText(activity, "动态链接已复制", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        cp.setMargins(UiKit.dp(activity, 10), 0, 0, 0);
        bottom.addView(copy, cp);
        // A 48dp bar whose two weight-1 buttons split the width equally, apart from the 10dp
        // margin before the copy button.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48));
        bp.setMargins(0, UiKit.dp(activity, 16), 0, 0);
        root.addView(bottom, bp);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent, so only the rounded drawable of root shows, not the default dialog
            // frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Dims the screen behind the sheet to 42%.
            window.setDimAmount(.42f);
        }
        dialog.show();
        ThemeManager.applyDialog(dialog);
        // After show() and theming, so the sheet keeps full width and wrap-content height.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * One tappable row: a 40dp colored circle with a letter, a label and a hint line; the flag
     * picks the label, color and target package.
     */
    private static View shareRow(Activity activity, Dialog dialog, JSONObject post, boolean wechat) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UiKit.dp(activity, 13), UiKit.dp(activity, 10), UiKit.dp(activity, 13), UiKit.dp(activity, 10));
        row.setBackground(UiKit.rounded(activity, ThemeManager.soft(activity), 13));
        TextView icon = UiKit.text(activity, wechat ? "微" : "Q", 15, Color.WHITE, true);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(wechat ? Color.rgb(42, 178, 92) : Color.rgb(49, 139, 236));
        icon.setBackground(circle);
        row.addView(icon, new LinearLayout.LayoutParams(UiKit.dp(activity, 40), UiKit.dp(activity, 40)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(UiKit.dp(activity, 11), 0, 0, 0);
        text.addView(UiKit.text(activity, wechat ? "发送到微信" : "发送到 QQ", 14, ThemeManager.ink(activity), true));
        text.addView(UiKit.text(activity, "以链接形式分享这条动态", 10, ThemeManager.muted(activity), false));
        row.addView(text, new LinearLayout.LayoutParams(0, UiKit.dp(activity, 42), 1));
        // Closes the sheet first, then sends excerpt plus link; ShareHelper opens the chooser when
        // that package cannot be resolved.
        row.setOnClickListener(v -> {
            dialog.dismiss();
            ShareHelper.shareToPackage(activity, wechat ? "com.tencent.mm" : "com.tencent.mobileqq", shareText(post));
        });
        return row;
    }

    /**
     * Rows are 62dp tall; top is a margin in dp, converted here.
     */
    private static LinearLayout.LayoutParams optionParams(Activity activity, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 62));
        params.setMargins(0, UiKit.dp(activity, top), 0, 0);
        return params;
    }

    private static String link(JSONObject post) {
        // Built only from the post id, so a post without "id" gives a link ending in 0.
        return "https://campuswall.example/posts/" + post.optInt("id");
    }

    /** The trimmed content cut to 80 chars plus "…"; a post without text reads 图片 / 视频动态. */
    private static String excerpt(JSONObject post) {
        String content = post.optString("content", "").trim();
        if (content.isEmpty()) return "图片 / 视频动态";
        // For example, 100 characters of content become the first 80 plus "…", 81 characters in
        // all; exactly 80 are kept whole.
        return content.length() > 80 ? content.substring(0, 80) + "…" : content;
    }

    private static String shareText(JSONObject post) {
        // A blank line separates the excerpt from the link in the shared text.
        return excerpt(post) + "\n\n" + link(post);
    }
}
