/*
 * Checks that a cue sheet shared along with an audio track becomes that track's chapter list. The
 * test writes a two-track cue file and puts a single item for the matching track into an
 * ExoPlayer. It then hands both to Utils_Chapter through Host, a minimal playback context that
 * returns the player, the intent carrying the cue sheet URIs, and a ChapterInfo of its own.
 * Loading runs asynchronously, so the test polls until a chapter exists for item 0 and then
 * compares its title, performer, track titles and start times. Host answers every other question
 * with a fixed value or ignores it.
 */
package cn.valvonex.player2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import cn.valvonex.common.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Utils_ChapterTest {
    @Test
    public void sharedCueSheetGivesTheTrackItsChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File track = new File(app.getCacheDir(), "album.flac");
        File cue = new File(app.getCacheDir(), "album.cue");
        // Cue INDEX times are minutes:seconds:frames at 75 frames per second, so 03:20:45 is 200 s
        // plus 45/75 s, which is 200.6 s.
        Files.writeString(cue.toPath(), "PERFORMER \"Band\"\nTITLE \"Album\"\nFILE \"album.flac\" WAVE\n"
                + "  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Song\"\n    INDEX 01 03:20:45\n");
        Player player = new ExoPlayer.Builder(app).build();
        // The single item is the FLAC file that the cue sheet's FILE line names.
        player.setMediaItems(List.of(Utils.buildMediaItem(Uri.fromFile(track), null, null)), true);
        // A track shared together with its cue sheet.
        Host host = new Host(app, player, new Intent().putExtra("cue_sheet_list", new Uri[]{Uri.fromFile(cue)}));

        // Only starts the load; Await.until keeps calling getChapterForItem until it returns a
        // value other than null, or fails with "no chapters".
        Utils_Chapter.triggerFirstLoadChapters(host);
        Utils_Chapter.Chapter chapter = Await.until("no chapters", () -> Utils_Chapter.getChapterForItem(host, 0));
        assertEquals("Album", chapter.title);
        assertEquals("Band", chapter.performer);
        assertArrayEquals(new String[]{"Intro", "Song"}, chapter.titles);
        // 200600000000 is 200.6 s in nanoseconds; the first track starts at 0.
        assertArrayEquals(new long[]{0L, 200600000000L}, chapter.startTimes);
    }

    /** The playback host that the player screen or the renderer service is to Utils_Chapter. */
    static class Host implements Utils.IPlaybackContext {
        /**
         * Used for getContext and for getString's resource lookups.
         */
        final Context context;
        final Player player;
        final Intent intent;
        /**
         * Owned by this host; getPositions returns its startTimes, so they reflect whatever the
         * loaded chapters put there.
         */
        final Utils_Chapter.ChapterInfo chapterInfo = new Utils_Chapter.ChapterInfo();
        /**
         * Returned from getExtras, so the map is shared with any code that stores values through
         * it.
         */
        final Map extras = new HashMap();

        Host(Context context, Player player, Intent intent) {
            this.context = context;
            this.player = player;
            this.intent = intent;
        }

        @Override public long[] getPositions() { return chapterInfo.startTimes; }
        @Override public void refresh() { }
        /**
         * No index list is supplied, so callers get null.
         */
        @Override public int[] getIndices() { return null; }
        @Override public Player getPlayer() { return player; }
        @Override public boolean isLocal() { return false; }
        @Override public Utils_Chapter.ChapterInfo getChapterInfo() { return chapterInfo; }
        @Override public Context getContext() { return context; }
        @Override public boolean hasSubtitle() { return false; }
        @Override public long getPosition() { return 0; }
        @Override public boolean hasRange() { return false; }
        @Override public boolean isEditable() { return false; }
        @Override public Intent getIntent() { return intent; }
        @Override public String getString(int resId, Object... args) { return context.getString(resId, args); }
        /**
         * Seeks the player it is given rather than the host's own field.
         */
        @Override public void seekTo(Player player, long positionMs) { player.seekTo(positionMs); }
        @Override public void setShuffle(boolean b) { }
        /**
         * Returns the shared collection instance for this context, not a separate copy.
         */
        @Override public BLCollection getCollection() { return BLCollection.getInstance(context); }
        @Override public Map getExtras() { return extras; }
        @Override public void release3() { }
        /**
         * -1 stands for a duration the host does not know.
         */
        @Override public long getDuration2() { return -1; }
        @Override public String getSourceName() { return "test"; }
    }
}
