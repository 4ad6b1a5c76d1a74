package cn.valvonex.player2;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

/**
 * Drag handling for the overlay window: a single-finger drag moves it, and a long press goes
 * fullscreen.
 */
class Player2Activity$15$1 implements GestureDetector.OnGestureListener {
    final Player2Activity$15 parent;
    Player2Activity$15$1(Player2Activity$15 o) {
        parent = o;
    }

    @Override
    public boolean onDown(@NonNull MotionEvent event) {
        var action = event.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            Player2Activity.toggleControls(parent.activity, true);
        }
        Player2Activity.toggleControls(parent.activity, false);
        // Resets the multi-touch flag at every gesture start and records where the overlay was
        // before the drag.
        parent.multiTouch[0] = event.getPointerCount() > 1;
        parent.startPoint.x = Player2Activity.getOverlayLayoutParams().x;
        parent.startPoint.y = Player2Activity.getOverlayLayoutParams().y;
        return false;
    }

    @Override
    public void onShowPress(@NonNull MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(@NonNull MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        if (parent.multiTouch[0]) {
            return false;
        }
        // This is the total offset from the first touch, not the per-event distance. A start of
        // (100, 200) and a finger moved 30 right and 10 up gives (130, 190).
        var x = (int) (e2.getRawX() - e1.getRawX());
        var y = (int) (e2.getRawY() - e1.getRawY());
        Player2Activity.applyBounds(parent.activity, parent.startPoint.x + x, parent.startPoint.y + y);
        return true;
    }

    @Override
    public void onLongPress(@NonNull MotionEvent event) {
        if (parent.multiTouch[0]) {
            return;
        }
        Player2Activity.updateFullscreen(parent.activity, true);
    }

    @Override
    public boolean onFling(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
