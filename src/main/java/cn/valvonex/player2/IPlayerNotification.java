/*
 * Callbacks for playback start, pause, stop, progress times and media item changes.
 */
package cn.valvonex.player2;

import androidx.media3.common.MediaItem;

public interface IPlayerNotification {
    void onPlay();
    void onPause();
    void onStop();
    void onProgress(long currentTime, long duration);
    void onMediaItemChanged(MediaItem mediaItem, int reason);
}
