/*
 * An OkHttp data source whose client uses the given timeouts and redirect settings, an
 * SSLSocketFactoryCompat and the platform default X509 trust manager. While patching is active,
 * each read overwrites the bytes it just delivered with bytes taken from a prefix array. open
 * decides, for each spec, whether patching starts. read then copies the prefix bytes and advances
 * prefixOffset, which carries over between reads of one open until the prefix is used up.
 */
package cn.valvonex.player2;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;

@UnstableApi
public class BLHttpDataSource extends OkHttpDataSource {
    private DataSpec dataSpec;
    private boolean prefixEnabled;
    private byte[] prefix;
    private boolean prefixActive;
    private int prefixOffset;
    static private final X509TrustManager trustManager = createTrustManager();

    // platform default trust manager, so server certificates are verified
    private static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first X509TrustManager in the list is taken. A security error, or a list without
            // one, ends in IllegalStateException; because the static field calls this method, that
            // error fails class initialization.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }
    private BLHttpDataSource(Call.Factory callFactory, String userAgent, byte[] prefix,
                             RequestProperties defaultRequestProperties) {
        super(callFactory, userAgent, null, defaultRequestProperties);
        // prefixEnabled starts true and nothing shown clears it, so prefixActive alone decides
        // whether read patches.
        prefixEnabled = true;
        prefixActive = false;
        prefixOffset = 0;
        this.prefix = prefix;
    }

    public BLHttpDataSource(String userAgent, byte[] prefix, int connectTimeoutMillis,
                            int readTimeoutMillis, boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties) {
        // Redirects are always followed; allowCrossProtocolRedirects only sets OkHttp's
        // followSslRedirects, which governs redirects that switch between http and https.
        this(new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(allowCrossProtocolRedirects)
                .sslSocketFactory(new SSLSocketFactoryCompat(trustManager), trustManager)
                .build(), userAgent, prefix, defaultRequestProperties);
    }

    /**
     * Patching is active for this open only with a non-empty prefix and a spec field f below the
     * prefix length. prefixOffset restarts at 0 so patching begins at prefix[f].
     */
    @Override public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        // Cleared on every open, so patching left over from an earlier spec never reaches this
        // one; a null or empty prefix keeps it off.
        prefixActive = false;
        if (this.prefix != null && this.prefix.length > 0 && dataSpec.f < this.prefix.length) {
            prefixActive = true;
            prefixOffset = 0;
        }
        return super.open(dataSpec);
    }

    @Override public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        int bytesRead = super.read(buffer, offset, readLength);
        if(prefixActive && prefixEnabled) {
            // Example: prefix length 10, f = 4. A first read of 3 bytes gives 4+0+3 < 10, so
            // prefix[4..6] is copied and prefixOffset becomes 3. A next read of 8 bytes gives
            // 4+3+8 >= 10, so patching ends and the remaining 10-4-3 = 3 bytes, prefix[7..9], are
            // copied.
            long remainingPrefixLength = prefix.length - dataSpec.f - prefixOffset;
            long prefixLength = remainingPrefixLength;
            // An end-of-input result of -1 makes prefixLength negative, so the loop copies
            // nothing.
            if(dataSpec.f + prefixOffset + bytesRead < prefix.length) {
                prefixLength = bytesRead;
            } else {
                prefixActive = false;
            }

            for(int i = 0; i < prefixLength; i++) {
                // Copying starts at buffer[offset]. The bytes written are the ones the read just
                // filled, and the value returned is the upstream count, unchanged.
                buffer[i + offset] = prefix[(int) dataSpec.f + prefixOffset++];
            }
        }
        return bytesRead;
    }
}
