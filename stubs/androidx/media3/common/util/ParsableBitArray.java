// Stand-in for androidx.media3.common.util.ParsableBitArray: reads a byte array bit by bit, most significant bit first.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.common.util;

public final class ParsableBitArray {
    private final byte[] data;
    private int byteOffset;
    private int bitOffset;

    public ParsableBitArray(byte[] data) {
        this.data = data;
    }

    /** g: readBit. */
    public boolean g() {
        return h(1) == 1;
    }

    /** h: readBits(numBits), up to 32. */
    public int h(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = (data[byteOffset] >> (7 - bitOffset)) & 1;
            value = (value << 1) | bit;
            if (++bitOffset == 8) {
                bitOffset = 0;
                byteOffset++;
            }
        }
        return value;
    }

    /** q: skipBit. */
    public void q() {
        r(1);
    }

    /** r: skipBits(numBits). */
    public void r(int numBits) {
        int total = bitOffset + numBits;
        byteOffset += total / 8;
        bitOffset = total % 8;
    }
}
