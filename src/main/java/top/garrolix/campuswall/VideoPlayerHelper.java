package top.garrolix.campuswall;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/** A media3 player for one video URL, shown in the given view; the caller releases it. */
public final class VideoPlayerHelper {
    private VideoPlayerHelper() {}

    public static ExoPlayer bind(Context context, PlayerView view, String url) {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        view.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(ApiClient.resolve(url)));
        player.prepare();
        return player;
    }
}
