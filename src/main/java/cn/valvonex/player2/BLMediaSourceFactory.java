/*
 * A MediaSource.Factory that wraps one DefaultMediaSourceFactory. For each media item it reads
 * request headers and a base64 prefix from the metadata extras and builds a data source factory
 * for the item's URI with Utils.createDataSourceFactory. It installs that factory on the delegate
 * through p and lets the delegate build the source. Because the delegate is shared, each call
 * replaces the factory installed by the previous one. The other settings are passed straight to
 * the delegate.
 */
package cn.valvonex.player2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

@UnstableApi
public class BLMediaSourceFactory implements MediaSource.Factory  {
    final private Context appContext;
    final private DefaultMediaSourceFactory delegate;
    public BLMediaSourceFactory(Context context) {
        super();
        // The application context is stored for building data source factories, while the delegate
        // gets the context as passed.
        appContext = context.getApplicationContext();
        delegate = new DefaultMediaSourceFactory(context);
    }
    @Override
    public MediaSource a(MediaItem mediaItem) {
        // A null item returns null without touching the delegate.
        if(mediaItem == null) return null;
        String[] headers = null;
        byte[] prefixBytes = null;
        MediaMetadata metadata = mediaItem.mediaMetadata;
        if(metadata != null && metadata.extras != null) {
            Bundle extras = metadata.extras;

            headers = extras.getStringArray("headers");
            String[] base64Prefix = extras.getStringArray("initSegments");
            // The whole condition holds exactly when initSegments has at least one entry. Only the
            // first entry is decoded, and input that is not valid base64 makes Base64.decode throw
            // IllegalArgumentException.
            if( ((base64Prefix != null && base64Prefix.length > 0) || (headers != null && headers.length > 0)) && base64Prefix != null && base64Prefix.length > 0) {
                prefixBytes = Base64.decode(base64Prefix[0], Base64.DEFAULT);
            }
        }
        Uri src = Utils.getUri(mediaItem);

        // headers and prefixBytes stay null when the extras are missing or lack those keys.
        DataSource.Factory audioDataSourceFactory = Utils.createDataSourceFactory(appContext, src, headers, prefixBytes);

        delegate.p(audioDataSourceFactory);
        return delegate.a(mediaItem);
    }
    /**
     * These overrides forward to the delegate; the setters return this wrapper.
     */
    @Override
    public MediaSource.Factory b(DrmSessionManagerProvider drmProvider) {
        delegate.b(drmProvider);
        return this;
    }
    @Override
    public int[] c() {
        return delegate.c();
    }
    @Override
    public MediaSource.Factory d(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        delegate.d(loadErrorHandlingPolicy);
        return this;
    }
    @Override
    public MediaSource.Factory e(boolean clipDurations) {
        delegate.e(clipDurations);
        return this;
    }
    @Override
    public MediaSource.Factory f(CmcdConfiguration.Factory cmcdConfigurationFactory) {
        delegate.f(cmcdConfigurationFactory);
        return this;
    }
}
