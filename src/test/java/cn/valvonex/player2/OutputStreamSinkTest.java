/*
 * Builds an 8-bit mono 4000 Hz WAV by hand and registers it with SessionConfig under the key
 * "tone". It serves the file through an HttpMediaProxyServer on a free port and fetches the whole
 * and the clipped playback URLs on a worker thread while the main looper is idled. A second test
 * feeds OutputStreamSink directly through an AudioPipedOutputStream and checks that nothing
 * reaches the pipe.
 */
package cn.valvonex.player2;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import cn.valvonex.common.SessionConfig;
import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.service.HttpMediaProxyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WAV playback proxy: HttpMediaProxyServer plays a PCM WAV through the player into OutputStreamSink, whose
 * pipe is the response body after a fresh WAV header; a clipped request (whole seconds in "start" and "len") gets
 * a header for just its span and the PCM of that span.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputStreamSinkTest {
    @Test
    public void proxiedWavCarriesThePcmUnchangedWholeOrClipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 4000 bytes per second times 2.1 s gives 8400; the values run 1 to 250 and, cast to byte,
        // are never 0.
        byte[] pcm = new byte[8400]; // 2.1 s of 8-bit mono at 4000 Hz; no frame is all zeros
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i % 250 + 1);
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // 44 bytes: RIFF size 36 + 8400 = 8436, a 16-byte fmt chunk with format 1 (PCM), 1
        // channel, 4000 Hz, byte rate 4000, block align 1 and 8 bits, then a data length of 8400.
        head.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(4000).putInt(4000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(pcm.length);
        File wav = new File(app.getCacheDir(), "tone.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(head.array());
            out.write(pcm);
        }
        // "tone" is the key that forms the first path segment after /upnp-object-playback/ in the
        // URL fetched below.
        SessionConfig.putStreamUri("tone", Uri.fromFile(wav), null, null);
        int port;
        // A socket on port 0 gets a free port number from the system; it is closed before the
        // server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpMediaProxyServer server = new HttpMediaProxyServer(port, app.getCacheDir(), app);
        server.start();
        try {
            String base = "http://127.0.0.1:" + port + "/upnp-object-playback/";
            byte[] got = fetch(base + "tone/tone.wav");
            // In the rebuilt header, offset 22 is the channel count, 24 the sample rate and 34 the
            // bits per sample.
            ByteBuffer header = ByteBuffer.wrap(got, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(1, header.getShort(22));
            assertEquals(4000, header.getInt(24));
            assertEquals(8, header.getShort(34));
            assertArrayEquals(pcm, Arrays.copyOfRange(got, 44, got.length));

            // The renderer's item for the clip 1 s .. 2 s (ms) asks for "?start=1&len=1"
            String clipUrl = Utils.getUri(DlnaUtils.buildMediaItem(app, true, base, true, Uri.fromFile(wav), null,
                    new long[]{1000, 1000}, null, "Tone", null, null, null, null, null)).toString();
            byte[] clip = fetch(clipUrl);
            // Offset 40 is the data chunk length: one second of this PCM is 4000 bytes.
            assertEquals(4000, ByteBuffer.wrap(clip, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            assertArrayEquals(Arrays.copyOfRange(pcm, 4000, 8000), Arrays.copyOfRange(clip, 44, clip.length));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aBufferOfOneSilentFrameIsDropped() throws Exception {
        PipedInputStream in = new PipedInputStream(4096);
        OutputStreamSink sink = new OutputStreamSink(new AudioPipedOutputStream(in));
        sink.p(new Format.Builder().i0("audio/raw").c0(C.ENCODING_PCM_16BIT).K(2).j0(44100).H(), 0, null);
        // Four zero bytes, and not one of them may reach the pipe.
        assertTrue(sink.o(ByteBuffer.wrap(new byte[4]), 0, 1));
        assertEquals(0, in.available());
    }

    /**
     * Robolectric's main looper runs only when idled, so the blocking request goes to a worker
     * thread while this thread idles the looper every 10 ms until the body is complete.
     */
    private static byte[] fetch(String url) throws Exception {
        Future<byte[]> body = Executors.newSingleThreadExecutor().submit(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return in.readAllBytes();
            }
        });
        while (!body.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return body.get();
    }
}
