// Stand-in for androidx.media3 (exoplayer AudioOffloadSupport): whether a format can be offloaded.
package androidx.media3.exoplayer.audio;

public final class AudioOffloadSupport {
    public static final AudioOffloadSupport DEFAULT_UNSUPPORTED = new AudioOffloadSupport(false);

    public final boolean isFormatSupported;

    private AudioOffloadSupport(boolean isFormatSupported) {
        this.isFormatSupported = isFormatSupported;
    }
}
