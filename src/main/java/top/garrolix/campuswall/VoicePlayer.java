/*
 * Shows a modal dialog that streams a voice clip from a URL, optionally with a bearer token, and
 * lets the user pause, resume, seek and close it. A static reference keeps at most one such dialog
 * open: each call to play dismisses the previous one, and that dialog's dismiss listener releases
 * its MediaPlayer. prepareAsync leads to the prepared listener, which enables the controls, starts
 * audio and begins a main-looper poll that copies the play position into the seek bar every 400
 * ms.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public final class VoicePlayer {

    private VoicePlayer() {}

    /**
     * Dialog most recently opened by play, or null; its own dismiss listener clears it only while
     * it still refers to that dialog, so a newer dialog is never forgotten.
     */
    private static Dialog activeDialog;

    public static void play(Activity activity, String url, String token) {
        // A null activity or blank URL returns without touching any open dialog.
        if (activity == null || url == null || url.trim().isEmpty()) {
            return;
        }
        // Dismissing runs the old dialog's dismiss listener, which stops its poll and releases its
        // player before this call replaces the shared reference.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 18));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.rgb(28, 44, 37));
        card.setCornerRadius(dp(activity, 20));
        root.setBackground(card);

        TextView title = text(activity, "校园墙语音", 17, true);
        root.addView(title);
        TextView status = text(activity, "正在加载语音…", 11, false);
        status.setPadding(0, dp(activity, 5), 0, dp(activity, 10));
        root.addView(status);

        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 40));
        root.addView(progress, progressParams);

        SeekBar seekBar = new SeekBar(activity);
        // The seek bar and the pause button stay disabled until the prepared callback knows the
        // duration.
        seekBar.setEnabled(false);
        root.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 42)));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        Button playPause = button(activity, "暂停");
        playPause.setEnabled(false);
        buttons.addView(playPause, new LinearLayout.LayoutParams(dp(activity, 90), dp(activity, 40)));
        Button close = button(activity, "关闭");
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(activity, 90), dp(activity, 40));
        closeParams.setMargins(dp(activity, 8), 0, 0, 0);
        buttons.addView(close, closeParams);
        root.addView(buttons);

        dialog.setContentView(root);
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.38f);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        android.view.Window shown = dialog.getWindow();
        if (shown != null) {
            // The width is 86% of the screen width, e.g. 1080 px gives 929 px; the height wraps
            // the content.
            shown.setLayout(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f),
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }

        MediaPlayer player = new MediaPlayer();
        Handler handler = new Handler(Looper.getMainLooper());
        // The poll re-posts itself only while audio is playing, so a pause or the end of the clip
        // stops it, and resume or prepare posts it again; player exceptions are swallowed so a
        // stale run just ends.
        Runnable progressTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (player.isPlaying()) {
                        seekBar.setProgress(player.getCurrentPosition());
                        handler.postDelayed(this, 400);
                    }
                } catch (Exception ignored) {
                }
            }
        };

        playPause.setOnClickListener(view -> {
            try {
                // The toggle follows the player's own state rather than the button label; resuming
                // also restarts the poll.
                if (player.isPlaying()) {
                    player.pause();
                    playPause.setText("播放");
                } else {
                    player.start();
                    playPause.setText("暂停");
                    handler.post(progressTask);
                }
            } catch (Exception ignored) {
            }
        });
        close.setOnClickListener(view -> dialog.dismiss());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because the poll's setProgress calls also reach this
                // listener and would otherwise seek the player to where it already is; progress is
                // in milliseconds since the max is the duration.
                if (fromUser) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        player.setOnPreparedListener(preparedPlayer -> {
            progress.setVisibility(android.view.View.GONE);
            // Seek bar max is the duration in milliseconds, so progress maps directly to player
            // positions; Math.max keeps it at least 1 when getDuration returns 0 or -1 for an
            // unknown length.
            seekBar.setMax(Math.max(1, player.getDuration()));
            seekBar.setEnabled(true);
            playPause.setEnabled(true);
            status.setText("语音 " + durationLabel(player.getDuration()));
            player.start();
            handler.post(progressTask);
        });
        player.setOnCompletionListener(completedPlayer -> {
            // After completion start plays from the beginning, so the button offers play again and
            // the bar resets to 0.
            playPause.setText("播放");
            seekBar.setProgress(0);
            status.setText("播放完成");
        });
        player.setOnErrorListener((errorPlayer, what, extra) -> {
            progress.setVisibility(android.view.View.GONE);
            status.setText("语音加载失败，请稍后重试");
            playPause.setEnabled(false);
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // This is the single cleanup point: it clears the shared reference while it still names
        // this dialog, cancels pending polls and releases the player.
        dialog.setOnDismissListener(ended -> {
            if (activeDialog == dialog) activeDialog = null;
            handler.removeCallbacks(progressTask);
            try {
                player.release();
            } catch (Exception ignored) {
            }
        });
        // The reference is published only after every listener is attached.
        activeDialog = dialog;

        try {
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            // The Authorization header is sent only for a non-empty token.
            if (token != null && !token.isEmpty()) {
                headers.put("Authorization", "Bearer " + token);
            }
            player.setDataSource(activity, android.net.Uri.parse(url), headers);
            player.prepareAsync();
        } catch (Exception error) {
            progress.setVisibility(android.view.View.GONE);
            status.setText("语音加载失败：" + error.getMessage());
        }
    }

    private static String durationLabel(int durationMs) {
        // Rounds to whole seconds with a floor of 1, e.g. 2400 ms gives 2, 2600 ms gives 3 and 0
        // ms gives 1.
        int seconds = Math.max(1, Math.round(durationMs / 1000.0f));
        return seconds + " 秒";
    }

    private static TextView text(Activity context, String value, int size, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(Color.WHITE);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    private static Button button(Activity context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(Color.WHITE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(48, 118, 88));
        drawable.setCornerRadius(dp(context, 11));
        button.setBackground(drawable);
        return button;
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels, e.g. 20 dp at density 2.75 gives 55 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
