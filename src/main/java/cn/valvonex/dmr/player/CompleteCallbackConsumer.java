/*
 * Casts each accepted object to DlnaCPController.Callback and calls its onComplete method.
 */
package cn.valvonex.dmr.player;

import java.util.function.Consumer;

public final class CompleteCallbackConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        ((DlnaCPController.Callback) obj).onComplete();
    }
}
