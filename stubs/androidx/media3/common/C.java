// Stand-in for androidx.media3.common.C: the constants this project uses.
package androidx.media3.common;

/**
 * Keeps only the Media3 constants this project uses, as static fields, with the same values as in
 * Media3.
 */
public final class C {
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;

    public static final int SELECTION_FLAG_DEFAULT = 1;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    public static final int BUFFER_FLAG_KEY_FRAME = 1;
    public static final int FORMAT_HANDLED = 4;

    public static final int ENCODING_INVALID = 0;
    public static final int ENCODING_PCM_8BIT = 3;
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int ENCODING_PCM_16BIT_BIG_ENDIAN = 0x10000000;
    public static final int ENCODING_PCM_24BIT = 0x15;
    public static final int ENCODING_PCM_24BIT_BIG_ENDIAN = 0x50000000;
    public static final int ENCODING_PCM_32BIT = 0x16;
    public static final int ENCODING_PCM_32BIT_BIG_ENDIAN = 0x60000000;
    public static final int ENCODING_PCM_FLOAT = 4;

    private C() {
    }
}
