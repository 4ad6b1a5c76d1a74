/*
 * Callbacks for the back key, for other keys with the focused view and key code, and for touch
 * events.
 */
package cn.valvonex.common.uikit;

import android.view.MotionEvent;
import android.view.View;

public interface IKeyListener {
    void onBackKey(boolean repeated);

    void onKeyEvent(View focusedView, int keyCode);

    void onTouch(MotionEvent event);
}
