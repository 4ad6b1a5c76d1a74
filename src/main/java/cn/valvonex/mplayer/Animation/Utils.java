/*
 * Slides the children of a parent sideways by animating their RelativeLayout left margins.
 * toggleReveal checks whether the first child sits left of the parent's edge. If it does, the
 * children slide into a centred row. Otherwise they slide to the right edge and, 100 ms after the
 * animation ends, jump just past the left edge so the next call reveals them. The return value
 * tells which of the two was started.
 */
package cn.valvonex.mplayer.Animation;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class Utils {

    public static boolean toggleReveal(final ViewGroup parent) {
        if (parent == null || parent.getChildCount() == 0) { return false; }

        final boolean startsLeft;
        View firstChildView = parent.getChildAt(0);
        if (firstChildView.getX() < 0) {
            startsLeft = true;
        } else {
            startsLeft = false;
        }

        final int width = parent.getWidth();
        final int childCount = parent.getChildCount();
        final int childWidth = parent.getChildAt(0).getWidth();
        // Gap between children is the free width split over childCount + 3, capped at half a
        // child. Example: width 1000 with four 100-wide children gives min(600/7 = 85, 50) = 50,
        // so totalWidth is 550.
        int spacing = Math.min((width - (childWidth * childCount)) / (childCount + 3), childWidth / 2);
        final int totalWidth = (childWidth * childCount) + ((childCount - 1) * spacing);

        // Starting margins are captured once, so every frame interpolates from the same start
        // rather than from the previous frame's value.
        final int[] originalMargins = new int[childCount];
        for (int i = 0; i < childCount; i++) {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getChildAt(i).getLayoutParams();
            originalMargins[i] = params.leftMargin;
        }

        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // In the reveal case child i ends at (width − totalWidth)/2 + i·(childWidth +
                // spacing). With the numbers above that is 225, 375, 525 and 675; in the hide case
                // every child ends at width.
                for (int i = 0; i < childCount; i++) {
                    //The left margin of the view to take in the end.
                    int goalMargin = startsLeft ? ((width - totalWidth) / 2) + (i * (childWidth + spacing)) : width;

                    View view = parent.getChildAt(i);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    int originalMargin = originalMargins[i];
                    // Linear blend: a child at −100 heading for 225 sits at 62 when
                    // interpolatedTime is 0.5.
                    params.leftMargin = (int) ((originalMargin + (goalMargin - originalMargin) * interpolatedTime));
                    if (params.leftMargin + childWidth > width) {
                        params.rightMargin = params.leftMargin + childWidth;
                    }
                    view.setLayoutParams(params);
                }
            }
        };
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation) {
                // park the children just off the left edge
                parent.postDelayed(() -> {
                    // Only the hide case leaves the first child past the middle, so after a reveal
                    // nothing is moved.
                    if(parent.getChildAt(0).getX() > (width/2) ) {
                        for (int i = 0; i < childCount; i++) {
                            Log.d("slideChildrenToCenter", "onAnimationEnd: ");
                            View view = parent.getChildAt(i);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            int goalMargin = -childWidth;
                            params.leftMargin = goalMargin;
                            params.rightMargin = params.leftMargin + childWidth;
                            view.setLayoutParams(params);
                        }
                    }
                }, 100);
            }
        });

        parent.startAnimation(animation);

        return startsLeft;
    }

}
