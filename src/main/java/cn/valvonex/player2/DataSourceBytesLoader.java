/*
 * Reads a whole URI through a caller-supplied DataSource on a background executor and returns a
 * future of the bytes. The default constructor uses one shared single-thread executor, so loads
 * run one at a time in the order submitted. Failures during open or read are logged, and the
 * future then completes with null instead of failing.
 */
package cn.valvonex.player2;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.util.Assertions;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.concurrent.Executors;

public final class DataSourceBytesLoader {
    /**
     * Memoized, so the executor is created on first use and shared by every default-constructed
     * loader.
     */
    public static final Supplier executorSupplier = Suppliers.memoize(
        () -> MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor()));

    private final ListeningExecutorService executor;

    public DataSourceBytesLoader() {
        this(Assertions.k((ListeningExecutorService) executorSupplier.get()));
    }

    private byte[] loadBytes(DataSource ds, Uri uri) throws IOException {
        return loadBytesOrNull(ds, uri);
    }

    /**
     * Any exception from open or reading is caught and leaves bytes null. The finally block closes
     * the source even when open failed.
     */
    private byte[] loadBytesOrNull(DataSource ds, Uri uri) throws IOException {
        byte[] bytes = null;
        try {
            DataSpec dataSpec = new DataSpec(uri);
            ds.open(dataSpec);

            bytes = DataSourceUtil.readToEnd(ds);
            Log.i("BytesLoader", "===loaded bytes " + bytes.length);

        } catch (Exception e) {
            Log.i("BytesLoader", "===load bytes failed: " + uri);
            e.printStackTrace();

        } finally {
            ds.close();
        }

        return bytes;
    }

    /**
     * The future's value is the byte array or null; it runs on this loader's executor.
     */
    public ListenableFuture loadBytesAsync(Uri uri, DataSource ds) {

        return executor.submit(
            () -> {
                return loadBytes(ds, uri);
            });
    }

    public DataSourceBytesLoader(ListeningExecutorService executor) {
        this.executor = executor;
    }
}
