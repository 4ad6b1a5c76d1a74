// Stand-in for androidx.media3 (exoplayer AdaptiveTrackSelection): keeps the buffer durations and the
// bandwidth fraction it is made with; the stand-in player adapts nothing.
package androidx.media3.exoplayer.trackselection;

public final class AdaptiveTrackSelection {
    public static class Factory implements ExoTrackSelection.Factory {
        final int minDurationForQualityIncreaseMs;
        final int maxDurationForQualityDecreaseMs;
        final int minDurationToRetainAfterDiscardMs;
        final float bandwidthFraction;

        public Factory(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
                int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
            this.minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
            this.maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
            this.minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
            this.bandwidthFraction = bandwidthFraction;
        }
    }
}
