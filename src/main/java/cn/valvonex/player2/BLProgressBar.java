/*
 * A ProgressBar that draws thin white vertical marks at given fractions of its width on top of its
 * normal drawing. onDraw reads the marks array on each draw. Setting new marks does not request a
 * redraw, so they appear on the next draw.
 */
package cn.valvonex.player2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BLProgressBar extends ProgressBar {
    /**
     * Fractions of the width in 0..1; null or empty draws no marks.
     */
    private float[] markPercentages = null;
    private Paint markPaint = null;

    public BLProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        markPaint = new Paint();
        markPaint.setColor(Color.WHITE);
    }

    public float[] getMarkPercentages() {
        return this.markPercentages;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Copies the reference once, so a concurrent setMarkPercentage cannot swap the array
        // mid-loop.
        float[] pps = this.markPercentages;
        if (pps == null || pps.length == 0) {
            return;
        }

        for (float percentage : pps) {
            // Skips marks within 1% of either end so they never sit on the bar's edges.
            if (percentage < 0.01f || percentage > 0.99f) {
                continue;
            }

            // Truncates to a whole pixel; width 301 at 0.5 gives 150.5, drawn at x 150.
            float x = (float) ((int) (getWidth() * percentage));

            // draw line
            canvas.drawLine(x, 1, x, (float) (getHeight() - 1), markPaint);
        }
    }

    public void setMarkPercentage(float[] markPercentages) {
        this.markPercentages = markPercentages;
    }
}
