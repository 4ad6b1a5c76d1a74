// Stand-in for androidx.media3.datasource.DataSpec: which bytes of which uri to read.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public static final int HTTP_METHOD_HEAD = 3;

    public final Uri uri;
    /** c: httpMethod (1 GET, 2 POST, 3 HEAD). */
    public final int c;
    /** d: httpBody. */
    public final byte[] d;
    /** f: absoluteStreamPosition (offset in the whole resource). */
    public final long f;
    public final long position;
    /** h: length, C.LENGTH_UNSET to the end. */
    public final long h;
    /** i: key. */
    public final String i;
    /** j: flags. */
    public final int j;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET);
    }

    public DataSpec(Uri uri, long position, long length) {
        this(uri, HTTP_METHOD_GET, null, position, position, length, null, 0);
    }

    public DataSpec(Uri uri, int httpMethod, byte[] httpBody, long absoluteStreamPosition, long position, long length,
            String key, int flags) {
        this.uri = uri;
        this.c = httpMethod;
        this.d = httpBody;
        this.f = absoluteStreamPosition;
        this.position = position;
        this.h = length;
        this.i = key;
        this.j = flags;
    }

    /** f: subrange(offset, length), the part starting offset bytes into this one. */
    public DataSpec f(long offset, long length) {
        if (offset == 0 && this.h == length) return this;
        return new DataSpec(uri, c, d, f + offset, position + offset, length, i, j);
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "DataSpec[" + (c == HTTP_METHOD_POST ? "POST" : c == HTTP_METHOD_HEAD ? "HEAD" : "GET") + " " + uri + ", "
                + position + ", " + h + ", " + i + ", " + j + "]";
    }

    public static final class Builder {
        private final DataSpec base;
        private long position;

        private Builder(DataSpec base) {
            this.base = base;
            this.position = base.position;
        }

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public DataSpec build() {
            return new DataSpec(base.uri, base.c, base.d, base.f - base.position + position, position, base.h, base.i, base.j);
        }
    }
}
