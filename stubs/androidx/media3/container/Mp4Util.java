// Stand-in for androidx.media3.container.Mp4Util: MP4 time conversion.
package androidx.media3.container;

public final class Mp4Util {
    /** Seconds between 1904-01-01 (the MP4 epoch) and 1970-01-01. */
    private static final long MP4_EPOCH_OFFSET_SECONDS = 2082844800L;

    private Mp4Util() {
    }

    /** a: MP4 time in seconds to Unix time in milliseconds. */
    public static long a(long mp4TimeSeconds) {
        return (mp4TimeSeconds - MP4_EPOCH_OFFSET_SECONDS) * 1000;
    }
}
