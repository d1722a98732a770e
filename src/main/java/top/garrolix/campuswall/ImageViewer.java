/*
 * Opens a full-screen black dialog that shows one image from a URL, with a centered spinner, a
 * round close button at the top end and a hint line at the bottom. The zoomable image view is
 * added to the frame first, so the spinner, button and hint are drawn over it. The image is
 * requested only after the dialog is shown, at a size derived from the screen. The loader callback
 * hides the spinner in both outcomes, and on failure it swaps the hint for an error text. The
 * two-argument form passes an empty session string.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ImageViewer {
    private ImageViewer() {}
    public static void show(Activity activity, String url) { show(activity, url, ""); }
    public static void show(Activity activity, String url, String session) {
        // A null activity or a null or blank URL returns before any dialog is built, so nothing
        // appears.
        if (activity == null || url == null || url.trim().isEmpty()) return;
        Dialog dialog = new Dialog(activity);
        // This has to come before setContentView, because Android rejects window feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        ZoomableImageView image = new ZoomableImageView(activity);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar loading = new ProgressBar(activity);
        loading.setIndeterminate(true); loading.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(activity,42), dp(activity,42), Gravity.CENTER);
        root.addView(loading, lp);
        TextView close = new TextView(activity); close.setText("×"); close.setTextColor(Color.WHITE); close.setTextSize(24); close.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(Color.argb(150,0,0,0)); close.setBackground(circle); close.setOnClickListener(v -> dialog.dismiss());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(activity,42), dp(activity,42), Gravity.TOP|Gravity.END);
        closeLp.setMargins(0,dp(activity,26),dp(activity,14),0); root.addView(close, closeLp);
        TextView hint = new TextView(activity); hint.setText("双指缩放 · 双击放大 · 拖动查看"); hint.setTextColor(Color.argb(210,255,255,255)); hint.setTextSize(11); hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity,44), Gravity.BOTTOM); hintLp.setMargins(dp(activity,20),0,dp(activity,20),dp(activity,16)); root.addView(hint, hintLp);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK)); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); window.setStatusBarColor(Color.BLACK); window.setNavigationBarColor(Color.BLACK);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        dialog.show();
        // The full-screen size is applied again to the window after show(), so it still fills the
        // screen once the dialog is displayed.
        Window shown = dialog.getWindow(); if (shown != null) shown.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The request is twice the screen size, kept between a floor and 3000. For example, a
        // width of 1080 gives 2160, 1600 gives 3200 and is capped at 3000, and 500 gives 1000 and
        // is raised to 1200. Height works the same way with a floor of 1400.
        int requestWidth = Math.min(3000, Math.max(1200, activity.getResources().getDisplayMetrics().widthPixels * 2));
        int requestHeight = Math.min(3000, Math.max(1400, activity.getResources().getDisplayMetrics().heightPixels * 2));
        ImageLoader.load(url, image, requestWidth, requestHeight, session, new ImageLoader.Callback() {
            @Override public void onSuccess() { loading.setVisibility(View.GONE); }
            @Override public void onError() { loading.setVisibility(View.GONE); hint.setText("图片加载失败，请检查网络后重试"); }
        });
    }
    /**
     * Rounds to the nearest pixel, so 42 dp at a density of 2.75 gives 115.5, which rounds to 116.
     */
    private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
