// Stand-in for androidx.media3 (exoplayer MediaSource): one playlist entry of a player and the data
// source factory that opens its media. Factory names are the minified ones the project implements.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public interface MediaSource {
    MediaItem getMediaItem();

    /** Stand-in: the factory that opens this source's media, null when it has none of its own. */
    DataSource.Factory getDataSourceFactory();

    interface Factory {
        /** createMediaSource */
        MediaSource a(MediaItem mediaItem);

        /** setDrmSessionManagerProvider */
        Factory b(DrmSessionManagerProvider drmSessionManagerProvider);

        /** getSupportedTypes */
        int[] c();

        /** setLoadErrorHandlingPolicy */
        Factory d(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

        /** experimentalParseSubtitlesDuringExtraction */
        default Factory e(boolean parseSubtitlesDuringExtraction) {
            return this;
        }

        /** setCmcdConfigurationFactory */
        default Factory f(CmcdConfiguration.Factory cmcdConfigurationFactory) {
            return this;
        }
    }
}
