/*
 * Splits an audio/raw elementary stream into access units, each preceded by a 4-byte header that
 * gives the unit's size, channel code, sample-rate code and bit-depth code. Input passed to a runs
 * a two-state loop: state 0 looks for a header that passes every check in parseHeader, and state 1
 * copies exactly accessUnitSize bytes and then calls output.f once for the unit. Timestamps come
 * from f and advance by the computed unit duration after each unit, so several units in one PES
 * get distinct times.
 */
package androidx.media3.extractor.ts;

import androidx.media3.common.Format;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import java.nio.ByteOrder;

@UnstableApi
public final class LpcmReader implements ElementaryStreamReader {
    private TrackOutput output;
    private int sampleRate;
    private String formatId;
    private Format format;
    private int channelCount;
    private int bitDepth;
    private long timeUs;
    /**
     * Duration of one access unit in microseconds, computed by parseHeader and added to timeUs
     * after each unit.
     */
    private long frameDurationUs;
    /**
     * Bytes of the current unit handed on so far; state 1 ends when this reaches accessUnitSize.
     */
    private int bytesWritten;
    /**
     * Payload size in bytes from the first 16 header bits; a header is accepted only when this is
     * a whole number of sample frames.
     */
    private int accessUnitSize;
    /**
     * 0 while looking for a header, 1 while copying a unit's payload; any other value makes a
     * throw IllegalStateException.
     */
    private int state;
    /**
     * Keeps up to four candidate header bytes across calls, so a header split between two payloads
     * is still found.
     */
    private final ParsableByteArray headerBuffer;
    private final String language;

    public LpcmReader(String language) {
        this.language = language;
        this.headerBuffer = new ParsableByteArray(new byte[4], 0);
        // The timestamp starts unset until f supplies one.
        this.timeUs = -9223372036854775807L;
    }

    /**
     * Takes the track and format id from the generator; this must run before a, which uses output.
     */
    @Override
    public void e(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator trackIdGenerator) {
        trackIdGenerator.a();
        this.output = extractorOutput.track(trackIdGenerator.c(), 1);
        this.formatId = trackIdGenerator.b();
    }

    /**
     * Discards a partly read header or unit, so the next input is scanned for a fresh header.
     */
    @Override
    public void c() {
        this.bytesWritten = 0;
        this.state = 0;
        this.headerBuffer.V(0);
        this.timeUs = -9223372036854775807L;
    }

    @Override
    public void d(boolean isEndOfInput) {
    }

    /**
     * Each PES timestamp replaces the running time, so per-unit increments restart from the
     * packet's own time.
     */
    @Override
    public void f(long pesTimeUs, int flags) {
        this.timeUs = pesTimeUs;
    }

    @Override
    public void a(ParsableByteArray parsableByteArray) {
        Assertions.k(this.output);
        while (parsableByteArray.b() > 0) {
            // Each pass either completes a header search or copies part of a unit; bytes left
            // after a finished unit go back to header search within the same call.
            int currentState = this.state;
            if (currentState != 0) {
                if (currentState != 1) {
                    throw new IllegalStateException();
                }
                // Takes no more than the unit still needs, so one payload can hold the tail of one
                // unit and the start of the next header.
                int bytesToWrite = Math.min(parsableByteArray.b(), this.accessUnitSize - this.bytesWritten);
                this.output.b(parsableByteArray, bytesToWrite);
                int written = this.bytesWritten + bytesToWrite;
                this.bytesWritten = written;
                if (written == this.accessUnitSize) {
                    this.output.f(this.timeUs, 1, written, 0, null);
                    // Example: 1920-byte stereo 16-bit units at 48000 Hz last 10000 us, so
                    // successive units in one PES get times t, t+10000, t+20000.
                    this.timeUs += this.frameDurationUs;
                    this.state = 0;
                }
            } else if (findSyncHeader(parsableByteArray, this.headerBuffer)) {
                // Built after every accepted header from the format id, channel count, language
                // and sample rate; a 20-bit depth is passed to Util.o0 as 24.
                Format newFormat = new Format.Builder().W(this.formatId).i0("audio/raw").K(this.channelCount).Z(this.language).c0(Util.o0(this.bitDepth == 20 ? 24 : this.bitDepth, ByteOrder.BIG_ENDIAN)).j0(this.sampleRate).H();
                // Only a changed format goes to output.c, so repeated identical headers do not
                // resend it.
                if (!newFormat.equals(this.format)) {
                    this.format = newFormat;
                    this.output.c(newFormat);
                }
                // Emptying headerBuffer makes the next search start from four fresh bytes.
                this.headerBuffer.V(0);
                this.bytesWritten = 0;
                this.state = 1;
            }
        }
    }

    // Fills the 4-byte header buffer and slides it by one byte until a valid header is found.
    private boolean findSyncHeader(ParsableByteArray parsableByteArray, ParsableByteArray header) {
        while (parsableByteArray.b() > 0) {
            // Tops the candidate up to four bytes; a partial candidate stays in headerBuffer until
            // more input arrives.
            int bytesToRead = Math.min(parsableByteArray.b(), 4 - header.h());
            parsableByteArray.m(header.f(), header.h(), bytesToRead);
            header.V(header.h() + bytesToRead);
            if (header.h() >= 4) {
                if (parseHeader(header)) {
                    return true;
                }
                // The kept three bytes move to the front, so only one new byte is needed to
                // complete the next candidate.
                System.arraycopy(header.f(), 1, header.f(), 0, 3);
                header.V(3);
            }
        }
        return false;
    }

    /**
     * Reads a 16-bit size, a 4-bit channel code, a 4-bit sample-rate code and a 2-bit depth code;
     * the fields are set even on failure but are only used after a header passes.
     */
    private boolean parseHeader(ParsableByteArray parsableByteArray) {
        ParsableBitArray parsableBitArray = new ParsableBitArray(parsableByteArray.f());
        this.accessUnitSize = parsableBitArray.h(16);
        int channelCode = parsableBitArray.h(4);
        int sampleRateCode = parsableBitArray.h(4);
        int bitDepthCode = parsableBitArray.h(2);
        parsableBitArray.g();
        this.channelCount = channelCountFromCode(channelCode);
        this.sampleRate = sampleRateFromCode(sampleRateCode);
        int parsedBitDepth = bitDepthFromCode(bitDepthCode);
        this.bitDepth = parsedBitDepth;
        if (this.channelCount == -1 || this.sampleRate == -1 || parsedBitDepth == -1) {
            return false;
        }
        // Math.scalb(bitDepth, -3) divides by 8 and Math.round rounds 2.5 up, so 16, 20 and 24
        // bits give 2, 3 and 3 bytes per channel; stereo 20-bit is 6 bytes per frame.
        int bytesPerFrame = Math.round(Math.scalb(this.bitDepth, -3)) * this.channelCount;
        if (this.accessUnitSize % bytesPerFrame != 0) {
            return false;
        }
        // The frame count is an integer division, then scaled to microseconds; a unit lasting more
        // than 500000 us is treated as a false header.
        this.frameDurationUs = this.accessUnitSize / bytesPerFrame * 1000000L / this.sampleRate;
        return this.frameDurationUs <= 500000;
    }

    /**
     * Codes 1, 4 and 5 give 48000, 96000 and 192000 Hz; any other code rejects the header.
     */
    private int sampleRateFromCode(int code) {
        if (code == 1) {
            return 48000;
        }
        if (code == 4) {
            return 96000;
        }
        if (code != 5) {
            return -1;
        }
        return 192000;
    }

    /**
     * Codes 1 and 3 to 11 give 1 to 8 channels, with 4 and 5 both giving 3 and 6 and 7 both giving
     * 4; 0, 2 and codes above 11 reject the header.
     */
    private int channelCountFromCode(int code) {
        if (code == 1) {
            return 1;
        }
        if (code == 3) {
            return 2;
        }
        if (code == 4) {
            return 3;
        }
        if (code == 5) {
            return 3;
        }
        if (code == 6) {
            return 4;
        }
        if (code == 7) {
            return 4;
        }
        if (code == 8) {
            return 5;
        }
        if (code == 9) {
            return 6;
        }
        if (code != 10) {
            return code != 11 ? -1 : 8;
        }
        return 7;
    }

    /**
     * Codes 1 to 3 give 16, 20 and 24 bits; code 0 rejects the header.
     */
    private int bitDepthFromCode(int code) {
        if (code == 1) {
            return 16;
        }
        if (code == 2) {
            return 20;
        }
        return code != 3 ? -1 : 24;
    }
}
