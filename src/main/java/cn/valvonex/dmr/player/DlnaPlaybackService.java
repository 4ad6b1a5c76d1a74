/*
 * Runs a media session service whose player mirrors a DLNA renderer, bound to a UPnP service that
 * supplies the control-point controller. onCreate binds or starts that UPnP service. Once its
 * binder arrives, the service creates the session, the notification provider and a repeating
 * chapter timer; the session cannot be built earlier because the player takes its controller from
 * the bound service. Custom notification commands and media buttons go through the session
 * callback to chapter seeks, the renderer or the default handling. Chapter state lives in
 * chapterInfo and in a shared cache map keyed by media URI, and changes are announced through
 * RendererState messages.
 */
package cn.valvonex.dmr.player;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.Timeline;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import cn.valvonex.common.SessionConfig;
import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.service.BLAndroidUpnpService;
import cn.valvonex.dmr.service.BLUpnpService;
import cn.valvonex.mplayer.TransparentActivity;
import cn.valvonex.player2.BLCollection;
import cn.valvonex.player2.BLMediaNotificationProvider;
import cn.valvonex.player2.Utils;
import cn.valvonex.player2.Utils_Chapter;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DlnaPlaybackService extends MediaSessionService implements MediaSession.Callback, DlnaCPControllerAvailabilityListener, Utils.IPlaybackContext {
    /**
     * Stays null until the UPnP binder arrives and initSession runs, so onGetSession and getPlayer
     * can hand out null before then.
     */
    private MediaSession mediaSession = null;
    /**
     * Replaced on each startChapterTimer call and cancelled in onDestroy; its task only posts work
     * to the main handler.
     */
    private Timer notifyTimer;
    private BroadcastReceiver screenReceiver;
    private SessionCommandProvider commandProvider = new SessionCommandProvider();
    private Utils_Chapter.ChapterInfo chapterInfo = new Utils_Chapter.ChapterInfo();
    private ServiceConnection upnpConnection;
    private final int[] zeroHolder = new int[] { 0 };
    private final int[] minusOneHolder = new int[] { -1 };
    /**
     * Set from the binder in onUpnpServiceBound and cleared when the connection drops or is
     * released; createSession and playNext both read it.
     */
    private BLAndroidUpnpService upnpService;

    /**
     * Builds the session activity intent. On API 23 and above it is marked immutable, and
     * FLAG_UPDATE_CURRENT makes a repeated request with the same action and request code refresh
     * the existing intent instead of adding another.
     */
    private PendingIntent createPendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, TransparentActivity.class);
        intent.setAction(action);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.getActivity(this, requestCode, intent, flags);
    }

    /**
     * Returns null when no session exists yet or its player is not a DlnaPlayer, so every caller
     * must check the result before use.
     */
    private DlnaCPController getDlnaController() {
        if (mediaSession == null || !(mediaSession.getPlayer() instanceof DlnaPlayer))
            return null;

        return ((DlnaPlayer)(mediaSession.getPlayer())).getController();
    }

    private Player.Listener createPlayerListener() {
        return new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
                // The controller is looked up again for each check; with no DLNA controller,
                // chapter loading is skipped entirely.
                if (mediaItem != null && getDlnaController() != null) {
                    // Chapters are reset and loaded afresh only for an item without clipping while
                    // the controller has no currentItemId; otherwise the existing chapter state is
                    // kept.
                    if (!Utils.hasClipping(Utils.unwrapOriginal(mediaItem)) && getDlnaController().currentItemId == null) {
                        getChapterInfo().reset();
                        Utils_Chapter.triggerFirstLoadChapters(DlnaPlaybackService.this);
                    }
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Player.Listener.super.onTimelineChanged(timeline, reason);
                // A timeline change can be the first point at which the total duration is known,
                // so the cached chapter duration is filled in here.
                refreshChapters(DlnaPlaybackService.this);
            }
        };
    }

    /**
     * Passed to bindUpnpService from onCreate as its completion, so it runs only after the binder
     * has set upnpService, which createSession depends on.
     */
    private void initSession() {
        this.createSession();
        this.setMediaNotificationProvider(new BLMediaNotificationProvider(getApplicationContext()));
        startChapterTimer();
    }

    /**
     * Looks up the cached chapter for the player's item and seeks to the nearest start time in the
     * requested direction. It returns false when there are no start times or the search gives a
     * negative result, so callers can fall back to item-level navigation.
     */
    private boolean seekToChapter(Player player, boolean next) {
        Utils_Chapter.Chapter chapter = Utils_Chapter.getCachedChapter(player);
        if (chapter == null || chapter.startTimes == null || chapter.startTimes.length <= 0)
            return false;

        long result = Utils_Chapter.findNearestChapterTime(chapter.startTimes, player.K0(), next, true);
        if (result >= 0) {
            // The found start time is divided by 1000000 before seeking; for example a result of
            // 90000000000 seeks to 90000.
            player.seekTo(result / 1000000);
            return true;
        }

        return false;
    }

    /**
     * Tries the next chapter first. Only when that fails and the UPnP service is bound does it ask
     * the renderer proxy to advance; with no bound service and no next chapter nothing happens.
     */
    private void playNext(MediaSession session) {
        Player player = session.getPlayer();
        if (player != null) {
            // No further chapter in the current item: let the renderer move on.
            if (!seekToChapter(player, true) && upnpService != null) {
                upnpService.getDmrProxy().advanceToNext(0L, null);
            }
        }
    }

    /**
     * Works like playNext in the other direction, but its fallback is a call on the player itself
     * rather than on the renderer proxy, so it does not need the UPnP service.
     */
    private void playPrevious(MediaSession session) {
        Player player = session.getPlayer();
        if (player != null) {
            if (!seekToChapter(player, false)) {
                player.C();
            }
        }
    }

    /**
     * Binders of any other type are ignored. In that case done never runs, so when called from
     * onCreate no session is ever created.
     */
    private void onUpnpServiceBound(IBinder binder, Runnable done) {
        if (!(binder instanceof BLAndroidUpnpService))
            return;

        upnpService = (BLAndroidUpnpService)binder;
        if (done != null)
            done.run();
    }

    /**
     * Holds the custom session commands and their notification buttons. buildCommands and the
     * buttons share the same command objects, so button taps reach onCustomCommand with action
     * strings it matches.
     */
    public static class SessionCommandProvider {
        Bundle emptyExtras = Bundle.EMPTY;
        SessionCommand nextCommand = new SessionCommand("player2.notification.next", emptyExtras);
        SessionCommand prevCommand = new SessionCommand("player2.notification.prev", emptyExtras);
        SessionCommand louderCommand = new SessionCommand("player2.notification.louder", emptyExtras);
        SessionCommand quieterCommand = new SessionCommand("player2.notification.quieter", emptyExtras);
        /**
         * Stop is granted to controllers but has no button, and onCustomCommand leaves it to the
         * default handler.
         */
        SessionCommand stopCommand = new SessionCommand("player2.notification.stop", emptyExtras);
        CommandButton prevButton = new CommandButton.Builder()
                .setDisplayName("<?").setSessionCommand(prevCommand)
                .e(R.drawable.exo_styled_controls_previous)
                .build();
        CommandButton nextButton = new CommandButton.Builder()
                .setDisplayName(">?").setSessionCommand(nextCommand)
                .e(R.drawable.exo_styled_controls_next)
                .build();
        CommandButton louderButton = new CommandButton.Builder()
                .setDisplayName("-").setSessionCommand(louderCommand)
                .e(R.drawable.exo_controls_shuffle_off)
                .build();
        CommandButton quieterButton = new CommandButton.Builder()
                .setDisplayName("+").setSessionCommand(quieterCommand)
                .e(R.drawable.exo_controls_shuffle_on)
                .build();
        /**
         * Notification button order is previous, next, then the quieter and louder buttons.
         */
        List buttons = QuadList.listOf(prevButton, nextButton, quieterButton, louderButton);

        /**
         * Custom commands granted to each accepted controller in onConnect, including stop.
         */
        SessionCommands buildCommands() {
            return new SessionCommands.Builder()
                    .a(prevCommand).a(nextCommand).a(stopCommand).a(louderCommand).a(quieterCommand)
                    .e();
        }

        void applyButtons(MediaSession session) {
            session.w(buttons);
        }
    }

    /**
     * Cancels any earlier timer first, so at most one chapter timer is running at a time.
     */
    private void startChapterTimer() {
        if (notifyTimer != null)
            notifyTimer.cancel();

        notifyTimer = new Timer("notifyingTimerOnMainActivity");
        TimerTask task = new TimerTask() {
            private void b() {
                Utils_Chapter.updateChapterPosition(DlnaPlaybackService.this);
            }
            @Override
            public void run() {
                // The timer thread only posts; the chapter position update itself runs on the main
                // handler's thread.
                Utils.mainHandler.post(() -> b());
            }
        };
        // First tick after 2000 ms, then every 1000 ms until the timer is cancelled in onDestroy
        // or replaced by a restart.
        notifyTimer.schedule(task, 2000, 1000);
    }

    /**
     * Requires upnpService to be non-null, since the player's controller comes from it. This
     * service acts as the session callback and as the player's availability listener, and the
     * session id is the class's simple name.
     */
    private void createSession() {
        DlnaPlayer player = new DlnaPlayer(this, 8000, 10000);
        mediaSession = new MediaSession.Builder(this, player)
                .setCallback(this)
                .setSessionActivity(createPendingIntent("media.session.show", 998))
                .i(true)
                .setId(this.getClass().getSimpleName())
                .build();
        player.setController(upnpService.getCpController());
        player.setAvailabilityListener(this);
        player.N(createPlayerListener());
    }

    /**
     * Copies the player's total duration into the cached chapter for the current URI, at most
     * once. For example, with duration 300000 and a cached chapter whose durationMs is TIME_UNSET,
     * durationMs becomes 300000 and ChapterDuration is broadcast; a later call finds it set and
     * sends nothing.
     */
    private void updateChapterDuration() {
        if (mediaSession == null)
            return;

        Player player = mediaSession.getPlayer();
        long duration = Utils.getTotalDuration(player, null);
        if (duration == C.TIME_UNSET)
            return;

        Uri mediaUri = Utils.getPlayerItemUri(player);
        if (mediaUri != null) {
            Map extras = getExtras();
            String url = mediaUri.toString();
            // The cache is keyed by the URI's string form; with no cached entry for that URI
            // nothing is updated.
            Utils_Chapter.Chapter chapter = (Utils_Chapter.Chapter) extras.get(url);
            if (chapter != null && chapter.durationMs == C.TIME_UNSET) {
                chapter.durationMs = duration;
                notifyChapterDuration();
            }
        }
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        if (mediaSession.s(controller)) {
            commandProvider.applyButtons(session);

            return MediaSession.ConnectionResult.accept(commandProvider.buildCommands(), new Player.Commands
                    .Builder()
                    .addAllCommands()
                    .g(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .g(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .g(Player.COMMAND_SEEK_TO_NEXT)
                    .g(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .build());
        }
        return MediaSession.Callback.super.onConnect(session, controller);
    }

    @Override
    public long[] getPositions() {
        // Callers receive the chapterInfo array itself, not a copy.
        return chapterInfo.startTimes;
    }

    @Override
    public void release3() {
        if (mediaSession != null) {
            if (mediaSession.getPlayer() instanceof DlnaPlayer)
                ((DlnaPlayer)mediaSession.getPlayer()).updateMediaMetadata();
            onUpdateNotification(mediaSession, true);
        }
        Utils.mainHandler.postDelayed(() -> RendererState.messenger.sendMessage(
                "ChapterIndex", null), 1);
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, String mediaId, Rating rating) {
        return MediaSession.Callback.super.onSetRating(session, controller, mediaId, rating);
    }

    @Override
    public int[] getIndices() {
        return null;
    }

    @Override
    public String getSourceName() {
        return "DLNA";
    }

    /**
     * When a connection object already exists, it runs done at once and returns true. Otherwise it
     * creates the connection and binds; on API 26 and above the UPnP service is first started as a
     * foreground service.
     */
    public synchronized boolean bindUpnpService(Runnable done) {
        if (upnpConnection != null) {
            if (upnpService != null) {
                upnpService.isPlaying();
            }

            if (done != null)
                done.run();
            return true;
        }

        Intent intent = new Intent(this, BLUpnpService.class);
        intent.setAction("action_upnp_service_start");
        intent.setPackage(getPackageName());

        // From API 28 the connection also clears upnpService when the binding dies or the service
        // returns a null binding, not only on disconnect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            upnpConnection = new ServiceConnection() {
                @Override
                public void onBindingDied(ComponentName name) {
                    setUpnpService(DlnaPlaybackService.this, null);
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    setUpnpService(DlnaPlaybackService.this, null);
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    notifyServiceConnected(DlnaPlaybackService.this, binder, done);
                }

                @Override public void onServiceDisconnected(ComponentName componentName) {
                    setUpnpService(DlnaPlaybackService.this, null);
                }
            };
        }
        else
        {
            upnpConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    notifyServiceConnected(DlnaPlaybackService.this, binder, done);
                }

                @Override public void onServiceDisconnected(ComponentName componentName) {
                    setUpnpService(DlnaPlaybackService.this, null);
                }
            };
        }

        // Below API 26 the service is bound without being started first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return bindService(intent, upnpConnection, Context.BIND_AUTO_CREATE);

        try {
            startForegroundService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Dropping the connection on failure lets a later call try the whole sequence again
            // instead of taking the early return.
            upnpConnection = null;
            return false;
        }

        return bindService(intent, upnpConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Player getPlayer() {
        if (mediaSession != null)
            return mediaSession.getPlayer();

        return null;
    }

    @Override
    public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, Rating rating) {
        return MediaSession.Callback.super.onSetRating(session, controller, rating);
    }

    @Override
    public boolean hasRange() {
        return false;
    }

    @Override
    public Utils_Chapter.ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    @Override
    public void refresh() {
        RendererState.messenger.sendMessage("ChapterChanged", null);
    }

    @Override
    public int onPlayerCommandRequest(MediaSession mediaSession, MediaSession.ControllerInfo controller, int playerCommand) {
        return MediaSession.Callback.super.onPlayerCommandRequest(mediaSession, controller, playerCommand);
    }

    public void notifyChapterDuration() {
        RendererState.messenger.sendMessage("ChapterDuration", null);
    }

    @Override
    public ListenableFuture onSetMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List mediaItems, int startIndex, long startPositionMs) {
        return MediaSession.Callback.super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs);
    }

    @Override
    public ListenableFuture onPlaybackResumption(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
        return MediaSession.Callback.super.onPlaybackResumption(mediaSession, controller);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean isLocal() {
        return chapterInfo.defaultChapters;
    }

    /**
     * Matches the action strings defined in SessionCommandProvider. Each handled action completes
     * at once with RESULT_SUCCESS; any other action, including stop, falls back to the default
     * callback.
     */
    @Override
    public ListenableFuture onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
        if ("player2.notification.louder".equals(customCommand.customAction)) {
            session.getPlayer().G(0);
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }
        if ("player2.notification.quieter".equals(customCommand.customAction)) {
            session.getPlayer().v(0);
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        } else if ("player2.notification.prev".equals(customCommand.customAction)) {
            playPrevious(session);
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        } else if ("player2.notification.next".equals(customCommand.customAction)) {
            playNext(session);
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        return MediaSession.Callback.super.onCustomCommand(session, controller, customCommand, args);
    }

    @Override
    public long getDuration2() {
        return -1;
    }

    @Override
    public Map getExtras() {
        // Shared map named chapter_cache from SessionConfig; updateChapterDuration reads it by
        // media URI string.
        return SessionConfig.getOrCreateMap("chapter_cache");
    }

    @Override
    public boolean hasSubtitle() {
        return false;
    }

    @Override
    public void seekTo(Player player, long timeMs) {
        if (player == null)
            return;

        if (player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
            player.seekTo(timeMs);
    }

    @Override
    public void setShuffle(boolean on) {
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public ListenableFuture onAddMediaItems(MediaSession session, MediaSession.ControllerInfo controller, List mediaItems) {
        return MediaSession.Callback.super.onAddMediaItems(session, controller, mediaItems);
    }

    @Override
    public void q(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaSession.Callback.super.q(session, controller);
    }

    @Override
    public BLCollection getCollection() {
        return BLCollection.getInstance(this);
    }

    @Override
    public void onAvailable() {
        if (upnpConnection != null) {
            unbindService(upnpConnection);
            upnpConnection = null;
            upnpService = null;
        }
        if (mediaSession != null)
            mediaSession.getPlayer().p();
        stopSelf();
    }

    @Override
    public void t(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaSession.Callback.super.t(session, controller);
    }

    @Override
    public void onUnavailable() {
    }

    @Override
    public void onCreate() {
        Log.d("DlnaPlaybackService", "------DlnaPlayer Playback Service onCreate()");
        super.onCreate();
        bindUpnpService(() -> initSession());

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenStateFilter);
    }

    @Override
    public void onDestroy() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (notifyTimer != null) {
            notifyTimer.cancel();
            notifyTimer = null;
        }
        if (mediaSession != null) {
            Player player = mediaSession.getPlayer();
            if (player != null)
                player.release();
            mediaSession.release();
            mediaSession = null;
        }
        if (upnpConnection != null) {
            unbindService(upnpConnection);
            upnpConnection = null;
            upnpService = null;
        }
        commandProvider = null;
        super.onDestroy();
        Log.d("DlnaPlaybackService", "------DlnaPlayer Playback Service onDestroy()");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mediaSession != null) {
            Player player = mediaSession.getPlayer();
            if (!(player.getPlayWhenReady() && (player.getMediaItemCount() != 0 && player.getPlaybackState() != Player.STATE_ENDED)))
                stopSelf();
        } else
            stopSelf();
    }

    // Handle stop and Up/Down volume key events for DLNA.
    @Override
    public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controller, Intent intent) {
        Log.d("DlnaPlaybackService", "-----onMediaButtonEvent: " + intent.getAction());
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyCode = event.getKeyCode();
            DlnaCPController cp = getDlnaController();
            // Without a DLNA controller the event is reported as unhandled and skips the default
            // handling.
            if (cp == null)
                return false;

            // Only key-down events with the three listed codes are consumed here; key-up events
            // and other codes go to the default callback.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                    cp.registerUpdateHandler(null);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    cp.stopRenderer();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    cp.playRenderer();
                    return true;
                }
            }
        }
        return MediaSession.Callback.super.onMediaButtonEvent(session, controller, intent);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // May be null until the UPnP binder arrives and the session is created.
        return this.mediaSession;
    }

    /**
     * These static helpers let the anonymous ServiceConnection and listener classes update or
     * notify this service.
     */
    private static void setUpnpService(DlnaPlaybackService service, BLAndroidUpnpService s) {
        service.upnpService = s;
    }

    private static void notifyServiceConnected(DlnaPlaybackService service, IBinder binder, Runnable done) {
        service.onUpnpServiceBound(binder, done);
    }

    private static void refreshChapters(DlnaPlaybackService service) {
        service.updateChapterDuration();
    }
}
