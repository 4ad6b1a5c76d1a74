// Stand-in for androidx.media3 (session MediaSessionService): a service that offers its sessions to
// controllers of this process (bound through SERVICE_INTERFACE), shows each session's notification and
// turns the notification's actions into media button events and custom commands.
package androidx.media3.session;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.common.Player;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";
    static final String ACTION_CUSTOM = "androidx.media3.session.CUSTOM_NOTIFICATION_ACTION";
    static final String EXTRAS_KEY_CUSTOM_ACTION = "androidx.media3.session.EXTRAS_KEY_CUSTOM_NOTIFICATION_ACTION";

    /** What a controller of this process gets when it binds. */
    final class LocalBinder extends Binder {
        MediaSessionService getService() {
            return MediaSessionService.this;
        }
    }

    private final Map<MediaSession, MediaSession.ControllerInfo> notificationControllers = new HashMap<>();
    private MediaNotification.Provider notificationProvider;

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override
    public void onDestroy() {
        notificationControllers.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only SERVICE_INTERFACE gets a binder in this stub, so the legacy media browser service
        // action gives null here; the library answers that action as well.
        return intent != null && SERVICE_INTERFACE.equals(intent.getAction()) ? new LocalBinder() : null;
    }

    public void setMediaNotificationProvider(MediaNotification.Provider provider) {
        this.notificationProvider = provider;
    }

    /** Connects a controller of this process; null when there is no session for it or it is rejected. */
    MediaSession connect(MediaSession.ControllerInfo controller) {
        MediaSession session = onGetSession(controller);
        if (session == null) return null;
        addSession(session);
        return session.connect(controller) != null ? session : null;
    }

    /** The first time a session is seen, its notification controller connects and follows the player. */
    private void addSession(MediaSession session) {
        if (notificationControllers.containsKey(session)) return;
        Bundle hints = new Bundle();
        hints.putBoolean(MediaSession.NOTIFICATION_CONTROLLER_KEY, true);
        MediaSession.ControllerInfo controller = new MediaSession.ControllerInfo(hints, null);
        notificationControllers.put(session, controller);
        session.connect(controller);
        session.getPlayer().N(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                // In this stub the foreground follows play-when-ready alone; the library also
                // requires the player to be buffering or ready.
                if (!session.isReleased()) onUpdateNotification(session, player.getPlayWhenReady());
            }
        });
    }

    /** Shows the session's notification; in the foreground when asked to. */
    public void onUpdateNotification(MediaSession session, boolean startInForegroundRequired) {
        if (notificationProvider == null) notificationProvider = new DefaultMediaNotificationProvider(this);
        MediaNotification notification = notificationProvider.createNotification(session, session.getCustomLayout(),
                new ActionFactory());
        if (startInForegroundRequired) {
            startForeground(notification.notificationId, notification.notification);
        } else {
            // The stub only posts the notification here; the library also takes the service out of
            // the foreground while keeping the notification.
            getSystemService(NotificationManager.class).notify(notification.notificationId, notification.notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;
        for (Map.Entry<MediaSession, MediaSession.ControllerInfo> entry : notificationControllers.entrySet()) {
            MediaSession session = entry.getKey();
            MediaSession.ControllerInfo controller = entry.getValue();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                if (!session.getCallback().onMediaButtonEvent(session, controller, intent))
                    handleMediaButton(session.getPlayer(), intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            } else if (ACTION_CUSTOM.equals(intent.getAction())) {
                Bundle extras = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                SessionCommand command = new SessionCommand(extras.getString(EXTRAS_KEY_CUSTOM_ACTION), Bundle.EMPTY);
                session.getCallback().onCustomCommand(session, controller, command, extras);
            }
            break;
        }
        return START_STICKY;
    }

    /** The session's own answer to a media key that its callback left alone. */
    private static void handleMediaButton(Player player, KeyEvent event) {
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                player.E(!player.getPlayWhenReady());
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.h();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.E(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                player.stop();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (player.I()) player.W(player.d1(), C.TIME_UNSET);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                player.C();
                break;
            default:
                break;
        }
    }

    /** Notification actions are intents back to this service. */
    private final class ActionFactory implements MediaNotification.ActionFactory {
        private PendingIntent service(Intent intent, int requestCode) {
            intent.setClass(MediaSessionService.this, MediaSessionService.this.getClass());
            return PendingIntent.getService(MediaSessionService.this, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public NotificationCompat.Action createMediaAction(MediaSession session, int iconResId, CharSequence title,
                int command) {
            // In this stub every command other than these three becomes play/pause, seek back,
            // seek forward and the media-item variants of previous and next included; the library
            // gives those their own keys.
            int keyCode = command == Player.COMMAND_SEEK_TO_PREVIOUS ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    : command == Player.COMMAND_SEEK_TO_NEXT ? KeyEvent.KEYCODE_MEDIA_NEXT
                    : command == Player.COMMAND_STOP ? KeyEvent.KEYCODE_MEDIA_STOP
                    : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            return new NotificationCompat.Action(iconResId, title, service(intent, keyCode));
        }

        @Override
        public NotificationCompat.Action createCustomActionFromCustomCommandButton(MediaSession session,
                CommandButton button) {
            Intent intent = new Intent(ACTION_CUSTOM).putExtra(EXTRAS_KEY_CUSTOM_ACTION, button.c.customAction);
            return new NotificationCompat.Action(button.iconResId, button.displayName,
                    service(intent, button.c.customAction.hashCode()));
        }
    }
}
