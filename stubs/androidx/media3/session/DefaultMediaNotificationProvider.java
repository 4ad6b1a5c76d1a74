// Stand-in for androidx.media3 (session DefaultMediaNotificationProvider): builds a session's notification
// from its buttons and metadata through the protected steps its subclasses override (minified names).
package androidx.media3.session;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;

public class DefaultMediaNotificationProvider implements MediaNotification.Provider {
    public static final String COMMAND_KEY_COMPACT_VIEW_INDEX = "androidx.media3.session.command.COMPACT_VIEW_INDEX";
    public static final String DEFAULT_CHANNEL_ID = "default_channel_id";
    public static final int DEFAULT_NOTIFICATION_ID = 1001;

    private final Context context;

    public DefaultMediaNotificationProvider(Context context) {
        this.context = context;
    }

    @Override
    public MediaNotification createNotification(MediaSession session, ImmutableList<CommandButton> customLayout,
            MediaNotification.ActionFactory actionFactory) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    DEFAULT_CHANNEL_ID, "Now playing", NotificationManager.IMPORTANCE_LOW));
        }
        Player player = session.getPlayer();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
        boolean showPause = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        // Unlike media3, the compact-view indices returned by e are dropped: no media style is set
        // and no artwork is loaded.
        e(session, h(session, player.getAvailableCommands(), customLayout, showPause), builder, actionFactory);
        MediaMetadata metadata = player.J0();
        builder.r(j(metadata)).setContentText(i(metadata)).D(android.R.drawable.ic_media_play);
        if (session.getSessionActivity() != null) builder.q(session.getSessionActivity());
        return new MediaNotification(DEFAULT_NOTIFICATION_ID, builder.c());
    }

    /** getMediaButtons: previous, play or pause, next, then the custom layout. */
    protected ImmutableList<CommandButton> h(MediaSession session, Player.Commands playerCommands,
            ImmutableList<CommandButton> customLayout, boolean showPauseButton) {
        ImmutableList.Builder<CommandButton> buttons = new ImmutableList.Builder<>();
        if (playerCommands.h(Player.COMMAND_SEEK_TO_PREVIOUS))
            buttons.add(new CommandButton.Builder().g(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .e(android.R.drawable.ic_media_previous).setDisplayName("Previous").build());
        if (playerCommands.h(Player.COMMAND_PLAY_PAUSE))
            buttons.add(new CommandButton.Builder().g(Player.COMMAND_PLAY_PAUSE)
                    .e(showPauseButton ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setDisplayName(context.getString(showPauseButton ? R.string.c : R.string.d)).build());
        if (playerCommands.h(Player.COMMAND_SEEK_TO_NEXT))
            buttons.add(new CommandButton.Builder().g(Player.COMMAND_SEEK_TO_NEXT)
                    .e(android.R.drawable.ic_media_next).setDisplayName("Next").build());
        return buttons.addAll(customLayout).build();
    }

    /** addNotificationActions: one action a button; returns the indices the compact view shows. */
    protected int[] e(MediaSession session, ImmutableList<CommandButton> mediaButtons,
            NotificationCompat.Builder builder, MediaNotification.ActionFactory actionFactory) {
        // Unlike media3, which puts previous, play or pause and next into the compact view when no
        // button carries COMMAND_KEY_COMPACT_VIEW_INDEX, this stub shows only buttons that carry
        // the key, and the built-in buttons from h carry none.
        int[] compact = new int[3];
        int count = 0;
        for (int index = 0; index < mediaButtons.size(); index++) {
            CommandButton button = mediaButtons.get(index);
            builder.b(button.c != null
                    ? actionFactory.createCustomActionFromCustomCommandButton(session, button)
                    : actionFactory.createMediaAction(session, button.iconResId, button.displayName, button.playerCommand));
            int compactIndex = button.extras.getInt(COMMAND_KEY_COMPACT_VIEW_INDEX, -1);
            if (compactIndex >= 0 && compactIndex < compact.length) {
                compact[compactIndex] = index;
                count = Math.max(count, compactIndex + 1);
            }
        }
        return Arrays.copyOf(compact, count);
    }

    /** getNotificationContentText */
    protected CharSequence i(MediaMetadata metadata) {
        return metadata.artist;
    }

    /** getNotificationContentTitle */
    protected CharSequence j(MediaMetadata metadata) {
        return metadata.title;
    }
}
