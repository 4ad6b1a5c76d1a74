/*
 * Derives the PCM data length once from format and duration, and uses it both for the total that
 * calculateFileLength reports and for the size fields that generateHeader writes, so the two
 * agree.
 */
package cn.valvonex.player2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The 44-byte header of a PCM WAV stream and the length of such a stream for a duration.
 */
public class WavHeader {
    public static final int HEADER_SIZE = 44;

    /**
     * Multiplies before dividing, in longs, to keep precision and avoid overflow. The frame size
     * is at least 1, so the rounding never divides by zero. At 44100 Hz, 2 channels, 16 bits and
     * 1010 µs, 176400 bytes/s gives 178 bytes, cut to 176, which is four-byte frames only.
     */
    private static long dataLength(int bitsPerSample, int channels, int sampleRate, long durationUs) {
        long bytesPerSecond = (long) sampleRate * channels * bitsPerSample / 8;
        long frameSize = Math.max((long) channels * bitsPerSample / 8, 1);
        // Whole frames only.
        return bytesPerSecond * durationUs / 1_000_000L / frameSize * frameSize;
    }

    /**
     * Header plus PCM data for durationUs.
     */
    public static long calculateFileLength(int bitsPerSample, int channels, int sampleRate, long durationUs) {
        return HEADER_SIZE + dataLength(bitsPerSample, channels, sampleRate, durationUs);
    }

    public static byte[] generateHeader(int sampleRate, int channels, int bitsPerSample, long durationUs) throws IOException {
        long dataLength = dataLength(bitsPerSample, channels, sampleRate, durationUs);
        ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_SIZE);
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size leaves out the 8 bytes of the tag and this field, and is capped at the
        // largest unsigned 32-bit value.
        writeInt(out, (int) Math.min(dataLength + HEADER_SIZE - 8, 0xFFFFFFFFL));
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        writeInt(out, 16);
        writeShort(out, 1); // PCM
        writeShort(out, channels);
        writeInt(out, sampleRate);
        writeInt(out, sampleRate * channels * bitsPerSample / 8);
        writeShort(out, channels * bitsPerSample / 8);
        writeShort(out, bitsPerSample);
        out.write(new byte[]{'d', 'a', 't', 'a'});
        writeInt(out, (int) Math.min(dataLength, 0xFFFFFFFFL));
        return out.toByteArray();
    }

    /**
     * Little-endian: write(int) keeps only the low 8 bits, so each shift emits the next byte.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
