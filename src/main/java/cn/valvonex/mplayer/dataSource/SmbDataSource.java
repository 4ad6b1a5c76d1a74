/*
 * Streams files from an SMB share for a Media3 player. open parses the URI host as the id of
 * stored folder settings, swaps the password for a saved secret when one matches, and checks the
 * file through jcifs. It then skips to the requested position and records how many bytes may be
 * read. read serves those bytes through a 640 KiB buffer and stops at that count. close releases
 * the stream, file and CIFS context, and reports the transfer end only after a successful open.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

import jcifs.CIFSContext;
import jcifs.config.BaseConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/* play smb files. */
@UnstableApi public class SmbDataSource extends BaseDataSource {

    private final Context context;
    private @Nullable InputStream inputStream;
    @Nullable private Uri uri;
    @Nullable private CIFSContext cifsContext;
    @Nullable private SmbFile smbFile;

    /**
     * Set while open has not yet initialized the transfer, so that close() does not report
     * transferEnded.
     */
    private boolean openFailed;
    /**
     * Total bytes this open may deliver, counted from the start position. It is never decremented;
     * readInternal subtracts bytesRead from it instead.
     */
    private long bytesRemaining;
    private long bytesRead;
    /** Size of the temporary buffer used for draining the current input stream. */
    private static final int SMB_BUFFER_SIZE_BYTES = 640*1024;
    /**
     * Holds 655,360 bytes, so that small reads are served from memory instead of hitting the share
     * on every call.
     */
    private final byte[] buffer = new byte[SMB_BUFFER_SIZE_BYTES];
    /**
     * INDEX_UNSET marks an empty buffer; the unread bytes lie between bufferPos and bufferLimit.
     */
    private int bufferPos = C.INDEX_UNSET;
    private int bufferLimit = C.INDEX_UNSET;

    protected SmbDataSource(Context context) {
        // true tells BaseDataSource that this is a network source.
        super(true);
        this.context = context;
    }

    /**
     * @param target The buffer into which the read data should be stored.
     * @param offset The offset in {@code target} at which data should be written.
     * @param length The maximum number of bytes to read.
     * @return The number of bytes read. {@link C#RESULT_END_OF_INPUT} 表示读取到文件尾部. {@code length} 表示读取{@code length}个字节.
     * @throws IOException If an error occurs reading from the input stream.
     */
    @SuppressWarnings("NonAtomicOperationOnVolatileField")
    private int readInternal(byte[] target, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // Caps the request at what is left. With 1000 allowed and 900 already read, a 4096-byte
        // request shrinks to 100. When nothing is left, end of input is returned.
        if (bytesRemaining != C.LENGTH_UNSET) {
            long bytesRemaining = this.bytesRemaining - bytesRead;
            if (bytesRemaining == 0) {
                Log.d("SmbDataSource", "C.RESULT_END_OF_INPUT: bytesRemaining == 0");
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) min(length, bytesRemaining);
        }

        int read = 0;
        // Refill when nothing has been buffered since open, or when every buffered byte has been
        // used.
        if (bufferPos < 0 || bufferPos == bufferLimit) {
            // read into buffer
            bufferPos = 0;
            bufferLimit = 0;
            // Requests larger than half the buffer (over 327,680 bytes) go straight into target
            // and leave the buffer empty.
            if(length > buffer.length / 2) {
                // if bigger than half of buffer size, then read directly.
                read = castNonNull(inputStream).read(target, offset, length);
            } else {
                // Fill the whole buffer but hand over only length bytes. A 4096-byte request after
                // a full fill leaves bufferPos at 4096 for later calls.
                read = castNonNull(inputStream).read(buffer, 0, buffer.length);
                // On −1 or 0 the buffer stays empty, so the next call refills it, and −1 falls
                // through to the end-of-input check.
                if(read > 0) {
                    bufferLimit = read;
                    // copy buffer into target
                    read = min(length, read);
                    System.arraycopy(buffer, bufferPos, target, offset, read);
                    bufferPos += read;
                }
            }
        } else {
            // copy buffer into target
            read = min(length, bufferLimit - bufferPos);
            System.arraycopy(buffer, bufferPos, target, offset, read);
            bufferPos += read;
        }

        if (read == C.RESULT_END_OF_INPUT) {
            Log.d("SmbDataSource", "C.RESULT_END_OF_INPUT: read == -1");
            return C.RESULT_END_OF_INPUT;
        }

        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    /* Opens the resource referred to by uri. */
    @Override
    public long open(DataSpec dataSpec) throws MalformedURLException, SmbException {
        try {
            Log.d("SmbDataSource", this + " Open dataSpec: " + dataSpec.toString());
            // Reset per-open state. openFailed stays true until the file is confirmed, so a close
            // after a failed open reports no transfer end.
            bytesRead = 0;
            bytesRemaining = 0;
            bufferPos = C.INDEX_UNSET;
            bufferLimit = C.INDEX_UNSET;
            openFailed = true;

            Uri uri = dataSpec.uri;
            // The URI host holds the numeric id of the stored folder settings.
            int id = Utils.parseIntOrZero(uri.getHost());
            WebFolderSettings setting = WebFolderSettings.getById(id);
            if(setting == null) throw new IOException("No web folder settings found");

            // The path field is first taken as the password. If it parses as an integer key of the
            // saved secrets, that secret replaces it; any failure keeps the path value.
            String password = setting.path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    Map<Integer, String> sparseArr = WebFolderUtils.readSecrets(context);
                    String secret = sparseArr.get(Integer.parseInt(password));
                    if (secret != null) password = secret;
                } catch (Exception ignored) {}
            }
            if(password == null) {
                Log.w("SmbDataSource", "No password found, quit");
                openFailed = true;
                throw new IOException("No password found");
            }

            CIFSContext cifsContext = new BaseContext(new BaseConfiguration(true))
                    .withCredentials(new NtlmPasswordAuthenticator(setting.user, password));
            String englishUrl = WebFolderUtils.resolveUrl(dataSpec.uri, setting.url);
            this.uri = dataSpec.uri;
            SmbFile smbFile = new SmbFile(englishUrl, cifsContext);

            // The handles are not stored in fields yet, so they must be closed here; close() would
            // not reach them.
            if(!smbFile.exists() || !smbFile.canRead()) {
                openFailed = true;
                smbFile.close();
                cifsContext.close();
                Log.w("SmbDataSource", "No resource found, quit");
                throw new IOException("No resource found");
            }

            // Initialization is reported before openFailed is cleared, so close() only reports an
            // end for a transfer that was started.
            transferInitializing(dataSpec);
            openFailed = false;

            // A stream left from an earlier open is closed first. close() then releases the old
            // file and context, which is why the new ones are stored only afterwards.
            if(inputStream != null) {
                Log.d("SmbDataSource", "Close() SMB data by open(DataSpec)");
                try { close(); } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
            this.cifsContext = cifsContext;
            this.smbFile = smbFile;
            inputStream = smbFile.getInputStream();

            long bytesToSkip = dataSpec.position;
            // skip may move less than asked, so the count uses the bytes actually skipped. A
            // 1000-byte file skipped by 400 allows 600, and a dataSpec.h of 100 caps that at 100.
            long skipped = inputStream.skip(bytesToSkip);
            bytesRemaining = smbFile.length() - skipped;
            if (dataSpec.h != C.LENGTH_UNSET) {
                bytesRemaining = min(bytesRemaining, dataSpec.h);
            }
            s(dataSpec);

            Log.d("SmbDataSource", this + " Open dataSpec: bytesToRead " + bytesRemaining);
            return bytesRemaining;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void close() {
        try {
            Log.d("SmbDataSource", "Close() SMB data");
            // An error closing the stream is rethrown, but the finally block still releases the
            // file and the context.
            try {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            } finally {
                inputStream = null;
                if (!openFailed) {
                    transferEnded();
                }
                if (smbFile != null) {
                    smbFile.close();
                    smbFile = null;
                }
                if (cifsContext != null) {
                    // The field is cleared before closing, so an exception from close still leaves
                    // it null.
                    CIFSContext ctx = cifsContext;
                    cifsContext = null;
                    ctx.close();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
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
            return new SmbDataSource(context);
        }

        @Override
        public boolean matches(Uri u) {
            return u != null && "smb".equals(u.getScheme());
        }
    }
}
