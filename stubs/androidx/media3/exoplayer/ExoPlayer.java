// Stand-in for androidx.media3 (exoplayer ExoPlayer): the player the project builds for local playback
// and for the WAV proxy. Minified names as its callers use them.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public interface ExoPlayer extends Player {
    /** addMediaItem: appends one item to the playlist. */
    void P0(MediaItem mediaItem);

    /** addMediaSource: appends one ready-made source to the playlist. */
    void a1(MediaSource mediaSource);

    /** setWakeMode (C.WAKE_MODE_*); the stand-in holds no wake lock. */
    void Y0(int wakeMode);

    /** addAnalyticsListener */
    void T0(AnalyticsListener listener);

    final class Builder {
        final Context context;
        RenderersFactory renderersFactory;
        MediaSource.Factory mediaSourceFactory;
        DefaultTrackSelector trackSelector;
        long seekBackIncrementMs = 5000;
        long seekForwardIncrementMs = 15000;

        public Builder(Context context) {
            this.context = context;
            this.renderersFactory = new DefaultRenderersFactory(context);
            this.mediaSourceFactory = new DefaultMediaSourceFactory(context);
        }

        public Builder setRenderersFactory(RenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        /** setSeekBackIncrementMs */
        public Builder k(long seekBackIncrementMs) {
            this.seekBackIncrementMs = seekBackIncrementMs;
            return this;
        }

        /** setSeekForwardIncrementMs */
        public Builder l(long seekForwardIncrementMs) {
            this.seekForwardIncrementMs = seekForwardIncrementMs;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayerImpl(this);
        }
    }
}
