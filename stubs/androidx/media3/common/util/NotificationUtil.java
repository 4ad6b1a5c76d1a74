// Stand-in for androidx.media3.common.util.NotificationUtil: creates a notification channel.
package androidx.media3.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationUtil {
    public static final int IMPORTANCE_LOW = NotificationManager.IMPORTANCE_LOW;

    private NotificationUtil() {
    }

    public static void createNotificationChannel(Context context, String id, int nameResourceId,
            int descriptionResourceId, int importance) {
        // Media3 creates the channel only on API level 26 and up and otherwise does nothing; this
        // stub has no such check and builds a NotificationChannel on any level.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(id, context.getString(nameResourceId), importance);
        if (descriptionResourceId != 0) channel.setDescription(context.getString(descriptionResourceId));
        manager.createNotificationChannel(channel);
    }
}
