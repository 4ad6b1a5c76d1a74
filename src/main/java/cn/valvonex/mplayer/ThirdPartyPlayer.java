package cn.valvonex.mplayer;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;

import cn.valvonex.player2.Utils;

/**
 * Hands media that the built-in player cannot play to another video player on the device.
 */
public class ThirdPartyPlayer {

    /**
     * Installs the player error resolver: no retry in the built-in player, the item goes to the
     * chosen projecting player or, without one, to the system's choice.
     */
    public static void registerResolver() {
        Utils.errorResolver = new Utils.IMediaItemOnErrorResolver() {
            @Override
            public void onRetry(Context context, MediaItem mediaItem) {
                handleError(context, mediaItem);
            }

            @Override
            public void handleError(Context context, MediaItem mediaItem) {
                Uri uri = Utils.getUri(mediaItem);
                if (uri != null) {
                    cn.valvonex.common.Utils.openVideo(context, uri, Utils.getArtist(mediaItem), true);
                }
            }

            @Override
            public long getRetryDelay() {
                return 0L;
            }

            @Override
            public boolean shouldRetry() {
                return false;
            }
        };
    }
}
