/*
 * Sets a window's preferred display mode id in its layout params.
 */
package cn.valvonex.player2;

import android.view.WindowManager;

public abstract class DisplayModeSetter {
    public static void setPreferredDisplayModeId(WindowManager.LayoutParams lp, int modeId) {
        lp.preferredDisplayModeId = modeId;
    }
}
