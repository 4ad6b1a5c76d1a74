// Stand-in for androidx.media3 (session MediaController): binds in this process to a MediaSessionService,
// is admitted by its session's callback and then drives the session's player; player events reach the
// listeners added to it. Minified names as its callers use them.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaController implements Player {
    /** Events of the session for this controller. */
    public interface Listener {
        default ListenableFuture<SessionResult> onCustomCommand(MediaController controller, SessionCommand command,
                Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        default void onDisconnected(MediaController controller) {
        }
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;
        private Bundle connectionHints = Bundle.EMPTY;
        private Listener listener = new Listener() {};

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        /** setConnectionHints */
        public Builder d(Bundle connectionHints) {
            this.connectionHints = new Bundle(connectionHints);
            return this;
        }

        /** setListener */
        public Builder e(Listener listener) {
            this.listener = listener;
            return this;
        }

        /** buildAsync: completes once the session has admitted the controller, fails if it does not. */
        public ListenableFuture<MediaController> b() {
            SettableFuture<MediaController> future = SettableFuture.create();
            new MediaController(this).connect(token, future);
            return future;
        }
    }

    final Listener listener;
    private final Context context;
    private final Bundle connectionHints;
    private final Looper applicationLooper;
    private final CopyOnWriteArrayList<Player.Listener> playerListeners = new CopyOnWriteArrayList<>();
    private ServiceConnection connection;
    private MediaSession session;
    private MediaSession.ControllerInfo controllerInfo;

    private MediaController(Builder builder) {
        this.context = builder.context;
        this.connectionHints = builder.connectionHints;
        this.listener = builder.listener;
        this.applicationLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    }

    private void connect(SessionToken token, SettableFuture<MediaController> future) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service takes the connection request on its main thread, after what is queued there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Unlike media3, which also connects across processes, only a binder from this
                    // process's MediaSessionService counts; any other binder is treated as a
                    // rejected connection.
                    if (binder instanceof MediaSessionService.LocalBinder) {
                        controllerInfo = new MediaSession.ControllerInfo(connectionHints, MediaController.this);
                        session = ((MediaSessionService.LocalBinder) binder).getService().connect(controllerInfo);
                    }
                    if (session == null) {
                        context.unbindService(this);
                        connection = null;
                        future.setException(new SecurityException("Session rejected the connection"));
                    } else if (!future.set(MediaController.this)) {
                        // A future cancelled while connecting releases its controller.
                        release();
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                release();
            }
        };
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.componentName);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            future.setException(new IllegalStateException("Cannot bind to " + token.componentName));
        }
    }

    private Player player() {
        if (session == null) throw new IllegalStateException("MediaController is not connected");
        return session.getPlayer();
    }

    /** Disconnects from the session; the listeners leave its player. */
    @Override
    public void release() {
        MediaSession connected = session;
        if (connected == null) return;
        session = null;
        for (Player.Listener l : playerListeners) connected.getPlayer().K(l);
        playerListeners.clear();
        connected.disconnect(controllerInfo);
        if (connection != null) context.unbindService(connection);
        connection = null;
        listener.onDisconnected(this);
    }

    /** Sends a custom command to the session's callback; one that the session did not grant is not supported. */
    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (session == null) return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED));
        if (!controllerInfo.result.availableSessionCommands.contains(command))
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        return session.getCallback().onCustomCommand(session, controllerInfo, command, args);
    }

    @Override
    public Looper getApplicationLooper() {
        return applicationLooper;
    }

    @Override
    public void N(Player.Listener l) {
        // Unlike media3, which calls its listeners on the application looper, the listener is
        // added to the session's player itself, so it gets that player's events on whatever thread
        // that player calls them.
        if (playerListeners.addIfAbsent(l)) player().N(l);
    }

    @Override
    public void K(Player.Listener l) {
        if (playerListeners.remove(l) && session != null) session.getPlayer().K(l);
    }

    /** Available when the session granted it and its player offers it. */
    @Override
    public boolean isCommandAvailable(int command) {
        return session != null && controllerInfo.result.availablePlayerCommands.h(command)
                && player().isCommandAvailable(command);
    }

    @Override
    public Commands getAvailableCommands() {
        Commands.Builder builder = new Commands.Builder();
        if (session == null) return builder.build();
        Commands offered = player().getAvailableCommands();
        for (int i = 0; i < offered.size(); i++) {
            if (controllerInfo.result.availablePlayerCommands.h(offered.get(i))) builder.c(offered.get(i));
        }
        return builder.build();
    }

    // ---- the rest goes to the session's player ----

    @Override public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) { player().setMediaItems(mediaItems, resetPosition); }
    /**
     * Unlike media3, these forwards skip the application-thread check and the check on the
     * commands granted to this controller, and when disconnected they throw IllegalStateException
     * through player() instead of being ignored or returning defaults.
     */
    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) { player().setMediaItems(mediaItems, startIndex, startPositionMs); }
    @Override public void C0(List<MediaItem> mediaItems) { player().C0(mediaItems); }
    @Override public void addMediaItems(int index, List<MediaItem> mediaItems) { player().addMediaItems(index, mediaItems); }
    @Override public void moveMediaItem(int currentIndex, int newIndex) { player().moveMediaItem(currentIndex, newIndex); }
    @Override public void moveMediaItems(int fromIndex, int toIndex, int newIndex) { player().moveMediaItems(fromIndex, toIndex, newIndex); }
    @Override public void b0(int index, MediaItem mediaItem) { player().b0(index, mediaItem); }
    @Override public void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems) { player().replaceMediaItems(fromIndex, toIndex, mediaItems); }
    @Override public void z(int index) { player().z(index); }
    @Override public void removeMediaItems(int fromIndex, int toIndex) { player().removeMediaItems(fromIndex, toIndex); }
    @Override public void p() { player().p(); }
    @Override public int getPlaybackState() { return player().getPlaybackState(); }
    @Override public int O() { return player().O(); }
    @Override public boolean v0() { return player().v0(); }
    @Override public PlaybackException getPlayerError() { return player().getPlayerError(); }
    @Override public void h() { player().h(); }
    @Override public void E(boolean playWhenReady) { player().E(playWhenReady); }
    @Override public boolean getPlayWhenReady() { return player().getPlayWhenReady(); }
    @Override public void i(int repeatMode) { player().i(repeatMode); }
    @Override public int j() { return player().j(); }
    @Override public void M(boolean shuffleModeEnabled) { player().M(shuffleModeEnabled); }
    @Override public boolean m() { return player().m(); }
    @Override public boolean a() { return player().a(); }
    @Override public void F() { player().F(); }
    @Override public void seekTo(long positionMs) { player().seekTo(positionMs); }
    @Override public void W(int mediaItemIndex, long positionMs) { player().W(mediaItemIndex, positionMs); }
    @Override public long L0() { return player().L0(); }
    @Override public void I0() { player().I0(); }
    @Override public long p0() { return player().p0(); }
    @Override public void H0() { player().H0(); }
    @Override public boolean l0() { return player().l0(); }
    @Override public void r() { player().r(); }
    @Override public long a0() { return player().a0(); }
    @Override public void C() { player().C(); }
    @Override public boolean I() { return player().I(); }
    @Override public void setPlaybackParameters(PlaybackParameters playbackParameters) { player().setPlaybackParameters(playbackParameters); }
    @Override public PlaybackParameters getPlaybackParameters() { return player().getPlaybackParameters(); }
    @Override public void stop() { player().stop(); }
    @Override public Tracks getCurrentTracks() { return player().getCurrentTracks(); }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return player().getTrackSelectionParameters(); }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { player().setTrackSelectionParameters(parameters); }
    @Override public MediaMetadata J0() { return player().J0(); }
    @Override public MediaMetadata u0() { return player().u0(); }
    @Override public void setPlaylistMetadata(MediaMetadata mediaMetadata) { player().setPlaylistMetadata(mediaMetadata); }
    @Override public Timeline getCurrentTimeline() { return player().getCurrentTimeline(); }
    @Override public int d0() { return player().d0(); }
    @Override public int getCurrentMediaItemIndex() { return player().getCurrentMediaItemIndex(); }
    @Override public int d1() { return player().d1(); }
    @Override public MediaItem getCurrentMediaItem() { return player().getCurrentMediaItem(); }
    @Override public int getMediaItemCount() { return player().getMediaItemCount(); }
    @Override public MediaItem getMediaItemAt(int index) { return player().getMediaItemAt(index); }
    @Override public long getDuration() { return player().getDuration(); }
    @Override public long K0() { return player().K0(); }
    @Override public long s0() { return player().s0(); }
    @Override public long n() { return player().n(); }
    @Override public boolean R0() { return player().R0(); }
    @Override public boolean E0() { return player().E0(); }
    @Override public int L() { return player().L(); }
    @Override public int m0() { return player().m0(); }
    @Override public long c0() { return player().c0(); }
    @Override public long q0() { return player().q0(); }
    @Override public long F0() { return player().F0(); }
    @Override public AudioAttributes getAudioAttributes() { return player().getAudioAttributes(); }
    @Override public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { player().setAudioAttributes(audioAttributes, handleAudioFocus); }
    @Override public void k(float volume) { player().k(volume); }
    @Override public float getVolume() { return player().getVolume(); }
    @Override public void e() { player().e(); }
    @Override public void l(Surface surface) { player().l(surface); }
    @Override public void w(SurfaceView surfaceView) { player().w(surfaceView); }
    @Override public void z0(SurfaceView surfaceView) { player().z0(surfaceView); }
    @Override public void T(TextureView textureView) { player().T(textureView); }
    @Override public void e0(TextureView textureView) { player().e0(textureView); }
    @Override public VideoSize getVideoSize() { return player().getVideoSize(); }
    @Override public CueGroup getCurrentCues() { return player().getCurrentCues(); }
    @Override public DeviceInfo getDeviceInfo() { return player().getDeviceInfo(); }
    @Override public int U() { return player().U(); }
    @Override public boolean D0() { return player().D0(); }
    @Override public void G0(int volume) { player().G0(volume); }
    @Override public void k0(int volume, int flags) { player().k0(volume, flags); }
    @Override public void u() { player().u(); }
    @Override public void G(int flags) { player().G(flags); }
    @Override public void Q() { player().Q(); }
    @Override public void v(int flags) { player().v(flags); }
    @Override public void Z(boolean muted) { player().Z(muted); }
    @Override public void setDeviceMuted(boolean muted, int flags) { player().setDeviceMuted(muted, flags); }
    @Override public void Z0(long delayMs) { player().Z0(delayMs); }
}
