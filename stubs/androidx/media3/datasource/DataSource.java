// Stand-in for androidx.media3.datasource.DataSource: a source of bytes opened on a DataSpec.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.DataReader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource extends DataReader {

    /** Makes data sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /** b: addTransferListener. */
    void b(TransferListener transferListener);

    /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    Uri getUri();

    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    /** Closes the source; the stand-in's sources report no error on close. */
    void close();
}
