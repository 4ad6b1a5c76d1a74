// Stand-in for androidx.media3.extractor.ts.Ac3Reader: reads AC-3 sync frames (E-AC-3 is not read) out of PES payloads.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.extractor.ts;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

public final class Ac3Reader implements ElementaryStreamReader {
    private static final int HEADER_SIZE = 8;
    private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
    private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
    private static final int[] CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

    private final String language;
    private final ParsableByteArray header = new ParsableByteArray(new byte[HEADER_SIZE], HEADER_SIZE);
    private String formatId;
    private TrackOutput output;
    private Format format;
    /** f: state (0 finding a sync word, 1 reading the header, 2 reading the frame). */
    public int f;
    private int bytesRead;
    /** h: lastByteWas0B, the first sync byte ended the previous input. */
    public boolean h;
    private int sampleSize;
    private long sampleDurationUs;
    private long timeUs = C.TIME_UNSET;

    public Ac3Reader(String language) {
        this.language = language;
    }

    @Override
    public void c() {
        f = 0;
        bytesRead = 0;
        h = false;
        timeUs = C.TIME_UNSET;
    }

    @Override
    public void e(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator generator) {
        generator.a();
        formatId = generator.b();
        output = extractorOutput.track(generator.c(), C.TRACK_TYPE_AUDIO);
    }

    @Override
    public void f(long pesTimeUs, int flags) {
        if (pesTimeUs != C.TIME_UNSET) timeUs = pesTimeUs;
    }

    @Override
    public void a(ParsableByteArray data) {
        while (data.b() > 0) {
            if (f == 0) {
                if (skipToNextSync(data)) {
                    f = 1;
                    header.f()[0] = 0x0B;
                    header.f()[1] = 0x77;
                    bytesRead = 2;
                }
            } else if (f == 1) {
                int n = Math.min(data.b(), HEADER_SIZE - bytesRead);
                data.m(header.f(), bytesRead, n);
                bytesRead += n;
                if (bytesRead == HEADER_SIZE) {
                    if (parseHeader()) {
                        header.W(0);
                        output.b(header, HEADER_SIZE);
                        f = 2;
                    } else {
                        f = 0;
                    }
                }
            } else {
                int n = Math.min(data.b(), sampleSize - bytesRead);
                output.b(data, n);
                bytesRead += n;
                if (bytesRead == sampleSize) {
                    if (timeUs != C.TIME_UNSET) {
                        output.f(timeUs, C.BUFFER_FLAG_KEY_FRAME, sampleSize, 0, null);
                        timeUs += sampleDurationUs;
                    }
                    f = 0;
                }
            }
        }
    }

    @Override
    public void d(boolean isEndOfInput) {
    }

    private boolean skipToNextSync(ParsableByteArray data) {
        while (data.b() > 0) {
            if (!h) {
                h = data.J() == 0x0B;
                continue;
            }
            int b = data.J();
            if (b == 0x77) {
                h = false;
                return true;
            }
            h = b == 0x0B;
        }
        return false;
    }

    private boolean parseHeader() {
        ParsableBitArray bits = new ParsableBitArray(header.f());
        bits.r(32);
        int fscod = bits.h(2);
        int frmsizecod = bits.h(6);
        int bsid = bits.h(5);
        bits.r(3);
        // Unlike media3's reader, which also reads E-AC-3, a bsid above 10 (as E-AC-3 streams
        // carry) fails the header here, so such a stream yields no samples and the reader goes
        // back to looking for a sync word.
        if (fscod == 3 || frmsizecod / 2 >= BITRATES.length || bsid > 10) return false;
        int acmod = bits.h(3);
        if ((acmod & 1) != 0 && acmod != 1) bits.r(2);
        if ((acmod & 4) != 0) bits.r(2);
        if (acmod == 2) bits.r(2);
        boolean lfeon = bits.g();
        int sampleRate = SAMPLE_RATES[fscod];
        int bitrate = BITRATES[frmsizecod / 2];
        int words = fscod == 0 ? bitrate * 2 : fscod == 2 ? bitrate * 3 : bitrate * 96000 / 44100 + (frmsizecod & 1);
        sampleSize = words * 2;
        sampleDurationUs = 1536 * 1000000L / sampleRate;
        int channelCount = CHANNELS[acmod] + (lfeon ? 1 : 0);
        if (format == null || format.u4 != channelCount || format.v4 != sampleRate) {
            format = new Format.Builder().W(formatId).i0("audio/ac3").K(channelCount).j0(sampleRate).Z(language).H();
            output.c(format);
        }
        return true;
    }
}
