/*
 * Runs media playback as a Media3 session service. onCreate builds an ExoPlayer with custom
 * renderers, track selection and media source factory, wraps it in a MediaSession whose callback
 * is this service, and installs a notification provider. On each media item transition a cover
 * image is loaded in the background, pushed as an ID3 APIC frame into the metadata renderer, and
 * cached for later title refreshes. Controllers that connect with a TAG connection hint get a
 * small set of delay and title commands. Other custom commands and the stop media key are relayed
 * to such a controller when one is found. SessionCommandProvider holds the notification's custom
 * commands and its two four-button layouts.
 */
package cn.valvonex.player2;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.extractor.metadata.id3.ApicFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import cn.valvonex.common.SessionConfig;
import cn.valvonex.dmr.player.QuadList;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

@UnstableApi
public class PlaybackService extends MediaSessionService implements MediaSession.Callback {
    /**
     * Built in initPlayer and released in onDestroy; onGetSession hands this same instance to
     * every controller.
     */
    private MediaSession mediaSession = null;
    /**
     * Receives APIC frames from updateArtwork and title frames from command.invalidate.titles;
     * both writers skip the push while it is null.
     */
    private BLMetadataRenderer metadataRenderer = null;
    private SessionCommandProvider commandProvider = new SessionCommandProvider();
    /**
     * Receives the subtitle offset from command.delay.text; null until initPlayer has finished.
     */
    private TextSynchronizer textSynchronizer = null;
    private DataSourceBytesLoader bytesLoader;
    /**
     * Last non-empty cover image, or null; command.invalidate.titles sends it again together with
     * the title frames.
     */
    private byte[] artworkBytes;
    /**
     * Identity token for the pending cover load: a callback acts only while it is still the object
     * stored here, so replacing or clearing the field drops the results of older loads.
     */
    private FutureCallback artworkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before initPlayer because the item transition listener registered there loads
        // covers through it.
        bytesLoader = new DataSourceBytesLoader();
        initPlayer();
        initNotificationProvider();
    }

    @Override
    public void onDestroy() {
        bytesLoader = null;
        // The player is released before the session that wraps it, then the remaining references
        // are dropped.
        mediaSession.getPlayer().release();
        mediaSession.release();
        mediaSession = null;
        metadataRenderer = null;
        commandProvider = null;
        textSynchronizer = null;
        super.onDestroy();
        Log.d("PlaybackService", "------Playback Service onDestroy()");
    }

    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        // When the app's task is removed, the service stops only if nothing would keep playing:
        // playback paused, an empty playlist, or the end reached. Otherwise it keeps running, so
        // playback continues without the activity.
        Player p = mediaSession.getPlayer();
        if (!p.getPlayWhenReady() || p.getMediaItemCount() == 0 || p.getPlaybackState() == Player.STATE_ENDED) {
            stopSelf();
        }
    }

    /**
     * Builds the session activity intent that reopens Player2Activity with the given action.
     * FLAG_IMMUTABLE exists only from API 23, so older releases get FLAG_UPDATE_CURRENT alone,
     * which replaces the extras of an existing intent with the same request code.
     */
    private PendingIntent createPendingIntent(String action, int requestCode) {
        var intent = new Intent(this, Player2Activity.class);
        intent.setAction(action);
        return PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                Build.VERSION.SDK_INT >= 23 ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Caches the cover bytes and pushes them as an ID3 APIC frame with picture type 3, the front
     * cover. Null and zero-length arrays both set the cache to null and push nothing, so a missing
     * cover never emits an empty picture frame.
     */
    private void updateArtwork(byte[] bytes) {
        if (bytes == null) {
            bytes = null;
        } else if (bytes.length == 0) {
            bytes = null;
        }
        artworkBytes = bytes;
        if (artworkBytes != null) {
            var imageFrame = new ApicFrame("image",
                    null,
                    3,
                    artworkBytes
            );
            if (metadataRenderer != null) {
                metadataRenderer.pushMetadata(new Metadata(imageFrame));
            }
        }
    }

    private void initNotificationProvider() {
        this.setMediaNotificationProvider(new BLMediaNotificationProvider(getApplicationContext()));
    }

    private void initPlayer() {
        // When key_passthrough is absent it reads as true, and the renderers factory is then
        // created with false, the negation of this flag.
        boolean enableAudioCapabilities = SessionConfig.getBoolean("key_passthrough", true);
        var renderersFactory = Utils.createRenderersFactory(getApplicationContext(), !enableAudioCapabilities);
        // The adaptive selection needs at least 10 s buffered before switching to higher quality
        // and switches down with at most 25 s buffered. It keeps 25 s after a discard, and its
        // bandwidth fraction of 1.4 scales the measured bandwidth up by 40 percent.
        var adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(10_000, 25_000, 25_000, 1.4f);
        var trackSelector = new DefaultTrackSelector(getApplicationContext(), new DefaultTrackSelector.Parameters.Builder(getApplicationContext()).build(), adaptiveTrackSelectionFactory);
        var player = new ExoPlayer.Builder(getApplicationContext())
                .setRenderersFactory(renderersFactory)
                .setTrackSelector(trackSelector)
                .k(8000L)
                .l(10000L)
                .setMediaSourceFactory(new BLMediaSourceFactory(getApplicationContext())).build();
        player.Y0(2);
        player.T0(new EventLogger());
        player.N(new Player.Listener() {
            // On each transition the new item's cover is fetched with the item's own headers. A
            // load that has already completed is used at once. A pending one clears the artwork
            // now and fills it in later through a fresh callback.
            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                byte[] coverData = null;
                // A null item means there is no current item: any pending callback is invalidated
                // and the artwork is cleared below.
                if (mediaItem == null) {
                    artworkCallback = null;
                }
                if (mediaItem != null) {
                    var coverUri = Utils.getCoverUri(mediaItem);
                    // Items without a cover URI return here, leaving the cached artwork and any
                    // pending callback as they are.
                    if (coverUri == null) {
                        return;
                    }
                    var headers = Utils.getHeaders(mediaItem);
                    var dataSource = Utils.createDataSourceFactory(PlaybackService.this, coverUri, headers, null).createDataSource();
                    var future = bytesLoader.loadBytesAsync(coverUri, dataSource);
                    // A null future leaves coverData null, so the artwork is cleared below.
                    if (future != null) {
                        // Dropping the old callback first means a load for the previous item can
                        // no longer set the artwork, even when this load completes synchronously.
                        artworkCallback = null;
                        if (future.isDone()) {
                            try {
                                // getDone does not block because isDone is true. A cancelled or
                                // failed load is logged and leaves coverData null.
                                coverData = (byte[]) Futures.getDone(future);
                            } catch (CancellationException | ExecutionException e) {
                                Log.w("PlaybackService", "Failed to load artwork data: " + e.getMessage());
                            }
                        } else {
                            // Only the most recently registered callback may update the artwork.
                            artworkCallback = new FutureCallback<byte[]>() {
                                @Override
                                public void onFailure(Throwable t) {
                                    if (this != artworkCallback) {
                                        return;
                                    }
                                    Log.w("PlaybackService", "Failed to load artwork data: " + t.getMessage());
                                }

                                @Override
                                public void onSuccess(byte[] result) {
                                    if (this != artworkCallback) {
                                        return;
                                    }
                                    updateArtwork(result);
                                }
                            };
                            // Utils.mainHandler::post serves as the executor, so both callback
                            // methods and updateArtwork run on that handler's thread.
                            Futures.addCallback(future, artworkCallback, Utils.mainHandler::post);
                        }
                    }
                }
                // Reached by every path except a missing cover URI. With a synchronous result it
                // pushes the cover; otherwise it clears the cache until a pending callback, if
                // any, supplies new bytes.
                updateArtwork(coverData);
            }
        });
        // The session uses this service as its callback and launches Player2Activity with action
        // media.session.show and request code 999 as its session activity.
        mediaSession = new MediaSession.Builder(this, player).setCallback(this)
                .setSessionActivity(createPendingIntent("media.session.show", 999))
                .i(true)
                .setId(getClass().getSimpleName()).build();
        // Fetched from the factory only after the player is built; until then the null checks in
        // the command and artwork paths skip them.
        textSynchronizer = renderersFactory.getTextRenderer();
        metadataRenderer = renderersFactory.getMetadataRenderer();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
        // Controllers tagged via their connection hints only get the delay and title commands.
        if (controller.getConnectionHints() != null && controller.getConnectionHints().containsKey("TAG")) {
            // Tagged controllers get only the three delay and title commands built here, along
            // with every player command.
            SessionCommands sessionCommands =
                    new SessionCommands.Builder()
                            .a(new SessionCommand("command.delay.text", Bundle.EMPTY))
                            .a(new SessionCommand("command.delay.video", Bundle.EMPTY))
                            .a(new SessionCommand("command.invalidate.titles", Bundle.EMPTY))
                            .e();
            Player.Commands playerCommands =
                    new Player.Commands.Builder()
                            .addAllCommands()
                            .build();
            return MediaSession.ConnectionResult.accept(sessionCommands, playerCommands);
        }
        // When s returns true for the controller, the notification layout is reapplied, and the
        // controller gets the six commands from buildSessionCommands. Its player commands start
        // from all commands and pass through g with the four seek-to-previous and seek-to-next
        // commands. Other controllers get the default connection result.
        if (this.mediaSession.s(controller)) {
            commandProvider.applyCustomLayout(mediaSession);
            return MediaSession.ConnectionResult.accept(commandProvider.buildSessionCommands(),
                    new Player.Commands
                            .Builder()
                            .addAllCommands()
                            .g(Player.COMMAND_SEEK_TO_PREVIOUS)
                            .g(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                            .g(Player.COMMAND_SEEK_TO_NEXT)
                            .g(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                            .build());
        } else {
            return MediaSession.Callback.super.onConnect(mediaSession, controller);
        }
    }

    @Override
    public boolean onMediaButtonEvent(MediaSession mediaSession, MediaSession.ControllerInfo controller, Intent intent) {
        boolean handled = false;
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only a key-down of KEYCODE_MEDIA_STOP is intercepted. It is sent as the stop command
            // to the tagged controller and counts as handled even when no such controller exists,
            // so the default handler never sees it. Key-ups and all other keys go to the default
            // handler.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (Utils.findTaggedController(mediaSession) != null) {
                    mediaSession.sendCustomCommand(Utils.findTaggedController(mediaSession),
                            commandProvider.stopCommand,
                            Bundle.EMPTY);
                }
                handled = true;
            }
        }
        if (!handled) {
            handled = MediaSession.Callback.super.onMediaButtonEvent(mediaSession, controller, intent);
        }
        return handled;
    }

    @Override
    public ListenableFuture onCustomCommand(final MediaSession session, final MediaSession.ControllerInfo controller, final SessionCommand customCommand, final Bundle extras) {
        switch (customCommand.customAction) {
            case "command.delay.text":
                if (textSynchronizer != null) {
                    // The offset is read from the delayUs extra, 0 when absent; success is
                    // reported even when there is no synchronizer.
                    textSynchronizer.setOffset(extras.getLong("delayUs", 0));
                }
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            case "command.delay.video":
                // delayMs defaults to 0 when the extra is absent.
                session.getPlayer().Z0(extras.getLong("delayMs", 0));
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            case "command.invalidate.titles":
                // Rebuilds the ID3 metadata from SessionConfig: TT2 and TP1 are the ID3v2.2 title
                // and lead artist frames, filled from the title and text settings or empty
                // strings. The cached cover is added as a front-cover APIC frame only when
                // non-empty, then the notification is refreshed with a foreground start required.
                commandProvider.applyCustomLayout(session);

                var frame1 = new TextInformationFrame("TT2", null, List.of(SessionConfig.getString("title", "")));
                var frame2 = new TextInformationFrame("TP1", null, List.of(SessionConfig.getString("text", "")));
                Metadata metadata;
                if (artworkBytes != null && artworkBytes.length > 0) {
                    var frame3 = new ApicFrame("image", null, 3, artworkBytes);
                    metadata = new Metadata(frame1, frame2, frame3);
                } else {
                    metadata = new Metadata(frame1, frame2);
                }
                if (metadataRenderer != null) {
                    metadataRenderer.pushMetadata(metadata);
                }
                onUpdateNotification(session, true);
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            case "player2.notification.rewind":
                session.getPlayer().I0();
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            default:
                // Other commands are forwarded to the tagged controller when one is connected.
                var taggedController = Utils.findTaggedController(session);
                if (taggedController != null) {
                    // The returned future is the tagged controller's own reply, so the caller sees
                    // its result.
                    return mediaSession.sendCustomCommand(taggedController, customCommand, extras);
                }
                // Without a tagged controller the command goes to the default callback.
                return MediaSession.Callback.super.onCustomCommand(session, controller, customCommand, extras);
        }
    }

    /**
     * Holds the notification's custom commands and buttons. Of these actions only rewind is
     * handled directly in onCustomCommand; collect, remove, prev, next and stop reach its default
     * branch and are relayed to a tagged controller.
     */
    public static class SessionCommandProvider {
        Bundle emptyExtras = Bundle.EMPTY;

        SessionCommand nextCommand = new SessionCommand("player2.notification.next", emptyExtras);
        SessionCommand prevCommand = new SessionCommand("player2.notification.prev", emptyExtras);
        SessionCommand collectCommand = new SessionCommand("player2.notification.collect", emptyExtras);
        SessionCommand removeCommand = new SessionCommand("player2.notification.remove", emptyExtras);
        SessionCommand rewindCommand = new SessionCommand("player2.notification.rewind", emptyExtras);
        SessionCommand stopCommand = new SessionCommand("player2.notification.stop", emptyExtras);

        CommandButton rewindButton = new CommandButton.Builder()
                .setDisplayName("<<")
                .setSessionCommand(rewindCommand)
                .e(androidx.media3.ui.R.drawable.g)
                .build();

        CommandButton prevButton = new CommandButton.Builder()
                .setDisplayName("<?")
                .setSessionCommand(prevCommand)
                .e(androidx.media3.ui.R.drawable.f)
                .build();
        CommandButton nextButton = new CommandButton.Builder()
                .setDisplayName(">?")
                .setSessionCommand(nextCommand)
                .e(androidx.media3.ui.R.drawable.c)
                .build();

        CommandButton collectButton = new CommandButton.Builder()
                .setDisplayName("+")
                .setSessionCommand(collectCommand)
                .e(R.drawable.ic_collect)
                .build();

        CommandButton removeButton = new CommandButton.Builder()
                .setDisplayName("+")
                .setSessionCommand(removeCommand)
                .e(R.drawable.ic_remove)
                .build();

        /**
         * Both layouts hold four buttons and differ only in the last slot: collect in the default
         * layout, remove in remove mode.
         */
        List<CommandButton> defaultButtons = QuadList.listOf(
                rewindButton,
                prevButton,
                nextButton,
                collectButton
        );
        List<CommandButton> removeModeButtons = QuadList.listOf(
                rewindButton,
                prevButton,
                nextButton,
                removeButton
        );

        SessionCommands buildSessionCommands() {
            return new SessionCommands
                    .Builder()
                    .a(collectCommand)
                    .a(removeCommand)
                    .a(prevCommand)
                    .a(nextCommand)
                    .a(rewindCommand)
                    .a(stopCommand)
                    .e();
        }

        void applyCustomLayout(MediaSession session) {
            // The + setting, false when absent, selects the remove-mode layout. The choice is made
            // again on each connect and each title refresh, so a changed setting shows up only
            // then.
            session.w(SessionConfig.getBoolean("+", false) ? removeModeButtons : defaultButtons);
        }
    }
}
