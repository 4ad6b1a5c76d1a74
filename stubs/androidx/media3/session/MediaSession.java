// Stand-in for androidx.media3 (session MediaSession): a player offered to controllers of this process.
// It keeps the connected controllers, the custom layout and the callback that decides on commands.
// Minified names as its callers use them.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaSession {
    /** Connection hint that marks the controller of the media notification. */
    static final String NOTIFICATION_CONTROLLER_KEY = "androidx.media3.session.MediaNotificationManager";

    private final Player player;
    private final Callback callback;
    private final PendingIntent sessionActivity;
    private final List<ControllerInfo> controllers = new CopyOnWriteArrayList<>();
    private ImmutableList<CommandButton> customLayout = ImmutableList.of();
    private boolean released;

    private MediaSession(Builder builder) {
        this.player = builder.player;
        this.callback = builder.callback;
        this.sessionActivity = builder.sessionActivity;
    }

    public Player getPlayer() {
        return player;
    }

    public PendingIntent getSessionActivity() {
        return sessionActivity;
    }

    Callback getCallback() {
        return callback;
    }

    boolean isReleased() {
        return released;
    }

    /** Disconnects every controller; the player is left to its owner. */
    public void release() {
        released = true;
        for (ControllerInfo controller : controllers) {
            if (controller.controller != null) controller.controller.release();
        }
        controllers.clear();
    }

    /** isMediaNotificationController */
    public boolean s(ControllerInfo controller) {
        return controller.getConnectionHints().getBoolean(NOTIFICATION_CONTROLLER_KEY, false);
    }

    /** getConnectedControllers */
    public List<ControllerInfo> d() {
        return new ArrayList<>(controllers);
    }

    /** setCustomLayout: the buttons the notification shows beside play/pause. */
    public void w(List<CommandButton> layout) {
        // The stub only stores the layout, which is read when the notification is next built; the
        // library also sends the new layout to every connected controller.
        customLayout = ImmutableList.copyOf(layout);
    }

    ImmutableList<CommandButton> getCustomLayout() {
        return customLayout;
    }

    /** Sends a custom command to a connected controller's listener. */
    public ListenableFuture<SessionResult> sendCustomCommand(ControllerInfo controller, SessionCommand command, Bundle args) {
        if (controller.controller == null || !controllers.contains(controller))
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED));
        return controller.controller.listener.onCustomCommand(controller.controller, command, args);
    }

    /** Asks the callback to admit a controller; null when it is rejected. */
    ConnectionResult connect(ControllerInfo controller) {
        if (released) return null;
        ConnectionResult result = callback.onConnect(this, controller);
        if (result == null || !result.isAccepted) return null;
        controller.result = result;
        controllers.add(controller);
        callback.q(this, controller);
        return result;
    }

    void disconnect(ControllerInfo controller) {
        if (controllers.remove(controller)) callback.t(this, controller);
    }

    public static final class Builder {
        private final Player player;
        private Callback callback = new Callback() {};
        private PendingIntent sessionActivity;

        public Builder(Context context, Player player) {
            this.player = player;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setSessionActivity(PendingIntent pendingIntent) {
            this.sessionActivity = pendingIntent;
            return this;
        }

        /** A session flag that its callers set to true; the stand-in has no behaviour behind it. */
        public Builder i(boolean value) {
            return this;
        }

        /** The session's id, which nothing in the stand-in reads. */
        public Builder setId(String id) {
            return this;
        }

        public MediaSession build() {
            return new MediaSession(this);
        }
    }

    /** A controller connected to a session. */
    public static final class ControllerInfo {
        private final Bundle connectionHints;
        final MediaController controller;
        ConnectionResult result;

        ControllerInfo(Bundle connectionHints, MediaController controller) {
            this.connectionHints = connectionHints;
            this.controller = controller;
        }

        public Bundle getConnectionHints() {
            return connectionHints;
        }
    }

    /** What a controller was granted. */
    public static final class ConnectionResult {
        public final boolean isAccepted;
        public final SessionCommands availableSessionCommands;
        public final Player.Commands availablePlayerCommands;

        private ConnectionResult(boolean accepted, SessionCommands sessionCommands, Player.Commands playerCommands) {
            this.isAccepted = accepted;
            this.availableSessionCommands = sessionCommands;
            this.availablePlayerCommands = playerCommands;
        }

        public static ConnectionResult accept(SessionCommands availableSessionCommands, Player.Commands availablePlayerCommands) {
            return new ConnectionResult(true, availableSessionCommands, availablePlayerCommands);
        }

        public static ConnectionResult reject() {
            return new ConnectionResult(false, SessionCommands.EMPTY, Player.Commands.EMPTY);
        }
    }

    /** Media items with the index and position to start at. */
    public static final class MediaItemsWithStartPosition {
        public final ImmutableList<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            this.mediaItems = ImmutableList.copyOf(mediaItems);
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }

    /** Decides what controllers may do; every method has the library's default answer. */
    public interface Callback {
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            // By default the stub grants no session commands; the library's default accepts with
            // all of its predefined session commands as well as all player commands.
            return ConnectionResult.accept(SessionCommands.EMPTY, new Player.Commands.Builder().addAllCommands().build());
        }

        /** onPostConnect: the controller has been admitted. */
        default void q(MediaSession session, ControllerInfo controller) {
        }

        /** onDisconnected: the controller has gone. */
        default void t(MediaSession session, ControllerInfo controller) {
        }

        default int onPlayerCommandRequest(MediaSession session, ControllerInfo controller, int playerCommand) {
            return SessionResult.RESULT_SUCCESS;
        }

        default ListenableFuture<SessionResult> onSetRating(MediaSession session, ControllerInfo controller,
                String mediaId, Rating rating) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        default ListenableFuture<SessionResult> onSetRating(MediaSession session, ControllerInfo controller, Rating rating) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        default ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller,
                SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        /** Items without a local configuration cannot be played as they are. */
        default ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session, ControllerInfo controller,
                List<MediaItem> mediaItems) {
            for (MediaItem item : mediaItems) {
                if (item.d == null) return Futures.immediateFailedFuture(new UnsupportedOperationException());
            }
            return Futures.immediateFuture(mediaItems);
        }

        default ListenableFuture<MediaItemsWithStartPosition> onSetMediaItems(MediaSession session,
                ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            return Futures.transform(onAddMediaItems(session, controller, mediaItems),
                    items -> new MediaItemsWithStartPosition(items, startIndex, startPositionMs),
                    Runnable::run);
        }

        default ListenableFuture<MediaItemsWithStartPosition> onPlaybackResumption(MediaSession session,
                ControllerInfo controller) {
            return Futures.immediateFailedFuture(new UnsupportedOperationException());
        }

        /** False leaves the key to the session's default handling. */
        default boolean onMediaButtonEvent(MediaSession session, ControllerInfo controller, Intent intent) {
            return false;
        }
    }
}
