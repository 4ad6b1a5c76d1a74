package cn.valvonex.player2;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Feeds every touch to both the gesture and scale detectors and consumes it. The view's click
 * therefore only comes from the posted performClick.
 */
class Player2Activity$15 implements View.OnTouchListener {
    final Player2Activity activity;
    final boolean[] multiTouch;
    final Point startPoint;
    final View view;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    private boolean doubleTapReady;

    Player2Activity$15(Player2Activity activity, boolean[] multiTouch, Point point, View view) {
        this.activity = activity;
        this.multiTouch = multiTouch;
        startPoint = point;
        this.view = view;
        gestureDetector = new GestureDetector(activity, new Player2Activity$15$1(this));
        scaleDetector = new ScaleGestureDetector(activity, new Player2Activity$15$2(this));
        doubleTapReady = enableDoubleTap();
    }

    private boolean enableDoubleTap() {
        gestureDetector.setOnDoubleTapListener(new Player2Activity$15$3(this));
        return true;
    }

    @Override
    public boolean onTouch(View v, @NonNull MotionEvent event) {
        if (!doubleTapReady) {
            return false;
        }
        // Sticky for the gesture: once a second finger appears, the flag stays true until onDown
        // resets it, which blocks dragging, long press and single tap.
        multiTouch[0] = multiTouch[0] || event.getPointerCount() > 1;
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
