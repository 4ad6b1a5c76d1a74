package cn.valvonex.player2;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import cn.valvonex.common.Await;
import cn.valvonex.mplayer.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Player2ActivityTest {
    @Test
    public void whatTheClosedPlayerPlayedIsContinuedFromTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File wav = new File(app.getCacheDir(), "film.wav"); // 10 s of PCM that the player plays
        Files.write(wav.toPath(), WavHeader.generateHeader(8000, 1, 16, 10_000_000L));
        Files.write(wav.toPath(), new byte[160000], StandardOpenOption.APPEND);
        Intent play = new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav), app, Player2Activity.class)
                .putExtra("title", "Film").putExtra("position", 3000L);
        Robolectric.buildActivity(Player2Activity.class, play).setup().destroy();
        ActivityController<Player2Activity> player = Robolectric.buildActivity(Player2Activity.class, play).setup();
        for (int i = 0; i < 20; i++) { // the player reads the file on its own thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            cn.valvonex.common.Utils.sleepQuietly(100);
        }
        long position = player.get().player.K0();
        player.destroy();
        // After a restart only the history knows what played.
        ReflectionHelpers.setField(Player2ActivityDelegate.getInstance(), "resumeIntent", null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tbc = main.findViewById(cn.valvonex.mplayer.R.id.open_in_tbc);
        assertEquals(View.VISIBLE, tbc.getVisibility());
        tbc.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(wav), reopened.getData());
        assertTrue(position > 3000);
        assertEquals(position, reopened.getLongExtra("position", -1));
        // One entry per medium: the second run of the file replaced the first.
        assertEquals(1, cn.valvonex.common.Utils.getHistory(app).length());
    }

    @Test
    public void theChapterMenuJumpsToTheSecondTrackOfTheCueSheetBesideTheWav() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File wav = new File(app.getCacheDir(), "album.wav"); // 10 s
        Files.write(wav.toPath(), WavHeader.generateHeader(8000, 1, 16, 10_000_000L));
        Files.write(wav.toPath(), new byte[160000], StandardOpenOption.APPEND);
        Files.writeString(new File(app.getCacheDir(), "album.wav.cue").toPath(), "TITLE \"Album\"\nFILE \"album.wav\" WAVE\n"
                + "  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 01 00:04:00\n"
                + "  TRACK 03 AUDIO\n    TITLE \"Three\"\n    INDEX 01 00:07:00\n");
        Player2Activity player = Robolectric.buildActivity(Player2Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav), app, Player2Activity.class)).setup().get();
        Await.until("no chapters", () -> Utils_Chapter.getCurrentChapter(player));

        shadowOf(player).clickMenuItem(R.id.menu_chapters);
        AlertDialog chapters = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, chapters.getListView().getCount());
        chapters.getListView().performItemClick(null, 1, 1);
        long position = player.player.K0();
        assertTrue(position + " ms", position >= 4000 && position < 4500);
    }
}
