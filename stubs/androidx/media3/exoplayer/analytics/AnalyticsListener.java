// Stand-in for androidx.media3 (exoplayer AnalyticsListener): told of the player's state changes.
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
    /** Playback state (Player.STATE_*) of the player changed. */
    default void onPlaybackStateChanged(int state) {}
}
