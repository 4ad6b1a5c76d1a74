/*
 * Captures one position and duration pair at construction and, for each object it is applied to,
 * passes that pair together with the object, cast to DlnaCPController.ProgressListener, to
 * DlnaCPController.dispatchProgress.
 */
package cn.valvonex.dmr.player;

import java.util.function.Consumer;

public final class ProgressListenerConsumer implements Consumer {
    public final long position;
    public final long duration;

    public ProgressListenerConsumer(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }

    @Override
    public final void accept(Object obj) {
        DlnaCPController.dispatchProgress(position, duration,
                (DlnaCPController.ProgressListener) obj);
    }
}
