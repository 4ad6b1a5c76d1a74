// Stand-in for androidx.media3 (exoplayer DefaultMediaSourceFactory): makes a progressive source for an
// item that opens its media through the data source factory last set.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) {
        this.dataSourceFactory = () -> new DefaultDataSource(context, false);
    }

    /** setDataSourceFactory */
    public DefaultMediaSourceFactory p(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    @Override
    public MediaSource a(MediaItem mediaItem) {
        final DataSource.Factory factory = dataSourceFactory;
        return new MediaSource() {
            @Override
            public MediaItem getMediaItem() {
                return mediaItem;
            }

            @Override
            public DataSource.Factory getDataSourceFactory() {
                return factory;
            }
        };
    }

    /**
     * This setter and the load error policy setter below both drop their argument; the library's
     * factory keeps each one for the sources it creates.
     */
    @Override
    public DefaultMediaSourceFactory b(DrmSessionManagerProvider drmSessionManagerProvider) {
        return this;
    }

    /** C.CONTENT_TYPE_OTHER: progressive media only. */
    @Override
    public int[] c() {
        return new int[] {4};
    }

    @Override
    public DefaultMediaSourceFactory d(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        return this;
    }
}
