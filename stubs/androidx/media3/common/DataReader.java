// Stand-in for androidx.media3.common.DataReader: reads bytes like an InputStream, C.RESULT_END_OF_INPUT at the end.
package androidx.media3.common;

import java.io.IOException;

public interface DataReader {
    int read(byte[] buffer, int offset, int length) throws IOException;
}
