/*
 * Streams files from a WebDAV server for a Media3 player through Sardine. open looks up folder
 * settings and password the same way as the SMB source, and lists the resource at depth 0 to
 * confirm it exists and learn its size. It then requests the body from the start position with an
 * HTTP Range header. read stops at the length open reported. When the stream fails, read reopens
 * once from the current offset and retries. The Factory claims URIs with the webdav scheme.
 */
package cn.valvonex.mplayer.dataSource;

import static androidx.media3.common.util.Util.castNonNull;
import static java.lang.Math.min;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import cn.valvonex.common.Utils;
import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;
import cn.valvonex.player2.BLDataSourceFactoryCandidate;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;
import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* play webdav files. */
@UnstableApi public class WebDavDataSource extends BaseDataSource {

    private final Context context;
    @Nullable private Uri uri;

    private long bytesRead;
    /**
     * Length that open returned, counted from its start position; read compares it with bytesRead.
     */
    private long contentLength;

    /**
     * Kept so that a failed read can reopen from where it stopped.
     */
    @Nullable private DataSpec dataSpec;
    @Nullable private InputStream inputStream;

    protected WebDavDataSource(Context context) {
        super(true);
        this.context = context;
    }

    /**
     * Close errors are only printed, and the field is always cleared.
     */
    private void closeStream() {
        if(inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                inputStream = null;
            }
        }
    }

    /* @throws IOException If an error occurs reading from the input stream. */
    private int readInternal(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // With contentLength 600 and 550 already read, a 4096-byte request becomes 50. When
        // nothing is left, end of input is returned.
        if (contentLength != C.LENGTH_UNSET) {
            long bytesRemaining = this.contentLength - bytesRead;
            if (bytesRemaining == 0) {
                Log.d("WebDavDataSource", "C.RESULT_END_OF_INPUT: bytesRemaining == 0");
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) min(length, bytesRemaining);
        }

        int read = 0;
        try {
            read = castNonNull(inputStream).read(buffer, offset, length);
        } catch (IOException e) {

            Log.w("WebDavDataSource", "read() IOException, try recover once."
                    + " bytesRead=" + bytesRead + " bytesToRead=" + contentLength);

            // Recovery rebuilds the spec from bytesRead and, when dataSpec.h is set, from h minus
            // bytesRead, then opens it again.
            closeStream();

            // simply open again
            DataSpec dataSpec2  = dataSpec.f(bytesRead, dataSpec.h == C.LENGTH_UNSET ? C.LENGTH_UNSET : dataSpec.h - bytesRead);
            // Computed before open, because open resets bytesRead and contentLength and replaces
            // dataSpec with the rebuilt spec.
            long remaining = contentLength - bytesRead;
            long bytesToRead2 = open(dataSpec2);
            // If the reopened length differs from what was left, the original read error is thrown
            // instead.
            if(bytesToRead2 != remaining) {
                throw e;
            }
            // re-read once
            read = castNonNull(inputStream).read(buffer, offset, length);
        }

        if (read == C.RESULT_END_OF_INPUT) {
            Log.d("WebDavDataSource", "C.RESULT_END_OF_INPUT: read == -1");
            return C.RESULT_END_OF_INPUT;
        }

        // After a recovery, bytesRead counts from the reopened spec, matching its new
        // contentLength.
        bytesRead += read;
        bytesTransferred(read);

        return read;
    }

    @Override
    public long open(DataSpec dataSpec) throws SardineException {
        try {
            Log.d("WebDavDataSource", this + " Open dataSpec: " + dataSpec.toString());
            this.dataSpec = dataSpec;
            bytesRead = 0;
            contentLength = 0;

            // The URI host is the numeric id of the stored folder settings.
            int id = Utils.parseIntOrZero(dataSpec.uri.getHost());
            WebFolderSettings s = WebFolderSettings.getById(id);
            if (s == null) throw new IOException("No web folder settings found");
            Sardine sardine = new OkHttpSardine();

            // A saved secret keyed by the path, parsed as an integer, replaces it; any failure
            // keeps the path value.
            String password = s.path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    Map<Integer, String> sparseArr = WebFolderUtils.readSecrets(context);
                    String secret = sparseArr.get(Integer.parseInt(password));
                    if (secret != null) password = secret;
                } catch (Exception ignored) {}
            }
            if(password == null) throw new IOException("No password found");
            sardine.setCredentials(s.user, password,true);

            String englishUrl = WebFolderUtils.resolveUrl(dataSpec.uri, s.url);
            this.uri = dataSpec.uri;

            // Depth 0 lists only the target itself, so the first entry is the file whose size is
            // used below.
            List<DavResource> resources = sardine.list(englishUrl, 0);
            if(resources==null || resources.isEmpty()) {
                throw new IOException("No resource found");
            }
            DavResource resource = resources.get(0);

            transferInitializing(dataSpec);

            Map<String, String> rangeMap = new HashMap<>();
            long bytesToSkip = dataSpec.position;
            // Position 0 sends no header and asks for the whole body; position 400 sends
            // bytes=400-.
            if (bytesToSkip > 0) {
                rangeMap.put("Range", "bytes=" + bytesToSkip + "-");
            }

            inputStream = sardine.get(englishUrl, rangeMap);
            s(dataSpec);
            // The returned length counts from the requested position, for example a 1000-byte file
            // opened at 400 gives 600.
            // A bounded request reports its own length.
            return contentLength = dataSpec.h != C.LENGTH_UNSET
                    ? dataSpec.h : resource.getContentLength() - bytesToSkip;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void close() {
        // Ends the transfer only while a stream is open, so a second close does nothing.
        if (inputStream != null) {
            closeStream();
            transferEnded();
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        return readInternal(target, offset, length);
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    public static final class Factory implements BLDataSourceFactoryCandidate {
        private final Context context;
        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public DataSource createDataSource() {
            return new WebDavDataSource(context);
        }

        @Override
        public boolean matches(Uri u) {
            // Claims only URIs whose scheme is exactly webdav.
            return u != null && "webdav".equals(u.getScheme());
        }
    }
}
