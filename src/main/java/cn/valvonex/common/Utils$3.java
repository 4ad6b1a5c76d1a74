package cn.valvonex.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

class Utils$3 implements DialogInterface.OnClickListener {
    Context context;
    String[] names;
    int[] indexes;
    int toastResId;
    Handler handler;
    int requestCode;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // indexes[0] holds the chosen position and must be set first.
        String newCache = names[indexes[0]];
        if (!Utils.setVideoCacheSdPath(context, newCache)) {
            // On failure, this shows a toast if permissions exist, otherwise requests them from an
            // Activity.
            if (Utils.hasStoragePermissions(context)) {
                Utils.showToastRes(context, toastResId, true);
            } else if (context instanceof Activity) {
                Utils.requestStoragePermissions((Activity) context, requestCode);
            }
        }
        // Message 1 carries the chosen path even when setting it failed.
        if (handler != null) {
            handler.obtainMessage(1, newCache).sendToTarget();
        }
    }
}
