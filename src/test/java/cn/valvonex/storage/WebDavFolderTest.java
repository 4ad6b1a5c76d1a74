/*
 * Tests web folders. One test browses a WebDAV share through the storage dialogs and plays one of
 * its files through the player's data-source factory. The other adds a folder through its settings
 * dialog. startDav serves a fixed in-memory tree on a loopback server and checks Basic credentials
 * on every request. It answers PROPFIND with a multistatus listing and GET with the file body from
 * an optional Range start. The first test saves the password and folder before building
 * MainActivity. It then walks roots, the share, the sub-folder and back up, confirms the checked
 * row, and reads the started Uri back through BLDataSourceFactory.
 */
package cn.valvonex.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import cn.valvonex.common.LoopbackHttp;
import cn.valvonex.common.StorageBrowseTest;
import cn.valvonex.common.Utils;
import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;
import cn.valvonex.mplayer.MainActivity;
import cn.valvonex.mplayer.R;
import cn.valvonex.player2.BLDataSourceFactory;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebDavFolderTest {
    /**
     * Sixteen bytes; the read below starts at offset 4, so 12 bytes are expected back.
     */
    static final byte[] CLIP = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** A WebDAV share at /dav/ that answers PROPFIND (depth 0 and 1) and GET with Range, for user/pw only. */
    static HttpServer startDav() throws IOException {
        // TreeMap keeps keys sorted, so PROPFIND entries come out in key order. A null value marks
        // a collection; a byte array is a file with that content.
        Map<String, byte[]> tree = new TreeMap<>();
        tree.put("/dav/", null);
        tree.put("/dav/sub/", null);
        tree.put("/dav/clip.mp4", CLIP);
        tree.put("/dav/sub/inner.mp3", new byte[3]);
        HttpServer server = LoopbackHttp.start();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other Authorization value, or none, gets 401 with an empty body before the path
            // is even looked up.
            String auth = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8));
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                LoopbackHttp.send(exchange, 401, new byte[0]);
            } else if (!tree.containsKey(path)) {
                // Paths must match a key exactly, so "/dav/sub" without its trailing slash gets
                // 404.
                LoopbackHttp.send(exchange, 404, new byte[0]);
            } else if ("PROPFIND".equals(exchange.getRequestMethod())) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
                for (Map.Entry<String, byte[]> e : tree.entrySet()) {
                    // rest is the key with the requested path's length cut off; Math.min stops
                    // substring from failing when the key is shorter than the path. For path
                    // "/dav/", the key "/dav/sub/" gives "sub/" (slash last, so a child), while
                    // "/dav/sub/inner.mp3" gives "sub/inner.mp3" (inner slash, so a grandchild and
                    // skipped).
                    String rest = e.getKey().substring(Math.min(path.length(), e.getKey().length()));
                    // Children are listed only when the Depth header is "1"; with Depth 0 or no
                    // header the listing holds just the requested entry.
                    boolean child = e.getKey().startsWith(path) && !rest.isEmpty()
                            && (rest.indexOf('/') < 0 || rest.indexOf('/') == rest.length() - 1) && "1".equals(exchange.getRequestHeaders().getFirst("Depth"));
                    if (e.getKey().equals(path) || child) {
                        // Collections carry only a resourcetype with collection; files carry only
                        // getcontentlength, e.g. 16 for clip.mp4.
                        xml.append("<d:response><d:href>").append(e.getKey()).append("</d:href><d:propstat><d:prop>")
                                .append(e.getValue() == null ? "<d:resourcetype><d:collection/></d:resourcetype>"
                                        : "<d:getcontentlength>" + e.getValue().length + "</d:getcontentlength>")
                                .append("</d:prop></d:propstat></d:response>");
                    }
                }
                // 207 is the WebDAV Multi-Status code.
                LoopbackHttp.send(exchange, 207, xml.append("</d:multistatus>").toString().getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] body = tree.get(path);
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Only the start offset is read: "bytes=4-" or "bytes=4-15" both give 4, and the
                // whole tail from there is sent.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                // The status is 206 whenever a Range header is present and 200 otherwise.
                LoopbackHttp.send(exchange, range == null ? 200 : 206, Arrays.copyOfRange(body, from, body.length));
            }
        });
        return server;
    }

    @Test
    public void webDavFolderIsBrowsedThroughPropfindAndItsFilePlaysThroughWebDavDataSource() throws Exception {
        HttpServer server = startDav();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // As the settings dialog stores it: the password among the secrets, under the folder's id.
            assertTrue(WebFolderUtils.saveEntry(app, Collections.EMPTY_MAP, new int[]{7}, "pw"));
            // The last argument "7" is the path, which the second test shows is the key of the
            // password in the secrets, matching the entry saved above. Id 7 reappears as the
            // authority of the played Uri.
            WebFolderSettings settings = new WebFolderSettings(7, "webdav", "NAS",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/dav/", "user", "7");
            assertTrue(WebFolderUtils.addFolder(app, settings, new ArrayList()));
            // The activity is built only after the folder is stored so the roots list includes it.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog roots = StorageBrowseTest.openStorageRoots(activity);
            // Folder rows are the folder emoji, two spaces and the name. nas > 0 also requires
            // some other root to be listed ahead of it.
            int nas = StorageBrowseTest.rows(roots).indexOf("\uD83D\uDCC1  NAS");
            assertTrue(StorageBrowseTest.rows(roots).toString(), nas > 0);
            shadowOf(roots).clickOnItem(nas);
            // awaitDialog waits for the dialog that follows roots, whose rows come from a PROPFIND
            // to the server.
            AlertDialog dav = StorageBrowseTest.awaitDialog(roots);
            // Sorted by the shown names.
            assertEquals(Arrays.asList("\uD83D\uDCC1  ..", "clip.mp4", "\uD83D\uDCC1  sub"), StorageBrowseTest.rows(dav));

            // Row 2 of the sorted list is the "sub" folder; in it, row 0 ".." leads back to /dav/.
            shadowOf(dav).clickOnItem(2);
            AlertDialog sub = StorageBrowseTest.awaitDialog(dav);
            assertEquals(Arrays.asList("\uD83D\uDCC1  ..", "inner.mp3"), StorageBrowseTest.rows(sub));
            shadowOf(sub).clickOnItem(0);
            AlertDialog up = StorageBrowseTest.awaitDialog(sub);
            assertEquals(StorageBrowseTest.rows(dav), StorageBrowseTest.rows(up));

            // The one media row comes checked; OK hands it to the player.
            assertTrue(up.getListView().isItemChecked(1));
            up.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent started = StorageBrowseTest.awaitStarted(activity);
            // The player gets its Uris as a Parcelable array under "video_list"; the clip is the
            // first.
            Parcelable[] uris = started.getParcelableArrayExtra("video_list");
            Uri uri = (Uri) uris[0];
            // The authority is the folder id, not the server's host and port.
            assertEquals("webdav://7", uri.getScheme() + "://" + uri.getAuthority());
            assertEquals("clip.mp4", uri.getLastPathSegment());

            // The player opens it through the application's data-source candidates, from byte 4 on.
            DataSource source = new BLDataSourceFactory(app, uri, null).createDataSource();
            // open returns the bytes left: length -1 means to the end, so 16 - 4 = 12.
            assertEquals(CLIP.length - 4, source.open(new DataSpec(uri, 4, -1)));
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // A 5-byte buffer makes the loop read 5, 5 and 2 bytes before -1.
            byte[] buffer = new byte[5];
            for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
                read.write(buffer, 0, n);
            }
            source.close();
            assertArrayEquals(Arrays.copyOfRange(CLIP, 4, CLIP.length), read.toByteArray());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Clicks a form row, idles the main looper so that row's input dialog shows, types into the
     * EditText that is the first child of that dialog's view, and confirms it. The idle after
     * confirming lets the form take the new value before the next call.
     */
    static void enter(AlertDialog form, int row, String text) {
        shadowOf(form).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWebFolderAddedInItsSettingsDialogIsKeptWithItsPasswordAmongTheSecrets() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The roots list's neutral button lists the web folders; its neutral button adds one.
        StorageBrowseTest.openStorageRoots(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idled so the folders dialog is shown before it is taken as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog folders = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        folders.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Rows 1, 3, 4 and 5 take name, URL, user and password. Rows 0 and 2 are left untouched,
        // yet the saved scheme still comes out as "webdav" below.
        enter(form, 1, "NAS");
        enter(form, 3, "http://127.0.0.1:8080/dav/");
        enter(form, 4, "user");
        enter(form, 5, "pw");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The folders list dialog is refreshed in place, with the new folder as its first item.
        assertEquals("NAS", folders.getListView().getAdapter().getItem(0));
        List<WebFolderSettings> saved = WebFolderUtils.loadWebFolders(activity);
        assertEquals(1, saved.size());
        WebFolderSettings settings = saved.get(0);
        assertEquals("webdav", settings.scheme);
        assertEquals("http://127.0.0.1:8080/dav/", settings.url);
        // The saved path is the integer key under which the password sits in the secrets map.
        assertEquals("pw", WebFolderUtils.readSecrets(activity).get(Integer.parseInt(settings.path)));
        // and the data sources find it by id
        assertEquals(settings.url, WebFolderSettings.getById(settings.id).url);
    }
}
