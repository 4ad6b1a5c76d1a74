/*
 * Checks that the app's data sources serve exactly the requested byte ranges from a local HTTP
 * server. Each test starts a fresh loopback server in startServer and stops it in stopServer, so
 * requests never carry over between tests. The server's handler records every Range and Referer
 * header it sees. It answers with 206 and the matching slice of a fixed 1000-byte buffer, so each
 * test can compare the bytes it reads with a slice of media. One test reads through the plain
 * input stream, one splices an init segment in front of network bytes, and one reads through the
 * parallel block reader.
 */
package cn.valvonex.player2;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import cn.valvonex.common.LoopbackHttp;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's data source chain (DefaultDataSource, BLDataSourceFactory, BLHttpDataSource) reads byte ranges over HTTP
 * with an item's headers. */
@RunWith(RobolectricTestRunner.class)
public class RangeReadTest {
    /**
     * Filled in startServer with (byte) (i * 7), so neighbouring positions hold different values
     * and a slice read from the wrong offset fails the array comparison.
     */
    private final byte[] media = new byte[1000];
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;
    private Uri uri;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < media.length; i++) media[i] = (byte) (i * 7);
        server = LoopbackHttp.start();
        server.createContext("/media.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range + " " + ex.getRequestHeaders().getFirst("Referer"));
            // The handler serves only closed ranges of the form bytes=from-to.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            m.matches();
            int from = Integer.parseInt(m.group(1)), to = Integer.parseInt(m.group(2));
            // The end of the range is inclusive, so bytes=100-399 copies media[100..400), which is
            // 300 bytes.
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
            LoopbackHttp.send(ex, 206, Arrays.copyOfRange(media, from, to + 1));
        });
        // The server picks its own port, so the URI is built only after it has started.
        uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/media.bin");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void readsTheRangeAskedFor() throws Exception {
        // The header array holds a name and then its value; offset 100 and length 300 become the
        // request bytes=100-399.
        Utils.DataSourceInputStream in = Utils.openLimitedInputStream(RuntimeEnvironment.getApplication(), uri,
                new String[] {"Referer", "http://app.test/"}, 100, 300, -1);
        assertNotNull(in);
        assertEquals(300, in.getLength());
        byte[] read = in.readAllBytes();
        in.close();

        // A single entry shows the whole range arrived in one request and carried the item's
        // Referer.
        assertEquals(List.of("bytes=100-399 http://app.test/"), ranges);
        assertArrayEquals(Arrays.copyOfRange(media, 100, 400), read);
    }

    @Test
    public void initSegmentReplacesTheBytesAtTheirOwnPositions() throws Exception {
        byte[] prefix = {-1, -2, -3, -4, -5, -6};
        DataSource source = Utils.createDataSourceFactory(RuntimeEnvironment.getApplication(), uri, null, prefix).createDataSource();
        // Asks for 8 bytes from position 2. The 6-byte prefix covers positions 0 to 5, so
        // positions 2 to 5 come from it (-3 to -6) and positions 6 to 9 come from the server.
        source.open(new DataSpec(uri, 2, 8));
        byte[] read = new byte[8];
        // The reads are split 3 + 5 so the second read crosses the boundary between prefix and
        // network bytes.
        assertEquals(3, source.read(read, 0, 3));
        assertEquals(5, source.read(read, 3, 5));
        source.close();

        assertArrayEquals(new byte[] {-3, -4, -5, -6, media[6], media[7], media[8], media[9]}, read);
    }

    @Test
    public void theParallelSourceReadsTheRangeInBlocks() throws Exception {
        BLParallelHttpDataSource source = new BLParallelHttpDataSource(null, null, 8000, 8000, true, null, 2, 300);
        assertEquals(900, source.open(new DataSpec(uri, 100, 900)));
        byte[] read = new byte[900];
        long end = System.currentTimeMillis() + 10000; // read gives 0 until the blocks bring data
        // Each read's count is added to n until all 900 bytes are in or the 10 s deadline passes;
        // a read of 0 leaves n unchanged and the loop tries again.
        for (int n = 0; n < read.length && System.currentTimeMillis() < end; ) n += source.read(read, n, read.length - n);
        // Once positions 100 to 999 have all been read, the next read must report end of input.
        assertEquals(C.RESULT_END_OF_INPUT, source.read(read, 0, 1));
        // close() is timed on its own, after every byte has arrived.
        long start = System.currentTimeMillis();
        source.close();
        assertArrayEquals(Arrays.copyOfRange(media, 100, 1000), read);
        // the probe's close pauses 2 s; the wait for the workers ends with them
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
