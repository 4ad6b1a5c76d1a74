// Stand-in for androidx.media3.common.PlaybackParameters: playback speed.
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    /** c: speed. */
    public final float c;

    public PlaybackParameters(float speed) {
        // Unlike Media3, non-positive speed is not rejected here.
        this.c = speed;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PlaybackParameters && ((PlaybackParameters) obj).c == c;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(c);
    }
}
