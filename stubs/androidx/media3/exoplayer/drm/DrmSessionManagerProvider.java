// Stand-in for androidx.media3 (exoplayer drm): the stand-in player plays no protected media.
package androidx.media3.exoplayer.drm;

public interface DrmSessionManagerProvider {
}
