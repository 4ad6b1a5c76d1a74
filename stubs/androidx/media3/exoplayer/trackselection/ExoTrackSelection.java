// Stand-in for androidx.media3 (exoplayer ExoTrackSelection): the stand-in player selects every track.
package androidx.media3.exoplayer.trackselection;

public interface ExoTrackSelection {
    interface Factory {
    }
}
