// Stand-in for androidx.media3 (ui PlayerNotificationManager): holds what it is built with and names the
// notification actions a player allows. Builder fields carry the minified names its subclasses read.
package androidx.media3.ui;

import android.content.Context;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

public class PlayerNotificationManager {
    public static final String ACTION_PLAY = "androidx.media3.ui.notification.play";
    public static final String ACTION_PAUSE = "androidx.media3.ui.notification.pause";
    public static final String ACTION_PREVIOUS = "androidx.media3.ui.notification.prev";
    public static final String ACTION_NEXT = "androidx.media3.ui.notification.next";

    public interface MediaDescriptionAdapter {
    }

    public interface NotificationListener {
    }

    public interface CustomActionReceiver {
    }

    public static class Builder {
        /** context */
        protected final Context a;
        /** notificationId */
        protected final int b;
        /** channelId */
        protected final String c;
        /** notificationListener */
        protected NotificationListener d;
        /** customActionReceiver */
        protected CustomActionReceiver e;
        /** mediaDescriptionAdapter */
        protected MediaDescriptionAdapter f;
        /** channelNameResourceId */
        protected int g;
        /** channelDescriptionResourceId */
        protected int h;
        /** channelImportance */
        protected int i = 2;
        /** smallIconResourceId */
        protected int j;
        /** playActionIconResourceId */
        protected int k;
        /** pauseActionIconResourceId */
        protected int l;
        /** stopActionIconResourceId */
        protected int m;
        /** rewindActionIconResourceId */
        protected int n;
        /** fastForwardActionIconResourceId */
        protected int o;
        /** previousActionIconResourceId */
        protected int p;
        /** nextActionIconResourceId */
        protected int q;
        /** groupKey */
        protected String r;

        public Builder(Context context, int notificationId, String channelId) {
            this.a = context;
            this.b = notificationId;
            this.c = channelId;
        }
    }

    protected PlayerNotificationManager(Context context, String channelId, int notificationId,
            MediaDescriptionAdapter mediaDescriptionAdapter, NotificationListener notificationListener,
            CustomActionReceiver customActionReceiver, int smallIconResourceId, int playActionIconResourceId,
            int pauseActionIconResourceId, int stopActionIconResourceId, int rewindActionIconResourceId,
            int fastForwardActionIconResourceId, int previousActionIconResourceId, int nextActionIconResourceId,
            String groupKey) {
    }

    /** The actions the player allows now: previous, play or pause, next. */
    protected List<String> getActions(Player player) {
        List<String> actions = new ArrayList<>();
        if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) actions.add(ACTION_PREVIOUS);
        actions.add(player.getPlayWhenReady() ? ACTION_PAUSE : ACTION_PLAY);
        if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)) actions.add(ACTION_NEXT);
        return actions;
    }

    /** The play/pause action and the previous and next ones beside it, in list order. */
    protected int[] getActionIndicesToShowInCompactView(List<String> actionNames, Player player) {
        int[] indices = new int[3];
        int count = 0;
        for (String action : new String[] {ACTION_PREVIOUS, ACTION_PLAY, ACTION_PAUSE, ACTION_NEXT}) {
            int index = actionNames.indexOf(action);
            if (index != -1) indices[count++] = index;
        }
        return java.util.Arrays.copyOf(indices, count);
    }
}
