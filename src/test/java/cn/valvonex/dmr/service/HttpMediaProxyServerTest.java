/*
 * Checks HttpMediaProxyServer end to end over HTTP on loopback. A 1000-byte file in the cache dir
 * is served through a URL built by DlnaUtils.buildMediaItem against the proxy's base path. The
 * test checks a whole response with its MIME type, a closed range, an open-ended range and an
 * unknown path. The server is stopped in finally whatever the outcome.
 */
package cn.valvonex.dmr.service;

import android.app.Application;
import android.net.Uri;

import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.player2.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpMediaProxyServerTest {
    @Test
    public void servesARegisteredFileWholeAndByRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] data = new byte[1000];
        // Byte i holds i mod 256, so a range served from the wrong offset shows up as different
        // bytes.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File file = new File(app.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), data);
        int port;
        // Binding to port 0 lets the OS pick a free port; the socket is closed again before the
        // server takes that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpMediaProxyServer server = new HttpMediaProxyServer(port, app.getCacheDir(), app);
        server.start();
        try {
            // The item's URI is built against the proxy's base path on that port, so fetching it
            // reaches the server for this file.
            String url = Utils.getUri(DlnaUtils.buildMediaItem(app, false, "http://127.0.0.1:" + port + "/upnp-object-proxy/",
                    true, Uri.fromFile(file), null, null, null, "Song", null, null, null, null, null)).toString();

            HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, whole.getResponseCode());
            assertEquals("audio/mpeg", whole.getContentType());
            assertArrayEquals(data, whole.getInputStream().readAllBytes());

            HttpURLConnection range = (HttpURLConnection) new URL(url).openConnection();
            // The range is inclusive: bytes 10 to 19 are 10 bytes, the same as copyOfRange(10,
            // 20).
            range.setRequestProperty("Range", "bytes=10-19");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 10-19/1000", range.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 10, 20), range.getInputStream().readAllBytes());

            HttpURLConnection tail = (HttpURLConnection) new URL(url).openConnection();
            // An open-ended range runs to the last byte: 990 to 999 of 1000.
            tail.setRequestProperty("Range", "bytes=990-");
            assertEquals(206, tail.getResponseCode());
            assertEquals("bytes 990-999/1000", tail.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 990, 1000), tail.getInputStream().readAllBytes());

            // A path under the proxy with an id the server never handed out gives 404.
            HttpURLConnection unknown = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/upnp-object-proxy/none/x.mp3").openConnection();
            assertEquals(404, unknown.getResponseCode());
        } finally {
            server.stop();
        }
    }
}
