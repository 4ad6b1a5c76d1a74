/*
 * Exercises the Utils helpers that glue screens together, through the objects those helpers hand
 * to other parts of the app. The tests cover a folder bookmark stored in the folder collection and
 * found again by its path, and cover URIs written into an intent and read back. They also check
 * that subtitle archives are unpacked only the first time, and that a playback intent started from
 * a saved entry opens Player2Activity on the right item with its clip. The last test turns a
 * collection entry into media items. Each test builds its own state on the Robolectric
 * application.
 */
package cn.valvonex.player2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import cn.valvonex.common.DocUri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void folderPlaylistJsonIsStoredAndFoundAgain() {
        Application app = RuntimeEnvironment.getApplication();
        BLFolderCollection folders = BLFolderCollection.getInstance2(app);
        String root = "content://docs/tree/primary%3AMusic";
        // As MainActivity bookmarks a browsed folder.
        JSONObject json = Utils.buildPlaylistJson("", new String[]{"Music"}, new String[]{root});
        folders.insertItem(json, "Music", root, 1000L);

        // A negative index would mean the stored entry could not be found by its path.
        int index = folders.findIndex(root);
        assertTrue(index >= 0);
        assertEquals(root, folders.getFirstPath(index));
        assertEquals("Music", folders.getFolderName(index));
    }

    @Test
    public void sharedCoversReachThePlayerIntent() {
        Intent intent = new Intent();
        Uri[] arts = {Uri.parse("content://media/a.jpg")};
        // The cover URIs go in the third slot, beside the media URIs, and getArtUris must return
        // them unchanged.
        Utils.setUris(intent, new Uri[]{Uri.parse("content://media/a.mp3")}, null, arts, null);
        assertArrayEquals(arts, Utils.getArtUris(intent));
    }

    @Test
    public void secondArchiveIsRefusedOnceTheFirstWasUnpacked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File first = copyResource("first.rar");
        File second = copyResource("second.rar");
        // Subtitle archives shared beside a video are unpacked on a worker thread.
        List unpacked = CompletableFuture.supplyAsync(() -> Utils.extractSubtitleFiles(app, List.of(DocUri.fromFile(first)))).get();
        // The first extraction sets the flag that the second call then checks.
        assertTrue(Utils.hasUnpackedOnce(app));
        assertTrue(DocUri.toStringArray(unpacked)[0].endsWith("/first.srt"));

        CompletableFuture.supplyAsync(() -> Utils.extractSubtitleFiles(app, List.of(DocUri.fromFile(second)))).get();
        // The second archive's file must not appear under the unpack folder's "0" subfolder.
        assertFalse(new File(Utils.getUnzippedDir(app), "0/second.srt").exists());
    }

    @Test
    public void playerIntentFromUrisOpensPlayer2Activity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri[] uris = {Uri.parse("file:///sdcard/a.mp4"), Uri.parse("file:///sdcard/b.mp4")};
        // A saved entry of two items, the second clipped to 10 s from 20 s, opened at its second item.
        JSONObject source = new JSONObject("{'uris': ['file:///sdcard/a.mp4', 'file:///sdcard/b.mp4'], 'titles': ['A', 'B'], 'ranges': [-1, 0, 20, 10]}");
        Utils.openPlayer(activity, Utils.createPlaybackIntent(null, null, source, "0;1"));

        // The shadow records the intent that openPlayer started, without launching it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Resolving the intent through the manifest shows which activity would handle it.
        ResolveInfo info = activity.getPackageManager().resolveActivity(started, 0);
        assertEquals(Player2Activity.class.getName(), info.activityInfo.name);
        assertArrayEquals(uris, Utils.getIntentUris(started));

        System.setProperty("robolectric.bindRealServices", "true"); // the player binds PlaybackService
        ActivityController<Player2Activity> controller = Robolectric.buildActivity(Player2Activity.class, started).setup();
        // The property is cleared straight after setup so other tests do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
        Player player = controller.get().player;
        assertEquals(2, player.getMediaItemCount());
        assertEquals("B", player.getCurrentMediaItem().mediaMetadata.title.toString());
        // getClippingRange gives the start and then the length in milliseconds.
        assertArrayEquals(new long[]{20000, 10000}, Utils.getClippingRange(player.getCurrentMediaItem()));
        // Destroying the controller ends the activity and the player it created.
        controller.destroy();
    }

    @Test
    public void theCheckedTracksOfACollectionEntryBecomeItsMediaItems() throws Exception {
        BLCollection collection = new BLCollection(RuntimeEnvironment.getApplication());
        collection.appendItem(BLCollectionTest.src("a"), "a", "Favor", 1L, false, false);
        // The boolean array marks which of the named tracks are checked; "a" is checked, so it
        // becomes the first media item.
        List items = Utils.buildMediaItems(collection, "Favor", 0, new String[]{"a"}, new boolean[]{true});
        // The expected URI is the one BLCollectionTest.src("a") puts into the entry.
        assertEquals(Uri.parse("http://127.0.0.1/a.mp4"), Utils.getUri((MediaItem) items.get(0)));
    }

    /**
     * Copies a resource stored beside this class into the cache directory, replacing any earlier
     * copy, so that DocUri.fromFile has a real file to point at.
     */
    private static File copyResource(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (InputStream in = UtilsTest.class.getResourceAsStream(name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
