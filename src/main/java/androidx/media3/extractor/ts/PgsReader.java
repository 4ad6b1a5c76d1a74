/*
 * Collects an application/pgs subtitle stream into samples that end with a segment of type 128. f
 * accepts a PES packet only when bit 4 is set in its flags, keeping the first time since the last
 * sample. a passes every accepted byte to output while parseSegmentHeaders tracks segment
 * boundaries (type byte, 16-bit size, body), and d emits the gathered bytes only when the walk
 * stopped right after a type-128 segment. With split headers enabled, each payload must first
 * match two marker bytes via expectByte.
 */
package androidx.media3.extractor.ts;

import androidx.media3.common.Format;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

@UnstableApi
public final class PgsReader implements ElementaryStreamReader {
    /**
     * Marker bytes still expected at the start of a payload: 2, then 1, and 0 when none remain or
     * split headers are off.
     */
    private int headerStep;
    /**
     * True from an accepted f until the next d; a mismatched marker clears it and the rest of that
     * payload is ignored.
     */
    private boolean isActive;
    private TrackOutput output;
    /**
     * -1 expects a segment type byte, 0 and 1 read the two size bytes, and 2 walks the body.
     */
    private int parseState = -1;
    private int segmentType = -1;
    /**
     * Body bytes still to walk; the walk state persists across calls, so a segment may span
     * payloads.
     */
    private int remainingBytes = -1;
    private int sizeHighByte;
    private final String language;
    /**
     * Bytes passed to output since the last sample, carried across PES packets until d emits them.
     */
    private int bytesWritten;
    private long timeUs;
    private final boolean splitHeaderEnabled;

    public PgsReader(String language, boolean splitHeaderEnabled) {
        this.language = language;
        this.bytesWritten = 0;
        this.timeUs = -9223372036854775807L;
        this.splitHeaderEnabled = splitHeaderEnabled;
    }

    @Override
    public void e(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator trackIdGenerator) {
        trackIdGenerator.a();
        this.output = extractorOutput.track(trackIdGenerator.c(), 3);
        this.output.c(new Format.Builder().W(trackIdGenerator.b()).i0("application/pgs").Z(this.language).P(2).H());
    }

    @Override
    public void c() {
        this.isActive = false;
        this.timeUs = -9223372036854775807L;
        this.bytesWritten = 0;
        this.parseState = -1;
        this.segmentType = -1;
        this.remainingBytes = -1;
    }

    /**
     * A sample goes out only when the walk sits at a boundary after a type-128 segment; otherwise
     * bytesWritten and timeUs are kept so later packets extend the same sample.
     */
    @Override
    public void d(boolean isEndOfInput) {
        if (this.isActive) {
            Assertions.i(this.timeUs != -9223372036854775807L);
            if (this.parseState == -1 && this.segmentType == 128) {
                this.output.f(this.timeUs, 1, this.bytesWritten, 0, null);
                this.bytesWritten = 0;
                this.timeUs = -9223372036854775807L;
            }
            this.isActive = false;
        }
    }

    @Override
    public void f(long pesTimeUs, int flags) {
        // Packets without bit 4 in flags leave isActive as it was.
        if ((flags & 4) == 0) {
            return;
        }
        this.isActive = true;
        if (this.timeUs == -9223372036854775807L) {
            this.timeUs = pesTimeUs;
        }
        this.headerStep = this.splitHeaderEnabled ? 2 : 0;
    }

    @Override
    public void a(ParsableByteArray parsableByteArray) {
        if (this.isActive) {
            // With split headers the packet starts with the bytes 0x50 0x47, followed by 8 header bytes to skip.
            if (this.headerStep == 2 && !expectByte(parsableByteArray, 80)) {
                return;
            }
            if (this.headerStep == 1) {
                if (!expectByte(parsableByteArray, 71)) {
                    return;
                }
                this.parseState = 2;
                this.segmentType = 0;
                this.remainingBytes = 8;
            }
            // The walk does not move the buffer, so the bytes it walks are still passed to output
            // below.
            parseSegmentHeaders(parsableByteArray);
            int bytesLeft = parsableByteArray.b();
            this.output.b(parsableByteArray, bytesLeft);
            this.bytesWritten += bytesLeft;
        }
    }

    /**
     * Returns false without changing headerStep when the buffer is empty, so the check resumes
     * with the next payload. Otherwise it compares the value from J with expected, clears isActive
     * on a mismatch, counts the step down either way, and returns whether parsing may continue.
     */
    private boolean expectByte(ParsableByteArray parsableByteArray, int expected) {
        if (parsableByteArray.b() == 0) {
            return false;
        }
        if (parsableByteArray.J() != expected) {
            this.isActive = false;
        }
        this.headerStep--;
        return this.isActive;
    }

    // Walks the segment headers without moving the buffer position.
    private void parseSegmentHeaders(ParsableByteArray parsableByteArray) {
        byte[] data = parsableByteArray.f();
        int position = parsableByteArray.g();
        int limit = parsableByteArray.h();
        while (limit - position > 0) {
            int value = data[position] & 255;
            position++;
            switch (this.parseState) {
                case -1:
                    // Only 20, 21, 22, 23 and 128 start a segment; for any other value the state
                    // stays -1 and the next byte is tried.
                    boolean knownSegmentType = value == 22 || value == 23 || value == 20 || value == 21 || value == 128;
                    Assertions.i(knownSegmentType);
                    if (knownSegmentType) {
                        this.segmentType = value;
                        this.parseState = 0;
                    }
                    break;
                case 0:
                    this.sizeHighByte = value;
                    this.parseState = 1;
                    break;
                case 1:
                    // The size is big-endian, e.g. bytes 0 and 19 give 19; a zero size goes
                    // straight back to -1.
                    this.remainingBytes = value | (this.sizeHighByte << 8);
                    this.parseState = this.remainingBytes != 0 ? 2 : -1;
                    break;
                case 2:
                    // The current byte is the first body byte, so it is counted before skipping,
                    // e.g. size 19 walks this byte and up to 18 more.
                    this.remainingBytes--;
                    int bytesToSkip = Math.min(this.remainingBytes, limit - position);
                    position += bytesToSkip;
                    this.remainingBytes -= bytesToSkip;
                    if (this.remainingBytes == 0) {
                        this.parseState = -1;
                        break;
                    } else {
                        break;
                    }
            }
        }
    }
}
