// Stand-in for androidx.media3 (session MediaNotification): a notification of a session service, with the
// provider that makes it and the factory of its actions.
package androidx.media3.session;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

import com.google.common.collect.ImmutableList;

public final class MediaNotification {
    public final int notificationId;
    public final Notification notification;

    public MediaNotification(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public interface Provider {
        MediaNotification createNotification(MediaSession mediaSession, ImmutableList<CommandButton> customLayout,
                ActionFactory actionFactory);
    }

    /** Makes the notification's actions; they come back to the session service. */
    public interface ActionFactory {
        NotificationCompat.Action createMediaAction(MediaSession mediaSession, int iconResId, CharSequence title,
                int command);

        NotificationCompat.Action createCustomActionFromCustomCommandButton(MediaSession mediaSession,
                CommandButton customCommandButton);
    }
}
