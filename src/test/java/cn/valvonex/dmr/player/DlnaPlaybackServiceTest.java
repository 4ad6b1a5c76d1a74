/*
 * Drives DlnaPlayer through a real media3 controller bound to DlnaPlaybackService, with every
 * Robolectric bind creating real services. playTwoItems connects the controller the way
 * MainActivity does, sets items a and b, and idles the main looper. Each test then calls the
 * controller and idles again before checking. Both tests release the controller and idle at the
 * end, so its disconnection runs before the next test.
 */
package cn.valvonex.dmr.player;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.RendererState;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A controller built as MainActivity builds it binds DlnaPlaybackService, which binds BLUpnpService (real
 * services; UPnP and the media server on this machine's loopback only), and drives the session's DlnaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlaybackServiceTest {
    @Before
    public void bindRealServices() {
        // Both properties must be set before any service starts: real service binding, and jUPnP
        // limited to the loopback interface.
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
    }

    @After
    public void clear() {
        // Cleared so that later tests in the same JVM do not inherit real binding or the
        // loopback-only setting.
        System.clearProperty("robolectric.bindRealServices");
        System.clearProperty("org.jupnp.network.useInterfaces");
    }

    /** A controller built as MainActivity builds it, with items a and b set on the session's player. */
    private static MediaController playTwoItems() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is in place before any service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_local_address", "127.0.0.1").commit();
        Bundle hints = new Bundle();
        // Connection hints tagged MainActivity present this controller to the session as
        // MainActivity's.
        hints.putString("TAG", "MainActivity");
        ListenableFuture<MediaController> future = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, DlnaPlaybackService.class))).d(hints).b();
        // The controller's future completes through main-looper work, and that work runs only when
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        MediaController controller = future.get();
        List<MediaItem> items = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            // Each item points at a name.mp3 in the cache dir; the file is never written. The name
            // is also given as the title that the listener reads later.
            items.add(DlnaUtils.buildMediaItem(app, null, null, false, Uri.fromFile(new File(app.getCacheDir(), name + ".mp3")),
                    null, new long[]{-1, 0}, null, name, null, null, null, null, null));
        }
        // After this call and the idle below, a and b are on the session's player.
        DlnaUtils.playListAt(controller, items, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void nextItemFromTheControllerReachesTheDlnaPlayer() throws Exception {
        MediaController controller = playTwoItems();
        // The listener records the title of every transition, so duplicate or missing transitions
        // change the list.
        List<String> seen = new ArrayList<>();
        controller.N(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                seen.add(mediaItem.mediaMetadata.title.toString());
            }
        });

        controller.W(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one transition, to b, is reported, and the current index is then 1.
        assertEquals(List.of("b"), seen);
        assertEquals(1, controller.getCurrentMediaItemIndex());
        controller.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRendererStoppedWhileASeekIsPendingLeavesAnEmptyPlayerThatTakesSeeks() throws Exception {
        MediaController controller = playTwoItems();
        // No idle follows this call, so it is still pending when the stop message arrives.
        controller.W(1, 0);
        RendererState.messenger.sendMessage("StopService", SystemClock.elapsedRealtime());
        shadowOf(Looper.getMainLooper()).idle();

        // After the stop, the player is empty with index 0.
        assertEquals(0, controller.getCurrentMediaItemIndex());
        assertEquals(0, controller.getMediaItemCount());
        // The call on the empty player must not fail.
        controller.W(0, 0);
        controller.release();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
