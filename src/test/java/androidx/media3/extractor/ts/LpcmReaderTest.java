/*
 * Drives one LpcmReader through a recording ExtractorOutput and checks what arrives: exactly one
 * format, one time-and-size pair per 12-byte unit, and the payload bytes in order. The anonymous
 * TrackOutput is the only writer of the three fields, and the assertions read them after the
 * reader's calls.
 */
package androidx.media3.extractor.ts;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A two-unit 16-bit stereo 48 kHz LPCM stream, split over two PES payloads, comes out as its format and samples. */
@RunWith(RobolectricTestRunner.class)
public class LpcmReaderTest {
    /**
     * Holds every Format the TrackOutput receives. Only one is expected, even though both units
     * carry a header.
     */
    private final List<Format> formats = new ArrayList<>();
    /**
     * Holds {timeUs, size} per sample; the flags, offset and crypto data are dropped.
     */
    private final List<long[]> samples = new ArrayList<>();
    private final ByteArrayOutputStream sampleBytes = new ByteArrayOutputStream();

    @Test
    public void readsFormatAndSamples() {
        // Header: 16-bit unit size 8, channel code 3 (stereo), rate code 1 (48 kHz), depth code 1 (16 bit).
        byte[] unit1 = {0, 8, 0x31, 0x40, 1, 2, 3, 4, 5, 6, 7, 8};
        // Each unit is 12 bytes: 4 header bytes, then the 8 bytes its size field gives. So only
        // bytes 1 through 16 should reach sampleBytes.
        byte[] unit2 = {0, 8, 0x31, 0x40, 9, 10, 11, 12, 13, 14, 15, 16};
        byte[] stream = new byte[24];
        System.arraycopy(unit1, 0, stream, 0, 12);
        System.arraycopy(unit2, 0, stream, 12, 12);

        LpcmReader reader = new LpcmReader("deu");
        reader.e(new ExtractorOutput() {
            @Override public TrackOutput track(int id, int type) {
                assertEquals(C.TRACK_TYPE_AUDIO, type);
                return new TrackOutput() {
                    @Override public void c(Format format) { formats.add(format); }
                    @Override public void b(ParsableByteArray data, int length) {
                        byte[] b = new byte[length];
                        data.m(b, 0, length);
                        sampleBytes.write(b, 0, length);
                    }
                    @Override public void f(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                        samples.add(new long[] {timeUs, size});
                    }
                };
            }
            @Override public void endTracks() {}
        }, new TsPayloadReader.TrackIdGenerator(1, 0x1100, 1));
        // The expected first sample time, 1000, is the first value passed here.
        reader.f(1000, 0);
        // Cutting at 14 puts all of unit 1 and two bytes of unit 2's header in the first payload,
        // so the split header must be carried over.
        reader.a(new ParsableByteArray(Arrays.copyOfRange(stream, 0, 14)));
        reader.a(new ParsableByteArray(Arrays.copyOfRange(stream, 14, 24)));
        reader.d(false);

        assertEquals(1, formats.size());
        Format format = formats.get(0);
        assertEquals("audio/raw", format.h4);
        assertEquals(2, format.u4);
        assertEquals(48000, format.v4);
        assertEquals(C.ENCODING_PCM_16BIT_BIG_ENDIAN, format.w4);
        assertEquals("deu", format.language);
        // 0x1100, given to the TrackIdGenerator, is 4352 in decimal, and 1 is its first argument.
        assertEquals("1/4352", format.id);
        // 8 bytes of 16-bit stereo are 2 frames: 41 us at 48 kHz.
        assertArrayEquals(new long[] {1000, 8}, samples.get(0));
        // 2 frames at 48000 Hz take 41.67 us. The expected 1041 means the step is truncated, not
        // rounded.
        assertArrayEquals(new long[] {1041, 8}, samples.get(1));
        assertEquals(2, samples.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, sampleBytes.toByteArray());
    }
}
