// Stand-in for androidx.core.app.NotificationCompat (Google's repository is not reachable): the
// Builder and Action build a real android.app.Notification through Notification.Builder. The
// one-letter names are the ones the callers use.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Each Builder method passes one setting to a framework Notification.Builder and returns the same
 * Builder for chaining; c() builds the framework Notification, and b() turns an Action into a
 * framework Notification.Action as it adds it.
 */
public class NotificationCompat {

    public static class Action {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }

        @SuppressWarnings("deprecation")
        Notification.Action toFramework() {
            return new Notification.Action.Builder(icon, title, intent).build();
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        /** z: setOngoing. */
        public Builder z(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** q: setContentIntent. */
        public Builder q(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** D: setSmallIcon. */
        public Builder D(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** B: setPriority (Notification.PRIORITY_*). */
        @SuppressWarnings("deprecation")
        public Builder B(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** n: setCategory. */
        public Builder n(String category) {
            builder.setCategory(category);
            return this;
        }

        /** r: setContentTitle. */
        public Builder r(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** a: addAction(icon, title, intent). */
        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            return b(new Action(icon, title, intent));
        }

        /** b: addAction(Action). */
        public Builder b(Action action) {
            builder.addAction(action.toFramework());
            return this;
        }

        /** c: build. */
        public Notification c() {
            return builder.build();
        }
    }
}
