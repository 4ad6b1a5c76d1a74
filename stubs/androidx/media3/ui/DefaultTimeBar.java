// Stand-in for androidx.media3 (ui DefaultTimeBar): a plain view that draws the played part of the
// duration and turns a touch drag into scrub start, move and stop.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Any touch inside this view starts a scrub, whereas the library's DefaultTimeBar starts one only
 * when the touch lands within its seek bar bounds.
 */
public class DefaultTimeBar extends View implements TimeBar {
    private final CopyOnWriteArrayList<OnScrubListener> listeners = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint();
    private long duration;
    private long position;
    private boolean scrubbing;

    public DefaultTimeBar(Context context) {
        this(context, null);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void a(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
        invalidate();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    private long positionAt(float x) {
        int width = getWidth();
        if (width <= 0 || duration <= 0) return 0;
        return (long) (Math.max(0f, Math.min(1f, x / width)) * duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || duration <= 0) return false;
        long at = positionAt(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrubbing = true;
                setPosition(at);
                for (OnScrubListener l : listeners) l.r(this, at);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrubbing) return false;
                setPosition(at);
                for (OnScrubListener l : listeners) l.G(this, at);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!scrubbing) return false;
                scrubbing = false;
                boolean canceled = event.getAction() == MotionEvent.ACTION_CANCEL;
                for (OnScrubListener l : listeners) l.K(this, at, canceled);
                return true;
            default:
                return false;
        }
    }

    /**
     * Only a grey track and the white played part are drawn here, whereas the library's
     * DefaultTimeBar also draws the buffered part and a scrubber handle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, h / 3f, getWidth(), h * 2 / 3f, paint);
        if (duration > 0) {
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, h / 3f, getWidth() * Math.min(1f, (float) position / duration), h * 2 / 3f, paint);
        }
    }
}
