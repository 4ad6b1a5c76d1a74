/*
 * Casts each accepted object to DlnaCPController.Callback and calls its onUpdate method.
 */
package cn.valvonex.dmr.player;

import java.util.function.Consumer;

public final class UpdateCallbackConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        ((DlnaCPController.Callback) obj).onUpdate();
    }
}
