/*
 * Tests Player2Activity, whose player is a MediaController, against a PlaybackService that each
 * test creates and binds by hand. Screens opened through open are kept and destroyed after each
 * test, before the service. Media are 10-second WAV files written into the cache directory. The
 * tests cover files picked on the main screen with the notification's next action, resuming from
 * history, dragging the floating window, and chapters from a cue sheet. The last two cover a
 * snapshot that is the cover image beside the file and a subtitle answer that arrives after the
 * screen has closed.
 */
package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;

import cn.valvonex.common.Await;
import cn.valvonex.common.LoopbackHttp;
import cn.valvonex.mplayer.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Player2ActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlaybackService> service;
    /**
     * Screens opened through open, destroyed after each test.
     */
    private final List<ActivityController<Player2Activity>> screens = new ArrayList<>();

    /** Robolectric creates no service on bind: the player's controller gets the binder of a created PlaybackService. */
    @Before
    public void createPlaybackService() {
        // Only created: its onBind binder is registered for the session interface intent with this
        // component, so the controller's bind gets that service.
        service = Robolectric.buildService(PlaybackService.class).create();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name), name,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    /**
     * The session's player would go on loading into the next test's setup: onDestroy releases it. A screen left open
     * would still run its chapter loading into a later test with a controller whose service is gone.
     */
    @After
    public void destroyPlaybackService() {
        // Screens first, so no screen outlives the service that its controller talks to.
        screens.forEach(ActivityController::destroy);
        service.destroy();
    }

    private Player2Activity open(Intent intent) {
        ActivityController<Player2Activity> screen = Robolectric.buildActivity(Player2Activity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** 10 s of PCM that the player plays. */
    private File wav(String name) throws Exception {
        File wav = new File(app.getCacheDir(), name);
        // With 8000 Hz, one channel and 16 bits, one second is 16000 bytes, so the 160000 zero
        // bytes appended below make the 10 s.
        Files.write(wav.toPath(), WavHeader.generateHeader(8000, 1, 16, 10_000_000L));
        Files.write(wav.toPath(), new byte[160000], StandardOpenOption.APPEND);
        return wav;
    }

    @Test
    public void filesPickedOnTheMainScreenPlayOnTheSessionAndItsNotificationsNextMovesTheScreenOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The play button opens a picker; its result, carrying two file URIs in EXTRA_STREAM, is
        // fed back as if the user had picked them.
        main.findViewById(cn.valvonex.mplayer.R.id.play_button).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(wav("one.wav")), Uri.fromFile(wav("two.wav"))))));
        // The player is started from the application, so its intent is read from the application
        // shadow.
        Intent play = Await.until("the player is started", () -> shadowOf(app).getNextStartedActivity());
        Player2Activity screen = open(play);
        // The session's own player does the playing; the screen only holds a controller to it.
        Player sessionPlayer = service.get().onGetSession(null).getPlayer();
        Await.until("the session's player plays", () -> sessionPlayer.v0() ? true : null);
        assertTrue(screen.player instanceof MediaController);
        // The first picked file plays first.
        assertEquals(Uri.fromFile(wav("one.wav")), Utils.getUri(sessionPlayer.getCurrentMediaItem()));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The next action is found by its title; its saved intent goes to the service as a start
        // command, as a tap would.
        Notification.Action next = Arrays.stream(notification.actions).filter(a -> ">?".contentEquals(a.title)).findFirst().get();
        service.withIntent(shadowOf(next.actionIntent).getSavedIntent()).startCommand(0, 1);
        // The controller hears of the change through the main looper, so the looper is idled
        // before the index is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.player.getCurrentMediaItemIndex());
        // The item's title is the file name without ".wav".
        assertEquals("two", screen.player.getCurrentMediaItem().mediaMetadata.title.toString());
    }

    @Test
    public void whatTheClosedPlayerPlayedIsContinuedFromTheMainScreen() throws Exception {
        File wav = wav("film.wav");
        Intent play = new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav), app, Player2Activity.class)
                .putExtra("title", "Film").putExtra("position", 3000L);
        // A first run is closed at once; the second run below plays the same file from 3000 ms.
        Robolectric.buildActivity(Player2Activity.class, play).setup().destroy();
        ActivityController<Player2Activity> player = Robolectric.buildActivity(Player2Activity.class, play).setup();
        // 20 rounds of 100 ms of looper time and 100 ms of real time, about 2 s of each.
        for (int i = 0; i < 20; i++) { // the player reads the file on its own thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            cn.valvonex.common.Utils.sleepQuietly(100);
        }
        // Read before destroy, to compare with what the main screen offers later.
        long position = player.get().player.K0();
        player.destroy();
        // After a restart only the history knows what played.
        ReflectionHelpers.setField(Player2ActivityDelegate.getInstance(), "resumeIntent", null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tbc = main.findViewById(cn.valvonex.mplayer.R.id.open_in_tbc);
        // The continue button is shown because the history holds the played file.
        assertEquals(View.VISIBLE, tbc.getVisibility());
        tbc.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(wav), reopened.getData());
        // Playback began at the 3000 ms extra and went on, so the saved position lies past it.
        assertTrue(position > 3000);
        assertEquals(position, reopened.getLongExtra("position", -1));
        // One entry per medium: the second run of the file replaced the first.
        assertEquals(1, cn.valvonex.common.Utils.getHistory(app).length());
    }

    @Test
    public void aDragOnTheFloatingWindowMovesTheWindowByTheDrag() {
        // Overlay permission is granted, so the menu item can open the floating window.
        ShadowSettings.setCanDrawOverlays(true);
        // No intent: the floating window needs no medium.
        Player2Activity activity = open(null);
        shadowOf(activity).clickMenuItem(R.id.menu_floating_window);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams before = new WindowManager.LayoutParams();
        // A copy, so the values before the drag stay fixed for the comparison.
        before.copyFrom(window(activity));
        View video = ReflectionHelpers.getField(activity, "videoView");
        long down = SystemClock.uptimeMillis(); // a finger drags 60 right and 30 up
        video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 120, 90, 0));
        // From (100, 100) to (160, 70): 60 right and 30 up, which must move the window by the same
        // amounts.
        video.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 160, 70, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before.x + 60, window(activity).x);
        assertEquals(before.y - 30, window(activity).y);
    }

    /** The attributes that the overlay window was last laid out with. */
    private static WindowManager.LayoutParams window(Player2Activity activity) {
        // The overlay's laid-out attributes are read by reflection from the hidden field of its
        // ViewRootImpl.
        return ReflectionHelpers.getField(activity.overlayView.getViewRootImpl(), "mWindowAttributes");
    }

    @Test
    public void theChapterMenuJumpsToTheSecondTrackOfTheCueSheetBesideTheWav() throws Exception {
        File wav = wav("album.wav");
        // The cue sheet is named after the WAV plus ".cue"; INDEX times are
        // minutes:seconds:frames, so the tracks start at 0, 4 and 7 s.
        Files.writeString(new File(app.getCacheDir(), "album.wav.cue").toPath(), "TITLE \"Album\"\nFILE \"album.wav\" WAVE\n"
                + "  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 01 00:04:00\n"
                + "  TRACK 03 AUDIO\n    TITLE \"Three\"\n    INDEX 01 00:07:00\n");
        Player2Activity player = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav), app, Player2Activity.class));
        // Waits until a current chapter exists, so the cue sheet has been read before the menu
        // opens.
        Await.until("no chapters", () -> Utils_Chapter.getCurrentChapter(player));

        shadowOf(player).clickMenuItem(R.id.menu_chapters);
        AlertDialog chapters = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, chapters.getListView().getCount());
        // Item 1 is the second track at 4 s; up to 500 ms more is allowed for playback that runs
        // after the seek.
        chapters.getListView().performItemClick(null, 1, 1);
        long position = player.player.K0();
        assertTrue(position + " ms", position >= 4000 && position < 4500);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG coding
    public void theSnapshotOfAWavIsTheCoverBesideIt() throws Exception {
        File wav = wav("song.wav");
        // A solid red 64×48 image saved as cover.jpg beside the WAV.
        Bitmap cover = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        try (OutputStream out = Files.newOutputStream(new File(app.getCacheDir(), "cover.jpg").toPath())) {
            cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Player2Activity player = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav), app, Player2Activity.class).putExtra("title", "Song"));
        // Waits for the audio format and then for artwork data, so the cover has been picked up
        // before the snapshot.
        Await.until("no cover", () -> Utils.getAudioFormat(player.player) != null ? player.player.J0().artworkData : null);

        shadowOf(player).clickMenuItem(R.id.menu_snapshot);
        assertEquals(player.getString(R.string.x1), Await.until("no answer", ShadowToast::getTextOfLatestToast));
        // The snapshot file is named from the title "Song" given as an extra.
        Bitmap snapshot = BitmapFactory.decodeFile(cn.valvonex.common.Utils.getSnapshotFile(app, "Song").getPath());
        assertEquals(64, snapshot.getWidth());
        assertEquals(48, snapshot.getHeight());
        // A tolerance of 8 allows for JPEG rounding of the red.
        assertEquals(255, Color.red(snapshot.getPixel(32, 24)), 8);
    }

    /**
     * Nothing is asserted about the screen: the test passes if a subtitle answer that arrives
     * after destroy throws nothing.
     */
    @Test
    public void aSubtitleFetchedAfterThePlayerClosedIsLeftAlone() throws Exception {
        // The latch holds the detail request until the screen is destroyed; served records that an
        // answer went out after that.
        CountDownLatch closed = new CountDownLatch(1);
        boolean[] served = {false};
        HttpServer assrt = LoopbackHttp.start();
        assrt.createContext("/v1/", ex -> {
            // Requests ending in "detail" wait in 10 ms steps until the latch opens; the others
            // are answered at once with one subtitle.
            while (ex.getRequestURI().getPath().endsWith("detail") && closed.getCount() > 0) {
                cn.valvonex.common.Utils.sleepQuietly(10);
            }
            LoopbackHttp.send(ex, 200, "{\"sub\": {\"subs\": [{\"id\": 1, \"filename\": \"film.srt\", \"url\": \"http://127.0.0.1/film.srt\"}]}}".getBytes());
            served[0] = closed.getCount() == 0;
        });
        // Points the subtitle search at this loopback server.
        System.setProperty("assrt.url", "http://127.0.0.1:" + assrt.getAddress().getPort() + "/v1/");
        ActivityController<Player2Activity> screen = Robolectric.buildActivity(Player2Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav("film.wav")), app, Player2Activity.class)).setup();
        Await.until("no player", () -> screen.get().player);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_subtitles);
        // Picking the first subtitle sends the detail request, which stays held.
        shadowOf(Await.until("no subtitles found", () -> (AlertDialog) ShadowDialog.getLatestDialog())).clickOnItem(0);
        // Destroyed while the request is held, and only then released.
        screen.destroy();
        closed.countDown();
        Await.until("no subtitle url", () -> served[0] ? true : null);
        Thread.sleep(500); // its answer reaches the closed screen
        shadowOf(Looper.getMainLooper()).idle();
        assrt.stop(0);
    }
}
