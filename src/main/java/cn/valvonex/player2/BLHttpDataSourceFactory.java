/*
 * An HttpDataSource.BaseFactory that stores one URI, user agent, header list, prefix, listener,
 * timeouts and redirect flag. On each call to d it builds a BLStripeHttpDataSource when the URI
 * text starts with "[", and a BLHttpDataSource otherwise. It then applies the header pairs and the
 * listener to the new source. The shorter constructors fill in one connection, 8000 ms timeouts
 * and no listener.
 */
package cn.valvonex.player2;

import android.net.Uri;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

@UnstableApi
public final class BLHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final Uri uri;
    private final boolean followRedirects;
    private final byte[] prefixBytes;
    private final TransferListener listener;
    private final String userAgent;
    private final String[] headers;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    public BLHttpDataSourceFactory(Uri uri, boolean followRedirects, String userAgent, String[] headers, byte[] prefixBytes) {
      this(uri, followRedirects, userAgent, headers, prefixBytes, null);
    }
    public BLHttpDataSourceFactory(Uri uri, boolean followRedirects, String userAgent, String[] headers, byte[] prefixBytes, TransferListener listener) {
      this(uri, userAgent, headers, prefixBytes, 1, listener, 8000, 8000, followRedirects);
    }
    /**
     * numConnections is accepted but not stored, so it has no effect on the sources built.
     */
    public BLHttpDataSourceFactory(Uri uri, String userAgent, String[] headers, byte[] prefixBytes, int numConnections, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean followRedirects) {
        this.uri=uri;
        this.userAgent = userAgent;
        this.headers = headers;
        this.prefixBytes = prefixBytes;
        this.listener = listener;
        this.connectTimeoutMs = connectTimeoutMillis;
        this.readTimeoutMs = readTimeoutMillis;
        this.followRedirects = followRedirects;
    }
    @Override
    protected HttpDataSource d(HttpDataSource.RequestProperties defaultRequestProperties) {
        HttpDataSource httpDataSource = null;
        // Only the first character of the URI text picks the striped source; a null URI always
        // gives the plain one.
        if(uri != null && uri.toString().startsWith("[")) {
            // striped
            httpDataSource = new BLStripeHttpDataSource(uri, userAgent, prefixBytes, connectTimeoutMs, readTimeoutMs, followRedirects, defaultRequestProperties);
        } else {
            httpDataSource = new BLHttpDataSource(userAgent, prefixBytes, connectTimeoutMs, readTimeoutMs, followRedirects, defaultRequestProperties);
        }
        if(headers != null && headers.length > 0) {
            // headers holds key, value, key, value in turn. With length 5, the pairs at indexes
            // 0,1 and 2,3 are used and index 4 is ignored.
            for (int i = 0; i + 1 < headers.length; i = i + 2) {
                String headerKey = headers[i];
                String headerValue = headers[i + 1];
                // A pair with a null key or null value is dropped. So is the exact key
                // "User-Agent", since the user agent already goes to the constructor; the
                // comparison is case-sensitive.
                if (headerKey != null && headerValue != null && !"User-Agent".equals(headerKey))
                    httpDataSource.setRequestProperty(headers[i], headers[i + 1]);
            }
        }
        // b is called only when a listener was given.
        if(listener != null)
            httpDataSource.b(listener);
        return httpDataSource;
    }
}
