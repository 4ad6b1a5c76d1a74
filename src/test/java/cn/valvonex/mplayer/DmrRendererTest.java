/*
 * Runs the DLNA renderer and the app's controller side end to end, with real jUPnP traffic. Each
 * test gets a fresh device id and a created renderer service, then drives it through a separate
 * control point, MainActivity's DLNA dialog or a media session service. The checks cover the
 * launched player intent, transport state, position, volume or the tracks chosen. Time passes only
 * through idle(), which alternates main-looper time with real sleeps because jUPnP works on its
 * own threads. Teardown destroys the session service and control point, clears any active renderer
 * and stops the DMR service before destroying the renderer.
 */
package cn.valvonex.mplayer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaSessionService;

import cn.valvonex.common.Utils;
import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.player.DlnaPlaybackService;
import cn.valvonex.dmr.player.DlnaPlayer;
import cn.valvonex.dmr.service.BLAndroidUpnpService;
import cn.valvonex.dmr.service.BLUpnpService;
import cn.valvonex.dmr.SetNextAVTransportURI;
import cn.valvonex.player2.PlaybackService;
import cn.valvonex.player2.Player2Activity;
import cn.valvonex.player2.Player2ActivityDelegate;
import cn.valvonex.player2.WavHeader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DLNA renderer and controller on this machine: jUPnP runs on the loopback interface only
 * (its own setting org.jupnp.network.useInterfaces). Robolectric creates no service on bind, so
 * the host hands the binders of started services (BLUpnpService, DlnaPlaybackService) to bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class DmrRendererTest {
    /**
     * One music track with id 7 and an audio/mpeg resource at a loopback URL. Tests send it as the
     * metadata of SetAVTransportURI, and a copy with id 8 and next.mp3 is derived from it for the
     * next URI.
     */
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"7\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title><upnp:artist>Band</upnp:artist>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1:9/song.mp3</res></item></DIDL-Lite>";

    /**
     * JUnit builds a new instance for each test method, so every test reads the application of its
     * own run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setup and destroyed in teardown for every test.
     */
    private ServiceController<BLUpnpService> renderer;
    /**
     * Set only by the test that searches with its own control point; teardown checks it for null.
     */
    private ServiceController<AndroidUpnpServiceImpl> controlPoint;
    /**
     * The last service registered by startSessionService; teardown destroys it if there is one.
     */
    private ServiceController<? extends MediaSessionService> sessionService;

    @Before
    public void startUpnpService() {
        // jUPnP reads this setting when it starts, so it must be set before the renderer service
        // is created.
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        // A device id of this run only: other runs on this machine share the loopback multicast group.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        Utils.putStringPref(app, "pref_local_address", "127.0.0.1");
        // Robolectric's clock starts near 0; the renderer takes one launch per 2 s from boot on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only created, not started. The binder from this instance is what every bindService to
        // BLUpnpService in the test receives.
        renderer = Robolectric.buildService(BLUpnpService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLUpnpService.class),
                renderer.get().onBind(new Intent()));
    }

    @After
    public void stopUpnpServices() {
        if (sessionService != null) sessionService.destroy(); // its player would go on into the next test
        if (controlPoint != null) controlPoint.destroy();
        // An active renderer is cleared before the DMR service stops, and the renderer service is
        // destroyed only after that.
        BLAndroidUpnpService upnp = DmrApplication.getInstance().getUpnpService();
        if (upnp != null && upnp.getActiveDevice() != null) DlnaUtils.selectRenderer(app, upnp, null);
        DmrApplication.getInstance().stopDmrService(false, true);
        renderer.destroy();
        // One tick lets the stop work that was posted to the main looper run.
        idle(1);
    }

    /**
     * Each tick moves Robolectric's main looper on by 100 ms and then sleeps 100 ms of real time,
     * so both posted main-thread work and background threads progress. idle(5) is about half a
     * second of each.
     */
    private static void idle(int ticks) {
        for (int i = 0; i < ticks; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Utils.sleepQuietly(100);
        }
    }

    /** The session that a controller binds to: MainActivity's remote control, or the player's PlaybackService. */
    private void startSessionService(Class<? extends MediaSessionService> type) {
        // The binder is registered for MediaSessionService.SERVICE_INTERFACE on that component,
        // the intent a media3 controller binds with. The controller is kept in sessionService for
        // teardown.
        sessionService = Robolectric.buildService(type).create();
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name), name,
                sessionService.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    /**
     * Polls the started-activity queue up to 50 times, one tick apart, which is about 5 s of each
     * clock, since the launch follows asynchronous UPnP work. Returns null if nothing was
     * launched.
     */
    private Intent nextPlayerIntent() {
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
            idle(1);
        }
        return null;
    }

    /** The renderer's transport state, as a control point asks for it. */
    private static TransportState transportState(ControlPoint cp, Service avTransport) throws Exception {
        // Only received() fills the reference, so a failed request returns null rather than
        // throwing; get() waits for the action to finish.
        AtomicReference<TransportState> state = new AtomicReference<>();
        cp.execute(new GetTransportInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo info) {
                state.set(info.getCurrentTransportState());
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
            }
        }).get();
        return state.get();
    }

    /** The renderer, started, gets a WAV (PCM that the player plays, 10 s) with DIDL; its player runs. */
    private ActivityController<Player2Activity> playWav(BLAndroidUpnpService upnp, Service avTransport, File wav)
            throws Exception {
        // At 8000 samples/s, 1 channel and 16 bits, 10 s of audio is 8000 × 2 × 10 = 160000 bytes;
        // the zero bytes appended below are that much silence.
        Files.write(wav.toPath(), WavHeader.generateHeader(8000, 1, 16, 10_000_000L));
        Files.write(wav.toPath(), new byte[160000], StandardOpenOption.APPEND);
        // Setting a file URI with the DIDL makes the renderer launch its player. Failures are
        // ignored here and would show up as no launch intent.
        upnp.getControlPoint().execute(new SetAVTransportURI(avTransport, Uri.fromFile(wav).toString(), DIDL) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
            }
        }).get();
        // The player's PlaybackService is registered first, then the activity is built from the
        // intent the renderer launched.
        startSessionService(PlaybackService.class);
        return Robolectric.buildActivity(Player2Activity.class, nextPlayerIntent()).setup();
    }

    @Test
    public void controlPointOnLoopbackFindsRendererWhichRefusesPlayWithoutAUriAndPlaysTheUriSet() throws Exception {
        // The DMR must start and be enabled after five ticks.
        assertTrue(DmrApplication.getInstance().autoStartDmr(true, null));
        idle(5);
        assertTrue(DmrApplication.getInstance().isDmrEnabled());
        // "Start renderer" pressed again while it runs keeps it starting on the next launch.
        assertTrue(DmrApplication.getInstance().autoStartDmr(true, null));
        assertTrue(Utils.getPrefBoolean(app, "start_dmr_succeeded", false));
        // The UDN picks out this run's renderer from devices of other runs that share the loopback
        // multicast group.
        String udn = DmrApplication.getInstance().getUpnpService().getLocalDevice().getIdentity().getUdn().toString();

        // A separate jUPnP service acts as the control point; its binder is used directly rather
        // than through bindService.
        controlPoint = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        AndroidUpnpService cp = (AndroidUpnpService) controlPoint.get().onBind(new Intent());
        cp.getControlPoint().search();
        RemoteDevice found = null;
        // Waits up to 100 ticks, about 10 s of each clock, for SSDP discovery to register a device
        // with the renderer's UDN.
        for (int i = 0; i < 100 && found == null; i++) {
            idle(1);
            for (RemoteDevice d : cp.getRegistry().getRemoteDevices()) {
                if (d.getIdentity().getUdn().toString().equals(udn)) found = d;
            }
        }
        assertNotNull("renderer found by SSDP on loopback", found);
        assertEquals("MediaRenderer", found.getType().getType());
        Service avTransport = found.findService(new UDAServiceType("AVTransport"));

        AtomicReference<String> failure = new AtomicReference<>();
        cp.getControlPoint().execute(new Play(avTransport) { // nothing to play yet
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
                failure.set(msg);
            }
        }).get();
        // getAndSet clears the failure, so the next action's result is checked on its own.
        assertNotNull(failure.getAndSet(null));
        cp.getControlPoint().execute(new SetAVTransportURI(avTransport, "http://127.0.0.1:9/song.mp3", DIDL) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
                failure.set(msg);
            }
        }).get();
        assertNull(failure.get());

        // The successful SetAVTransportURI launches Player2Activity with the URI as data and
        // "DLNA" as the album title.
        Intent intent = nextPlayerIntent();
        assertNotNull(intent);
        assertEquals(Player2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/song.mp3", intent.getDataString());
        assertEquals("DLNA", intent.getStringExtra("album_title"));

        // No Play was sent after the URI was set, yet the control point sees PLAYING: setting the
        // URI started playback.
        assertEquals(TransportState.PLAYING, transportState(cp.getControlPoint(), avTransport));
    }

    @Test
    public void dlnaButtonPicksTheRendererAndAPlayRequestReachesItThroughTheProxy() throws Exception {
        // MainActivity's remote-control session is registered before the activity starts and binds
        // to it.
        startSessionService(DlnaPlaybackService.class);
        // No test code starts the renderer here; with this preference on, it must come up through
        // MainActivity and then appear in the device list.
        Utils.putBooleanPref(app, "auto_start_dmr", true);
        cn.valvonex.player2.Utils.pendingIntent = null; // a launch of another test in this JVM
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        idle(5);
        activity.onClickDlna(null);
        idle(10);
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        int local = 0; // other runs on this machine may show their renderers too
        // The local entry is the renderer's name behind the list's prefix. The loop has no bound,
        // so the local renderer must be listed.
        while (!("\uD83C\uDFE0  " + DlnaUtils.getDmrName(app)).equals(devices.getListView().getAdapter().getItem(local))) {
            local++;
        }
        shadowOf(devices.getListView()).performItemClick(local);
        idle(5);
        BLAndroidUpnpService upnp = DmrApplication.getInstance().getUpnpService();
        // Clicking the local entry makes this device the active renderer.
        assertEquals(upnp.getLocalDevice(), upnp.getActiveDevice());
        activity.findViewById(R.id.show_debug_info_button).performClick(); // the TV's way to the debug info
        assertEquals(DlnaUtils.getDmrName(app), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        File file = new File(app.getCacheDir(), "tune.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Cleared so that nextPlayerIntent returns the launch caused by playerLauncher, not an
        // earlier one.
        shadowOf(app).clearNextStartedActivities();
        // A view request for a local file goes to the selected renderer as a URL through the HTTP
        // proxy, and the renderer launches the player with that URL.
        Utils.playerLauncher.launch(activity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        Intent intent = nextPlayerIntent();
        assertNotNull(intent);
        assertEquals(Player2Activity.class.getName(), intent.getComponent().getClassName());
        // The proxied path holds an integer id, possibly negative, and file.mp3 rather than
        // tune.mp3; the title extra keeps the name without its extension.
        assertTrue(intent.getDataString(), intent.getDataString().matches(
                "http://127\\.0\\.0\\.1:58082/upnp-object-proxy/-?\\d+/file\\.mp3"));
        assertEquals("tune", intent.getStringExtra("title"));
        screen.destroy();
    }

    @Test
    public void aRunningPlayerQueuesTheNextUriAndItsPauseIsReported() throws Exception {
        assertTrue(DmrApplication.getInstance().autoStartDmr(true, null));
        idle(5);
        BLAndroidUpnpService upnp = DmrApplication.getInstance().getUpnpService();
        Service avTransport = upnp.getLocalDevice().findService(new UDAServiceType("AVTransport"));
        File wav = new File(app.getCacheDir(), "tone.wav");
        ActivityController<Player2Activity> player = playWav(upnp, avTransport, wav);
        idle(5);
        // The DIDL item's id, 7, becomes the player's current media id.
        assertEquals("7", Player2ActivityDelegate.getInstance().getCurrentMediaId());

        // Same metadata but with id 8 and next.mp3, while the URI sent is still the WAV file.
        String next = DIDL.replace("id=\"7\"", "id=\"8\"").replace("song.mp3", "next.mp3");
        upnp.getControlPoint().execute(new SetNextAVTransportURI(avTransport.getAction("SetNextAVTransportURI"),
                Uri.fromFile(wav).toString(), next) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
            }
        }).get();
        idle(5);
        // The next URI is only queued: the id stays 7 until next() returns 1, and then it is 8.
        assertEquals("7", Player2ActivityDelegate.getInstance().getCurrentMediaId());
        assertEquals(1, Player2ActivityDelegate.getInstance().next());
        assertEquals("8", Player2ActivityDelegate.getInstance().getCurrentMediaId());

        // A pause made in the player is reported back: after two ticks the control point reads
        // PAUSED_PLAYBACK.
        Player2ActivityDelegate.getInstance().pause();
        idle(2);
        assertEquals(TransportState.PAUSED_PLAYBACK, transportState(upnp.getControlPoint(), avTransport));
        player.destroy();
    }

    @Test
    public void playAfterPauseResumesTheRunningPlayer() throws Exception {
        assertTrue(DmrApplication.getInstance().autoStartDmr(true, null));
        idle(5);
        BLAndroidUpnpService upnp = DmrApplication.getInstance().getUpnpService();
        Service avTransport = upnp.getLocalDevice().findService(new UDAServiceType("AVTransport"));
        ActivityController<Player2Activity> player = playWav(upnp, avTransport, new File(app.getCacheDir(), "tone.wav"));
        idle(25); // past the renderer's 2 s between launches, so a relaunch would not be refused
        AtomicReference<String> failure = new AtomicReference<>();
        // Pause and then Play, in that order, each run to completion before the next is sent.
        for (ActionCallback action : new ActionCallback[]{new Pause(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
                failure.set(msg);
            }
        }, new Play(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
                failure.set(msg);
            }
        }}) {
            Future<?> done = upnp.getControlPoint().execute(action); // the main looper runs while the action waits
            while (!done.isDone()) idle(1);
        }
        idle(5);
        assertNull(failure.get());
        // Play resumed the existing player: no activity was started, the player activity is not
        // finishing and playback is active again.
        assertNull(shadowOf(app).getNextStartedActivity()); // no relaunch
        assertFalse(player.get().isFinishing());
        assertTrue(Player2ActivityDelegate.getInstance().isPlaybackActive());
        assertEquals(TransportState.PLAYING, transportState(upnp.getControlPoint(), avTransport));
        player.destroy();
    }

    @Test
    public void theRunningPlayersPositionIsReportedToControlPoints() throws Exception {
        assertTrue(DmrApplication.getInstance().autoStartDmr(true, null));
        idle(5);
        BLAndroidUpnpService upnp = DmrApplication.getInstance().getUpnpService();
        Service avTransport = upnp.getLocalDevice().findService(new UDAServiceType("AVTransport"));
        ActivityController<Player2Activity> player = playWav(upnp, avTransport, new File(app.getCacheDir(), "tone.wav"));
        // Twenty-five ticks, about 2.5 s of each clock, let the player run long enough for at
        // least 2 s of elapsed time.
        idle(25);
        AtomicReference<PositionInfo> position = new AtomicReference<>();
        upnp.getControlPoint().execute(new GetPositionInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo info) {
                position.set(info);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
            }
        }).get(10, TimeUnit.SECONDS); // the renderer waits on the player when nothing reported its position
        assertTrue(position.get().getRelTime(), position.get().getTrackElapsedSeconds() >= 2);
        // The duration is the WAV's 10 s.
        assertEquals("00:00:10", position.get().getTrackDuration());
        player.destroy();
    }

    @Test
    public void theRemoteControlsVolumeKeysUnmuteAndMuteTheRendererAndTheAlbumTitleStaysAsGiven() throws Exception {
        assertTrue(DmrApplication.getInstance().autoStartDmr(true, null));
        idle(5);
        BLAndroidUpnpService upnp = DmrApplication.getInstance().getUpnpService();
        // The local device becomes the controller's renderer, so DlnaPlaybackService's player
        // targets this renderer.
        DlnaUtils.selectRenderer(app, upnp, upnp.getLocalDevice());
        startSessionService(DlnaPlaybackService.class);
        idle(2);
        DlnaPlaybackService service = (DlnaPlaybackService) sessionService.get();
        DlnaPlayer player = (DlnaPlayer) service.getPlayer();
        // One item with album title Album is added; updateMediaMetadata must keep that title
        // rather than replace it.
        player.getController().insertItems(List.of(new MediaItem.Builder().setMediaId("a").setUri("http://127.0.0.1:9/a.mp3")
                .setMediaMetadata(new MediaMetadata.Builder().setAlbumTitle("Album").build()).build()), null);
        player.updateMediaMetadata();
        assertEquals("Album", player.getCurrentMediaItem().mediaMetadata.albumTitle.toString());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting from volume 5, volume up must leave 5 (unmuted) and volume down must give 0
        // (muted); the session must handle each key and return true.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            assertTrue(service.onMediaButtonEvent(null, null, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key))));
            idle(5);
            assertEquals(key == KeyEvent.KEYCODE_VOLUME_UP ? 5 : 0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /** A media server on this machine for the controller to browse: two tracks under its root. */
    public static class Library extends AbstractContentDirectoryService {
        /**
         * Ignores every argument and returns the same two tracks, One and Two, each with parent 0
         * and an audio/mpeg loopback resource. The 2 and 2 are the number returned and the total
         * matches.
         */
        @Override
        public BrowseResult browse(String objectID, BrowseFlag flag, String filter, long first, long max,
                SortCriterion[] orderBy) throws ContentDirectoryException {
            DIDLContent content = new DIDLContent();
            for (String name : new String[]{"One", "Two"}) {
                content.addItem(new MusicTrack(name, "0", name, "Band", "Album", "Band",
                        new Res(new ProtocolInfo("http-get:*:audio/mpeg:*"), 3L, "http://127.0.0.1:9/" + name + ".mp3")));
            }
            try {
                return new BrowseResult(new DIDLParser().generate(content), 2, 2);
            } catch (Exception e) {
                // A failure to generate the DIDL becomes a UPnP ACTION_FAILED error carrying the
                // exception text.
                throw new ContentDirectoryException(ErrorCode.ACTION_FAILED, e.toString());
            }
        }
    }

    @Test
    public void aServerIsBrowsedAndOnlyItsCheckedTracksPlayHere() throws Exception {
        // The ContentDirectory service is read from Library's annotations, and its manager
        // instantiates Library for each call.
        LocalService<Library> directory = new AnnotationLocalServiceBinder().read(Library.class);
        directory.setManager(new DefaultServiceManager<>(directory, Library.class));
        // A MediaServer with a random UDN that is added to the app's registry directly instead of
        // being discovered over the network.
        LocalDevice server = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("Library"), directory);
        startSessionService(DlnaPlaybackService.class);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().onClickDlna(null);
        idle(5);
        DmrApplication.getInstance().getUpnpService().getRegistry().addDevice(server);
        idle(5);
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The server is the first list entry, with the list's server prefix before its friendly
        // name.
        assertEquals("\uD83D\uDCBF  Library", devices.getListView().getAdapter().getItem(0));
        shadowOf(devices.getListView()).performItemClick(0);
        idle(10);
        // After browsing, entry 0 is the parent-folder header, entries 1 and 2 are the tracks, and
        // both are checked by default.
        assertEquals(app.getString(R.string.header_parent_folder), devices.getListView().getAdapter().getItem(0));
        assertEquals("Two", devices.getListView().getAdapter().getItem(2));
        assertTrue(devices.getListView().isItemChecked(1) && devices.getListView().isItemChecked(2));
        shadowOf(devices.getListView()).performItemClick(1); // unchecked: not played
        shadowOf(app).clearNextStartedActivities();
        // The positive button plays only the checked tracks, so the launch intent carries Two's
        // URL and name alone.
        devices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = nextPlayerIntent();
        assertNotNull(intent);
        assertArrayEquals(new Uri[]{Uri.parse("http://127.0.0.1:9/Two.mp3")}, (Uri[]) intent.getParcelableArrayExtra("video_list"));
        assertArrayEquals(new String[]{"Two"}, intent.getStringArrayExtra("video_list.name"));
        screen.destroy();
    }
}
