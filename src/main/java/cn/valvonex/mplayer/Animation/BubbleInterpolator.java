/*
 * Maps animation time to a damped oscillation, 1 − e^(−t/damping)·cos(frequency·t), so values
 * swing around 1 with shrinking amplitude.
 */
package cn.valvonex.mplayer.Animation;

import android.view.animation.Interpolator;

    public class BubbleInterpolator implements Interpolator
    {
        private double damping;
        private double frequency;


        public BubbleInterpolator(double damping, double frequency) { //(衰减系数，频率)
            this.damping = damping;
            this.frequency = frequency;
        }

        /**
         * 系数（阻尼振荡）
         * e ^ [-x / DAMPING ] * (-1) * COS(FREQUENCY * x)  + 1
         */
        @Override
        public float getInterpolation(float time)
        {
            // At time 0 this gives 0, and a larger damping makes the swings around 1 die out more
            // slowly.
            return (float) (-1 * Math.pow(Math.E, -time / damping) * Math.cos(frequency * time) + 1);
        }

    }
