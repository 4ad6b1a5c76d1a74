/*
 * Binds a fixed set of arguments to a dialog selection, so the static handler can be used where
 * the common Utils dialog callback interface expects an object. All fields are final, but the
 * arrays are stored by reference, so the caller and the handler see each other's changes to them.
 * Each selection calls the same handler with these same values plus the dialog and the chosen
 * index.
 */
package cn.valvonex.player2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Holds everything a dialog choice needs and passes it to Utils.onCollectionGroupChosen, together
 * with the dialog and the chosen index.
 */
public final class DialogSelectListener implements cn.valvonex.common.Utils.DialogSelectCallbackInterface {
    public final BLCollection collection;
    public final String label;
    public final int[] positions;
    public final int[] defaults;
    public final Activity activity;
    public final boolean confirmFlag;
    public final boolean cancelFlag;
    public final int[] selections;
    public final Handler handler;
    public final Handler mainHandler;

    public DialogSelectListener(BLCollection collection, String label, int[] positions, int[] defaults, Activity activity, boolean confirmFlag, boolean cancelFlag, int[] selections, Handler handler, Handler mainHandler) {
        this.collection = collection;
        this.label = label;
        this.positions = positions;
        this.defaults = defaults;
        this.activity = activity;
        this.confirmFlag = confirmFlag;
        this.cancelFlag = cancelFlag;
        this.selections = selections;
        this.handler = handler;
        this.mainHandler = mainHandler;
    }

    @Override
    public final void onItemSelected(DialogInterface dialog, int which) {
        Utils.onCollectionGroupChosen(this.collection, this.label, this.positions, this.defaults, this.activity, this.confirmFlag, this.cancelFlag, this.selections, this.handler, this.mainHandler, dialog, which);
    }
}
