// Stand-in for androidx.media3.datasource.DefaultDataSource: reads file, asset and content uris itself and
// hands every other uri (http, https, ...) to a base data source.
package androidx.media3.datasource;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public final class DefaultDataSource implements DataSource {

    /** Makes DefaultDataSources over an upstream factory's sources. */
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }

    private final Context context;
    private final DataSource baseDataSource;
    private final LocalDataSource localDataSource = new LocalDataSource();
    private DataSource dataSource;

    public DefaultDataSource(Context context, boolean allowCrossProtocolRedirects) {
        // Media3 builds its own DefaultHttpDataSource here; this stub uses OkHttp instead, where
        // followSslRedirects decides whether redirects between http and https are followed.
        this(context, new OkHttpDataSource(new OkHttpClient.Builder().followRedirects(true)
                .followSslRedirects(allowCrossProtocolRedirects).build(), null, null, null));
    }

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void b(TransferListener transferListener) {
        baseDataSource.b(transferListener);
        localDataSource.b(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Media3 also checks that no source is open yet and sends data, rtmp, udp and rawresource
        // uris to their own sources; here those schemes and an empty scheme go to the base source,
        // and a source still open is simply replaced.
        boolean local = scheme == null || "file".equals(scheme) || "asset".equals(scheme) || "content".equals(scheme)
                || "android.resource".equals(scheme);
        dataSource = local ? localDataSource : baseDataSource;
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return dataSource.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource == null ? DataSource.super.getResponseHeaders() : dataSource.getResponseHeaders();
    }

    @Override
    public void close() {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }

    /** Reads files, app assets and content provider uris through an InputStream. */
    private final class LocalDataSource extends BaseDataSource {
        private Uri uri;
        private InputStream in;
        private AssetFileDescriptor assetFileDescriptor;
        private long bytesRemaining;

        LocalDataSource() {
            super(false);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            long available = C.LENGTH_UNSET;
            String scheme = uri.getScheme();
            String path = uri.getPath();
            if ("asset".equals(scheme) || (path != null && path.startsWith("/android_asset/") && !"content".equals(scheme))) {
                String assetPath = path.startsWith("/android_asset/") ? path.substring(15)
                        : path.startsWith("/") ? path.substring(1) : path;
                in = context.getAssets().open(assetPath);
            } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
                assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (assetFileDescriptor == null) throw new FileNotFoundException("Could not open " + uri);
                in = assetFileDescriptor.createInputStream();
                if (assetFileDescriptor.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH) {
                    available = assetFileDescriptor.getLength();
                }
            } else {
                java.io.File file = new java.io.File(path);
                in = new FileInputStream(file);
                available = file.length();
            }
            // Skipping past the end throws Guava's EOFException here, where Media3's file, asset
            // and content sources raise a DataSourceException for a read position out of range.
            ByteStreams.skipFully(in, dataSpec.position);
            if (dataSpec.h != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.h;
            } else {
                bytesRemaining = available == C.LENGTH_UNSET ? C.LENGTH_UNSET : available - dataSpec.position;
            }
            s(dataSpec);
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
            if (bytesRemaining != C.LENGTH_UNSET) length = (int) Math.min(length, bytesRemaining);
            int read = in.read(buffer, offset, length);
            if (read == -1) return C.RESULT_END_OF_INPUT;
            if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            try {
                if (in != null) in.close();
                if (assetFileDescriptor != null) assetFileDescriptor.close();
            } catch (IOException ignored) {
                // Nothing is left to read; a failing close loses nothing.
            } finally {
                if (in != null) transferEnded();
                in = null;
                assetFileDescriptor = null;
                uri = null;
            }
        }
    }
}
