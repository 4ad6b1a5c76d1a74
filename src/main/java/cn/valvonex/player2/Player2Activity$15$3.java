package cn.valvonex.player2;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

class Player2Activity$15$3 implements GestureDetector.OnDoubleTapListener {
    final Player2Activity$15 parent;
    Player2Activity$15$3(Player2Activity$15 o) {
        parent = o;
    }

    @Override
    public boolean onSingleTapConfirmed(@NonNull MotionEvent event) {
        if (parent.multiTouch[0]) {
            return false;
        }
        // Posted rather than called, so the click runs after this touch event has finished.
        parent.view.postDelayed(parent.view::performClick, 1);
        return true;
    }

    @Override
    public boolean onDoubleTap(@NonNull MotionEvent event) {
        return false;
    }

    /**
     * This fires for the down, moves and up of the second tap, so fullscreen may be requested
     * several times.
     */
    @Override
    public boolean onDoubleTapEvent(@NonNull MotionEvent event) {
        Player2Activity.updateFullscreen(parent.activity, true);
        return true;
    }
}
