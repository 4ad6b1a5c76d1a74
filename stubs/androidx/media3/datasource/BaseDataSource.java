// Stand-in for androidx.media3.datasource.BaseDataSource: tells the transfer listeners about a subclass's transfers.
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void b(TransferListener transferListener) {
        // Media3 rejects a null listener with a NullPointerException; this stub ignores it.
        if (transferListener != null && !listeners.contains(transferListener)) listeners.add(transferListener);
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener l : listeners) l.onTransferInitializing(this, dataSpec, isNetwork);
    }

    /** s: transferStarted. */
    protected final void s(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener l : listeners) l.onTransferStart(this, dataSpec, isNetwork);
    }

    protected final void bytesTransferred(int bytesTransferred) {
        for (TransferListener l : listeners) l.onBytesTransferred(this, dataSpec, isNetwork, bytesTransferred);
    }

    protected final void transferEnded() {
        for (TransferListener l : listeners) l.onTransferEnd(this, dataSpec, isNetwork);
        dataSpec = null;
    }
}
