// Stand-in for androidx.media3.datasource.DataSourceUtil: reads an opened source to its end.
package androidx.media3.datasource;

import androidx.media3.common.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads an opened source in 8192-byte chunks until C.RESULT_END_OF_INPUT and returns every byte
 * read, without closing the source.
 */
public final class DataSourceUtil {
    private DataSourceUtil() {
    }

    public static byte[] readToEnd(DataSource dataSource) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
