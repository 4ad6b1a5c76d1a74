/*
 * Stores a preferred refresh rate in hertz in a window's layout params.
 */
package cn.valvonex.player2;

import android.view.WindowManager;

public abstract class RefreshRateSetter {
    public static void setPreferredRefreshRate(WindowManager.LayoutParams lp, float refreshRate) {
        lp.preferredRefreshRate = refreshRate;
    }
}
