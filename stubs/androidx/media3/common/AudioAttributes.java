// Stand-in for androidx.media3.common.AudioAttributes: only the default value is used.
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {
    }
}
