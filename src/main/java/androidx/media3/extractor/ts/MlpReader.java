/*
 * Parses an audio elementary stream in which a major sync header, found by an 8-byte signature
 * check, supplies the format and the size of each access unit. Input passed to a moves through
 * four states: 0 searches for the signature, 1 gathers at least 32 header bytes into syncBuffer
 * and verifies them with a 16-bit CRC, 2 copies sampleSize bytes of one unit and passes the
 * finished unit to rechunker.c, and 3 finds the next unit's size from either a new signature or a
 * substream directory whose XOR check passes. pendingBuffer carries bytes between calls when a
 * check window spans two payloads, and bytesRead is shared by the header-filling and unit-copying
 * steps. Every call to e, c and f is also forwarded to the embedded Ac3Reader, which takes input
 * whose leading bytes match isAc3SyncWord.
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
import androidx.media3.extractor.TrueHdSampleRechunker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@UnstableApi
public final class MlpReader implements ElementaryStreamReader {
    /**
     * A 16-bit, non-reflected table for polynomial 45 with 257 entries, built once and used by
     * checkCrc for every major sync header.
     */
    private static final int[] crcTable = generateCrcTable(0, 16, 45, 257);
    private Format format;
    private TrackOutput output;
    /**
     * Size in bytes of the unit copied in state 2; set from the header in readMajorSync or by
     * findAccessUnitSize in state 3.
     */
    private int sampleSize;
    private final TrueHdSampleRechunker rechunker;
    /**
     * Set when a signature starts a unit; the next completed unit gets flag 1 and the flag is then
     * cleared.
     */
    private boolean keyframePending;
    private final Ac3Reader ac3Reader;
    private final String language;
    private final String tag;
    /**
     * Holds the signature and header bytes, starting at 32 bytes, and in state 3 the window
     * examined for the next unit.
     */
    private final ParsableByteArray syncBuffer;
    /**
     * Bytes kept from an earlier call because a check window needed more data; they are used
     * before new input.
     */
    private final ParsableByteArray pendingBuffer;
    private String formatId;
    /**
     * Parser stage from 0 to 3, advanced by a.
     */
    private int state;
    /**
     * Shared count: bytes gathered in syncBuffer during states 0 and 1, and bytes of the current
     * unit during state 2.
     */
    private int bytesRead;
    /**
     * Taken from the last accepted header; tells findSyncWordOffset how many directory entries to
     * XOR.
     */
    private int substreamCount;
    private MajorSyncInfo majorSyncInfo;
    private long timeUs;
    /**
     * Time of the unit being copied, taken from timeUs when its first bytes arrive and unset again
     * once the unit is passed on.
     */
    private long sampleTimeUs;

    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.TYPE_USE})
    private @interface State {
    }

    /**
     * Values parsed from one major sync header; only parseMajorSync creates them.
     */
    public static final class MajorSyncInfo {
        public final String mimeType;
        public final int channelCount;
        public final int sampleRate;
        public final int sampleSize;
        public final int bitrate;
        boolean hasDolbyAtmos;
        public final int sampleCount;
        public final int substreamCount;

        @StreamType
        public final int streamType;

        private MajorSyncInfo(String mimeType, boolean hasDolbyAtmos, int streamType, int channelCount, int sampleRate, int sampleSize, int bitrate, int sampleCount, int substreamCount) {
            this.mimeType = mimeType;
            this.hasDolbyAtmos = hasDolbyAtmos;
            this.streamType = streamType;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.sampleSize = sampleSize;
            this.bitrate = bitrate;
            this.sampleCount = sampleCount;
            this.substreamCount = substreamCount;
        }

        @Retention(RetentionPolicy.SOURCE)
        @Documented
        @Target({ElementType.TYPE_USE})
        public @interface StreamType {
        }
    }

    /**
     * Both timestamps start unset; pendingBuffer starts at 7 bytes, the most findSyncFrame keeps
     * while fewer than 8 are available.
     */
    public MlpReader(String language) {
        this.tag = "MlpReader";
        this.syncBuffer = new ParsableByteArray(new byte[32], 0);
        this.pendingBuffer = new ParsableByteArray(new byte[7], 0);
        this.state = 0;
        this.sampleTimeUs = -9223372036854775807L;
        this.timeUs = -9223372036854775807L;
        this.language = language;
        this.ac3Reader = new Ac3Reader(language);
        this.rechunker = new TrueHdSampleRechunker();
    }

    /**
     * The Ac3Reader receives the same generator after this reader has taken its own track and
     * format id.
     */
    @Override
    public void e(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator trackIdGenerator) {
        trackIdGenerator.a();
        this.formatId = trackIdGenerator.b();
        this.output = extractorOutput.track(trackIdGenerator.c(), 1);
        this.ac3Reader.e(extractorOutput, trackIdGenerator);
    }

    /**
     * Clears the header, both buffers, the rechunker, the timestamps and the Ac3Reader, so parsing
     * restarts at the signature search.
     */
    @Override
    public void c() {
        this.majorSyncInfo = null;
        this.state = 0;
        this.bytesRead = 0;
        this.syncBuffer.U(this.syncBuffer.f(), 0);
        this.pendingBuffer.U(this.pendingBuffer.f(), 0);
        this.rechunker.b();
        this.sampleTimeUs = -9223372036854775807L;
        this.timeUs = -9223372036854775807L;
        this.ac3Reader.c();
    }

    @Override
    public void d(boolean isEndOfInput) {
    }

    /**
     * The same PES time goes to the Ac3Reader so either path can time its output.
     */
    @Override
    public void f(long pesTimeUs, int flags) {
        this.timeUs = pesTimeUs;
        this.ac3Reader.f(pesTimeUs, flags);
    }

    @Override
    public void a(ParsableByteArray parsableByteArray) {
        Assertions.k(this.output);
        while (parsableByteArray.b() > 0) {
            // Whenever ac3Reader.f is 1 or 2, input goes to ac3Reader.a and the states below are
            // skipped.
            if (this.ac3Reader.f == 1 || this.ac3Reader.f == 2) {
                this.ac3Reader.a(parsableByteArray);
            } else {
                switch (this.state) {
                    case 0:
                        // A signature means the unit after the header starts at a sync point, so
                        // keyframePending is set.
                        if (findSyncFrame(parsableByteArray)) {
                            this.state = 1;
                            this.keyframePending = true;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        int majorSyncSize = readMajorSync(parsableByteArray);
                        // A positive result is the header length; those syncBuffer bytes are
                        // passed to output ahead of the unit body, and both buffers are reset for
                        // state 2.
                        if (majorSyncSize > 0) {
                            this.syncBuffer.W(0);
                            this.output.b(this.syncBuffer, majorSyncSize);
                            this.syncBuffer.U(this.syncBuffer.f(), 0);
                            this.pendingBuffer.U(this.pendingBuffer.f(), 0);
                            this.state = 2;
                            this.rechunker.d(true);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        // The time is captured when the unit's first bytes arrive, so a unit
                        // spanning PES packets keeps the earlier time.
                        if (this.sampleTimeUs == -9223372036854775807L) {
                            this.sampleTimeUs = this.timeUs;
                        }
                        // Bytes kept over from state 3 belong to this unit and go out before any
                        // new input.
                        if (this.pendingBuffer.b() > 0) {
                            int pendingBytes = Math.min(this.pendingBuffer.b(), this.sampleSize - this.bytesRead);
                            this.output.b(this.pendingBuffer, pendingBytes);
                            this.bytesRead += pendingBytes;
                        }
                        int inputBytes = Math.min(parsableByteArray.b(), this.sampleSize - this.bytesRead);
                        this.output.b(parsableByteArray, inputBytes);
                        this.bytesRead += inputBytes;
                        if (this.bytesRead == this.sampleSize) {
                            Assertions.i(this.sampleTimeUs != -9223372036854775807L);
                            int sampleFlags = this.keyframePending ? 1 : 0;
                            this.keyframePending = false;
                            // Example: a 640-byte unit that began in a PES timed t is passed on at
                            // t, with flag 1 only when a signature came before it.
                            this.rechunker.c(this.output, this.sampleTimeUs, sampleFlags, this.sampleSize, 0, null);
                            this.sampleTimeUs = -9223372036854775807L;
                            this.state = 3;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        // The first bytes of the new unit, up to sampleSize, are passed from
                        // syncBuffer, so bytesRead already counts them when state 2 resumes.
                        this.sampleSize = findAccessUnitSize(parsableByteArray);
                        if (this.sampleSize > 0) {
                            this.bytesRead = Math.min(this.syncBuffer.b(), this.sampleSize);
                            this.output.b(this.syncBuffer, this.bytesRead);
                            parsableByteArray.X(parsableByteArray.b());
                            // Window bytes past those are set into pendingBuffer so state 2 writes
                            // them first; otherwise pendingBuffer is emptied.
                            if (this.syncBuffer.b() > 0) {
                                this.pendingBuffer.U(this.syncBuffer.f(), this.syncBuffer.h());
                                this.pendingBuffer.W(this.syncBuffer.g());
                            } else {
                                this.pendingBuffer.U(this.pendingBuffer.f(), 0);
                            }
                            this.state = 2;
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
    }

    /**
     * Slides an 8-byte window over pendingBuffer followed by the input until checkSignature
     * matches. When both together hold fewer than 8 bytes, the input is appended to pendingBuffer
     * and false is returned, so a signature split across calls is still found. On a match the 8
     * bytes go to the start of syncBuffer and bytesRead becomes 8 so readMajorSync continues the
     * header from there; the matched bytes are taken from pendingBuffer first, then from the
     * input.
     */
    private boolean findSyncFrame(ParsableByteArray parsableByteArray) {
        byte[] data;
        int offset;
        int limit;
        while (parsableByteArray.b() > 0) {
            if (this.pendingBuffer.b() + parsableByteArray.b() >= 8) {
                if (this.pendingBuffer.b() > 0) {
                    // The window is built from the pending bytes plus the first input bytes, e.g.
                    // 3 pending and 5 input.
                    data = new byte[8];
                    int pendingBytes = this.pendingBuffer.b();
                    System.arraycopy(this.pendingBuffer.f(), this.pendingBuffer.g(), data, 0, pendingBytes);
                    System.arraycopy(parsableByteArray.f(), parsableByteArray.g(), data, pendingBytes, 8 - pendingBytes);
                    offset = 0;
                    limit = 8;
                } else {
                    data = parsableByteArray.f();
                    offset = parsableByteArray.g();
                    limit = parsableByteArray.h();
                }
                int signature = checkSignature(data, offset, limit);
                if (signature > 0) {
                    this.syncBuffer.d(32);
                    this.syncBuffer.U(this.syncBuffer.f(), 0);
                    System.arraycopy(data, offset, this.syncBuffer.f(), 0, 8);
                    this.syncBuffer.V(8);
                    this.bytesRead = 8;
                    int consumedFromPending = Math.min(this.pendingBuffer.b(), 8);
                    this.pendingBuffer.X(consumedFromPending);
                    parsableByteArray.X(8 - consumedFromPending);
                    return true;
                }
                // A miss drops one byte, from pendingBuffer first, so the window moves on by one.
                if (this.pendingBuffer.b() > 0) {
                    this.pendingBuffer.X(1);
                } else {
                    parsableByteArray.X(1);
                }
            } else {
                // An empty pendingBuffer is reset before appending, so its contents start at index
                // 0.
                if (this.pendingBuffer.b() == 0) {
                    ParsableByteArray pending = this.pendingBuffer;
                    pending.U(pending.f(), 0);
                }
                int remaining = parsableByteArray.b();
                this.pendingBuffer.d(this.pendingBuffer.h() + remaining);
                System.arraycopy(parsableByteArray.f(), parsableByteArray.g(), this.pendingBuffer.f(), this.pendingBuffer.h(), remaining);
                this.pendingBuffer.V(this.pendingBuffer.h() + remaining);
                parsableByteArray.X(remaining);
            }
        }
        return false;
    }

    /**
     * XORs the little-endian value in the last two bytes of the range with the CRC of the bytes
     * before them; parseMajorSync compares the result with the following two bytes. Example: with
     * majorSyncOffset 28 the CRC covers bytes 4 to 27, is XORed with bytes 28 and 29, and must
     * equal bytes 30 and 31.
     */
    int checkCrc(byte[] data, int offset, int length) {
        return readLittleEndianShort(data, (offset + length) - 2) ^ computeCrc(crcTable, 0, data, offset, length - 2);
    }

    /**
     * Byte-at-a-time table update: each byte is XORed with the low byte of crc to index the table,
     * and the entry is XORed into crc shifted right by 8. Returns -1 when the table is null or has
     * fewer than 255 entries.
     */
    public static int computeCrc(int[] table, int crc, byte[] data, int offset, int length) {
        if (table == null || table.length < 255) {
            return -1;
        }
        int end = length + offset;
        while (offset < end) {
            crc = (crc >> 8) ^ table[(data[offset] ^ crc) & 255];
            offset++;
        }
        return crc;
    }

    /**
     * Returns null for widths outside 8 to 32, a polynomial that does not fit in width bits, or
     * sizes other than 257 and 1024; otherwise fills entries 0 to 255.
     */
    public static int[] generateCrcTable(int reflected, int width, int polynomial, int tableSize) {
        int[] table = new int[tableSize];
        if (width < 8 || width > 32 || polynomial >= 1L << width) {
            return null;
        }
        if (tableSize != 257 && tableSize != 1024) {
            return null;
        }
        for (int index = 0; index < 256; index++) {
            // Reflected form: eight right shifts, XORing in the polynomial whenever the low bit is
            // set.
            if (reflected != 0) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    value = ((-(value & 1)) & polynomial) ^ (value >> 1);
                }
                table[index] = value;
            } else {
                // Normal form: the index starts in the top byte of the int, and the polynomial
                // shifted to the top is XORed in whenever the high bit is set; value >> 31 yields
                // the all-ones or zero mask.
                int value = index << 24;
                for (int bit = 0; bit < 8; bit++) {
                    value = ((value >> 31) & (polynomial << (32 - width))) ^ (value << 1);
                }
                // Non-reflected entries are stored with their bytes swapped.
                table[index] = swapBytes32(value);
            }
        }
        table[256] = 1;
        return table;
    }

    // Returns 1 if the XOR check nibble over the substream directory is valid, 0 if not
    // (or if an AC-3 sync word is found), and -1 if more data is needed.
    private int findSyncWordOffset(byte[] data, int offset, int limit, boolean checkAc3Sync) {
        if (offset + 1 >= limit) {
            return -1;
        }
        if (checkAc3Sync && data[offset] == 11 && data[offset + 1] == 119) {
            return 0;
        }
        byte parity = 0;
        int position = offset;
        // The first entry (substream -1) always spans 4 bytes; each later one spans 2, or 4 when
        // its first byte has the top bit set. Example: substreamCount 2 with both top bits clear
        // XORs 4 + 2 + 2 = 8 bytes.
        for (int substream = -1; substream < this.substreamCount; substream++) {
            if (position + 2 >= limit) {
                return -1;
            }
            parity = (byte) (((byte) (parity ^ data[position])) ^ data[position + 1]);
            if (substream >= 0 && (data[position] & 128) == 0) {
                position += 2;
            } else {
                if (position + 4 >= limit) {
                    return -1;
                }
                parity = (byte) (((byte) (parity ^ data[position + 2])) ^ data[position + 3]);
                position += 4;
            }
        }
        // The XOR of the parity byte's two nibbles must be 15 for the directory to pass.
        return ((parity ^ (parity >> 4)) & 15) == 15 ? 1 : 0;
    }

    /**
     * Needs 8 bytes, otherwise -1; the cast to int keeps only bytes offset+4 to offset+7, which
     * isMlpSyncWord compares with the sync constant.
     */
    private int checkSignature(byte[] data, int offset, int limit) {
        if (limit - offset < 8) {
            return -1;
        }
        return isMlpSyncWord((int) readBigEndianLong(data, offset)) ? 1 : 0;
    }

    /**
     * Returns -1 until the header is complete and valid. A new format is built and passed to
     * output.c only when there is none yet or the channel count, sample rate or MIME type differs
     * from the current one, so identical repeated headers do not resend it. sampleSize and
     * substreamCount are then taken from the header for states 2 and 3.
     */
    private int readMajorSync(ParsableByteArray parsableByteArray) {
        if (!fillBuffer(parsableByteArray, this.syncBuffer, 32)) {
            return -1;
        }
        this.syncBuffer.V(32);
        this.majorSyncInfo = parseMajorSync(parsableByteArray);
        if (this.majorSyncInfo == null) {
            // A header that fails its checks while input remains sends the search back to the
            // signature.
            if (parsableByteArray.b() > 0) {
                this.state = 0;
            }
            // When the header is merely incomplete the input is used up, the state stays 1 and
            // bytesRead keeps the gathered bytes, so filling resumes on the next call.
            return -1;
        }
        if (this.format == null || this.majorSyncInfo.channelCount != this.format.u4 || this.majorSyncInfo.sampleRate != this.format.v4 || !Util.areEqual(this.majorSyncInfo.mimeType, this.format.h4)) {
            // The label given to Y is set only when hasDolbyAtmos is true and there are at least 4
            // substreams; otherwise it is null.
            Format.Builder builder = new Format.Builder().W(this.formatId).i0(this.majorSyncInfo.mimeType).K(this.majorSyncInfo.channelCount).j0(this.majorSyncInfo.sampleRate).Z(this.language).Y((this.majorSyncInfo.hasDolbyAtmos && this.majorSyncInfo.substreamCount >= 4) ? "Dolby Atmos" : null).d0(this.majorSyncInfo.sampleCount);
            if ("audio/true-hd".equals(this.majorSyncInfo.mimeType)) {
                builder.J(this.majorSyncInfo.sampleCount);
            }
            this.format = builder.H();
            this.output.c(this.format);
        }
        this.sampleSize = this.majorSyncInfo.sampleSize;
        this.substreamCount = this.majorSyncInfo.substreamCount;
        return this.syncBuffer.h();
    }

    /**
     * Returns -1 until 32 bytes are present. When the low bit of byte 29 is set, the high nibble
     * of byte 30 adds that many 2-byte steps, e.g. a nibble of 2 gives 2 * 2 + 30 = 34; otherwise
     * the offset is 28.
     */
    private int findMajorSyncOffset(ParsableByteArray parsableByteArray) {
        if (!fillBuffer(parsableByteArray, this.syncBuffer, 32)) {
            return -1;
        }
        byte[] data = this.syncBuffer.f();
        if ((data[29] & 1) > 0) {
            return (((data[30] & 255) >> 4) * 2) + 30;
        }
        return 28;
    }

    /**
     * Parses only after the CRC check passes, reading bits from the start of syncBuffer: 32 bits
     * skipped, a 24-bit marker and an 8-bit stream type that must be 186, then the rate code,
     * channel masks and further fields. Any failed step returns null.
     */
    private MajorSyncInfo parseMajorSync(ParsableByteArray parsableByteArray) {
        int majorSyncOffset = findMajorSyncOffset(parsableByteArray);
        if (majorSyncOffset < 0) {
            return null;
        }
        // Fills far enough to include both 2-byte values checkCrc compares, e.g. 32 bytes for
        // offset 28.
        if (!fillBuffer(parsableByteArray, this.syncBuffer, majorSyncOffset + 4)) {
            return null;
        }
        byte[] data = this.syncBuffer.f();
        if (checkCrc(data, 4, majorSyncOffset - 2) != readLittleEndianShort(data, majorSyncOffset + 2)) {
            return null;
        }
        ParsableBitArray parsableBitArray = new ParsableBitArray(this.syncBuffer.f());
        parsableBitArray.r(32);
        if (parsableBitArray.h(24) != 16282223) {
            return null;
        }
        int streamType = parsableBitArray.h(8);
        if (streamType != 186) {
            return null;
        }
        int sampleRateCode = parsableBitArray.h(4);
        int sampleRate = sampleRateFromCode(sampleRateCode);
        parsableBitArray.r(8);
        int sixChannelCount = channelCountFromMask(parsableBitArray.h(5));
        parsableBitArray.r(2);
        int eightChannelCount = channelCountFromMask(parsableBitArray.h(13));
        // Example: rate code 0 gives 40 and code 1 gives 80; this is the value the MajorSyncInfo
        // bitrate field receives.
        int frameValue = 40 << (sampleRateCode & 7);
        parsableBitArray.r(48);
        parsableBitArray.q();
        // The 15-bit field times the sample rate plus 8; shifted right by 4 it becomes the
        // sampleCount argument.
        int peakRateValue = (parsableBitArray.h(15) * sampleRate) + 8;
        int substreams = parsableBitArray.h(4);
        parsableBitArray.r(2);
        parsableBitArray.r(2);
        boolean hasDolbyAtmos = (parsableBitArray.h(8) & 128) != 0;
        // Channel count is 8 when the atmos bit is set, else the 13-bit mask count if non-zero,
        // else the 5-bit mask count. sampleSize is twice the 12-bit value from the low nibble of
        // byte 0 and byte 1, e.g. bytes 1 and 64 give 2 * 320 = 640.
        return new MajorSyncInfo("audio/true-hd", hasDolbyAtmos, streamType, hasDolbyAtmos ? 8 : eightChannelCount > 0 ? eightChannelCount : sixChannelCount, sampleRate, combineBytes((byte) (data[0] & 15), data[1]) * 2, frameValue, peakRateValue >> 4, substreams);
    }

    // Reads into the sync buffer until it holds targetSize bytes.
    private boolean fillBuffer(ParsableByteArray source, ParsableByteArray target, int targetSize) {
        // Progress is kept in bytesRead rather than in the buffer, so bytesRead must already count
        // the bytes in syncBuffer; findSyncFrame sets it to 8.
        int bytesToRead = Math.min(source.b(), targetSize - this.bytesRead);
        // With nothing to read it still reports success if the target was reached earlier, e.g.
        // parseMajorSync asking again for 32 bytes after readMajorSync gathered them.
        if (bytesToRead <= 0) {
            return this.bytesRead >= targetSize;
        }
        target.d(targetSize);
        source.m(target.f(), this.bytesRead, bytesToRead);
        this.bytesRead += bytesToRead;
        this.syncBuffer.V(this.bytesRead);
        return this.bytesRead == targetSize;
    }

    /**
     * Makes target cover up to maxLength bytes of pending followed by input, where a negative
     * maxLength means no limit and 0 leaves target empty. With no pending bytes, or when pending
     * alone covers maxLength, nothing is copied and target is given the source array with its end
     * capped. Otherwise both parts are copied into target's own array, e.g. 3 pending and 10 input
     * bytes with no limit give 13 bytes, the first 3 from pending.
     */
    private void copyBufferedData(ParsableByteArray pending, ParsableByteArray input, ParsableByteArray target, int maxLength) {
        int firstPartLength;
        if (target == null) {
            target = new ParsableByteArray();
        } else {
            target.U(target.f(), 0);
        }
        if (maxLength == 0) {
            return;
        }
        int pendingBytes = pending.b();
        if (pendingBytes == 0) {
            int inputPosition = input.g();
            int inputLimit = input.h();
            if (maxLength > 0) {
                inputLimit = Math.min(inputLimit, inputPosition + maxLength);
            }
            target.U(input.f(), inputLimit);
            target.W(inputPosition);
            return;
        }
        if (maxLength <= 0 || pendingBytes < maxLength) {
            int totalLength = pendingBytes + input.b();
            if (maxLength > 0) {
                totalLength = Math.min(totalLength, maxLength);
            }
            firstPartLength = Math.min(totalLength, pendingBytes);
            target.d(totalLength);
            byte[] targetData = target.f();
            System.arraycopy(pending.f(), pending.g(), targetData, 0, firstPartLength);
            System.arraycopy(input.f(), input.g(), targetData, firstPartLength, totalLength - firstPartLength);
            target.V(totalLength);
            return;
        }
        int pendingPosition = pending.g();
        firstPartLength = Math.min(pending.h(), maxLength + pendingPosition);
        target.U(pending.f(), firstPartLength);
        target.W(pendingPosition);
    }

    /**
     * Each pass rebuilds the window in syncBuffer from pending plus input. Once a full signature
     * or a passing substream directory is found, it returns twice the 12-bit value in the window's
     * first two bytes; otherwise it returns -1 when the input runs out.
     */
    private int findAccessUnitSize(ParsableByteArray parsableByteArray) {
        while (parsableByteArray.b() > 0) {
            copyBufferedData(this.pendingBuffer, parsableByteArray, this.syncBuffer, -1);
            int signature = checkSignature(this.syncBuffer.f(), this.syncBuffer.g(), this.syncBuffer.h());
            if (signature > 0) {
                parsableByteArray.X(parsableByteArray.b());
                this.keyframePending = true;
                byte[] data = this.syncBuffer.f();
                int offset = this.syncBuffer.g();
                return 2 * combineBytes((byte) (data[offset] & 15), data[offset + 1]);
            }
            int syncWordResult = 0;
            if (signature == 0) {
                byte[] data = this.syncBuffer.f();
                int offset = this.syncBuffer.g();
                syncWordResult = findSyncWordOffset(data, offset, this.syncBuffer.h(), true);
                if (syncWordResult > 0) {
                    this.pendingBuffer.X(this.pendingBuffer.b());
                    parsableByteArray.X(parsableByteArray.b());
                    return 2 * combineBytes((byte) (data[offset] & 15), data[offset + 1]);
                }
                if (syncWordResult == 0) {
                    // On a failed directory check, the input goes to ac3Reader.a when ac3Reader.f
                    // is 0 and the window starts with bytes 11 and 119, or when ac3Reader.h is set
                    // and it starts with 119; otherwise one byte is dropped, from pendingBuffer
                    // first.
                    if (this.ac3Reader.f == 0 && (isAc3SyncWord(data, offset, this.syncBuffer.h()) || (this.ac3Reader.h && data[offset] == 119))) {
                        this.ac3Reader.a(parsableByteArray);
                    } else if (this.pendingBuffer.b() > 0) {
                        this.pendingBuffer.X(1);
                    } else {
                        parsableByteArray.X(1);
                    }
                }
            }
            if (signature < 0 || syncWordResult < 0) {
                // Not enough data yet: keep what was gathered for the next call.
                this.pendingBuffer.U(this.syncBuffer.f(), this.syncBuffer.h());
                this.pendingBuffer.W(this.syncBuffer.g());
                parsableByteArray.X(parsableByteArray.b());
            }
        }
        return -1;
    }

    /**
     * Adds channelCountsPerBit for each set bit among the low 13, e.g. mask 5 (bits 0 and 2) gives
     * 2 + 1 = 3.
     */
    public static int channelCountFromMask(int mask) {
        int count = 0;
        for (int bit = 0; bit < 13; bit++) {
            count += ((mask >> bit) & 1) * channelCountsPerBit[bit];
        }
        return count;
    }

    public static final int[] channelCountsPerBit = {2, 1, 1, 2, 2, 2, 2, 1, 1, 2, 2, 1, 1};

    /**
     * Code 15 gives 0; otherwise bit 3 selects 44100 or 48000 and the low three bits double it
     * that many times, e.g. 9 gives 44100 << 1 = 88200.
     */
    public static int sampleRateFromCode(int code) {
        if (code == 15) {
            return 0;
        }
        return ((code & 8) != 0 ? 44100 : 48000) << (code & 7);
    }

    public static final long[] channelMasks = {3, 4, 8, 1536, 20480, 192, 48, 256, 2048, 25769803776L, 6442450944L, 8192, 34359738368L};

    /**
     * Reverses the four bytes of value by swapping each 16-bit half and exchanging the halves.
     */
    public static int swapBytes32(int value) {
        return (swapBytes16(value) << 16) | swapBytes16(value >> 16);
    }

    /**
     * Swaps the two lowest bytes, e.g. 0x12 0x34 becomes 0x34 0x12.
     */
    public static int swapBytes16(int value) {
        return (value >> 8) & 255 | ((value << 8) & 65280);
    }

    public static boolean isAc3SyncWord(byte[] data, int offset, int limit) {
        return limit - offset >= 2 && data[offset] == 11 && data[offset + 1] == 119;
    }

    /**
     * Masks both bytes so negative values are not sign-extended, e.g. -1 and 0 give 65280.
     */
    public static int combineBytes(byte high, byte low) {
        return ((high & 255) << 8) | (low & 255);
    }

    /**
     * Low byte first, e.g. bytes 1 and 2 give 513.
     */
    public static int readLittleEndianShort(byte[] data, int offset) {
        Assertions.a(offset + 2 <= data.length);
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    /**
     * Most significant byte first, e.g. six zero bytes followed by 1 and 2 give 258.
     */
    public static long readBigEndianLong(byte[] data, int offset) {
        Assertions.a(offset + 8 <= data.length);
        long value = 0;
        for (int position = offset; position < offset + 8; position++) {
            value = (value << 8) | (data[position] & 255);
        }
        return value;
    }

    public static boolean isMlpSyncWord(int value) {
        return value == -126718022;
    }
}
