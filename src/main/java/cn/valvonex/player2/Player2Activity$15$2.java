package cn.valvonex.player2;

import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;

/**
 * Single-element arrays hold per-gesture state that onScaleBegin resets.
 */
class Player2Activity$15$2 implements ScaleGestureDetector.OnScaleGestureListener {
    final Player2Activity$15 parent;
    final boolean[] enlargeFired;
    final boolean[] shrinkFired;
    final long[] scaleStartMillis;

    Player2Activity$15$2(Player2Activity$15 o) {
        parent = o;
        enlargeFired = new boolean[]{false};
        shrinkFired = new boolean[]{false};
        scaleStartMillis = new long[]{0};
    }

    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector) {
        if (enlargeFired[0] || shrinkFired[0]) {
            return true;
        }
        // A pinch with a span change beyond 95 px in one event, within 250 ms of the start, fires
        // stop or reset once. The flags then swallow the rest of that gesture. Later events pass
        // each span delta to applySettingIndex.
        int distance = (int) (detector.getCurrentSpan() - detector.getPreviousSpan());
        // A fast pinch right after the gesture starts is a one-shot action; slower ones adjust continuously.
        if (System.currentTimeMillis() - scaleStartMillis[0] < 250) {
            if (distance < -95) {
                shrinkFired[0] = true;
                parent.activity.stopPlayback(true);
            } else if (distance > 95) {
                enlargeFired[0] = true;
                Player2Activity.resetSelection(parent.activity);
            }
        } else {
            Player2Activity.applySettingIndex(parent.activity, distance);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
        enlargeFired[0] = false;
        shrinkFired[0] = false;
        scaleStartMillis[0] = System.currentTimeMillis();
        return true;
    }

    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
    }
}
