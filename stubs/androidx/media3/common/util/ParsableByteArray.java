// Stand-in for androidx.media3.common.util.ParsableByteArray: a byte array read from a position up to a limit.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.common.util;

import java.util.Arrays;

public final class ParsableByteArray {
    private byte[] data;
    private int position;
    private int limit;

    public ParsableByteArray() {
        this.data = new byte[0];
    }

    public ParsableByteArray(byte[] data) {
        this(data, data.length);
    }

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /** U: reset(data, limit), position back to 0. */
    public void U(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    /** d: ensureCapacity, keeping the bytes held. */
    public void d(int minCapacity) {
        if (minCapacity > data.length) data = Arrays.copyOf(data, minCapacity);
    }

    /** b: bytesLeft. */
    public int b() {
        return limit - position;
    }

    /** h: limit. */
    public int h() {
        return limit;
    }

    /** V: setLimit. */
    public void V(int limit) {
        Assertions.a(limit >= 0 && limit <= data.length);
        this.limit = limit;
    }

    /** g: getPosition. */
    public int g() {
        return position;
    }

    /** W: setPosition. */
    public void W(int position) {
        Assertions.a(position >= 0 && position <= limit);
        this.position = position;
    }

    /** f: getData. */
    public byte[] f() {
        return data;
    }

    /** X: skipBytes. */
    public void X(int bytes) {
        W(position + bytes);
    }

    /** m: readBytes(buffer, offset, length). */
    public void m(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    /** J: readUnsignedByte. */
    public int J() {
        return data[position++] & 0xFF;
    }
}
