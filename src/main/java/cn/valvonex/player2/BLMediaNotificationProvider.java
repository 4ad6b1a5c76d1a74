/*
 * Changes how DefaultMediaNotificationProvider fills the notification. e fixes the compact-view
 * button indexes. h rebuilds the button list with the matching custom buttons and a play/pause
 * button. i and j return the "text" and "title" strings from SessionConfig and ignore the media
 * metadata, with "" when a key is missing.
 */
package cn.valvonex.player2;

import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;

import cn.valvonex.common.SessionConfig;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;

@UnstableApi
public class BLMediaNotificationProvider extends DefaultMediaNotificationProvider {

  private final Context context;

  /** Creates a new instance. */
  public BLMediaNotificationProvider(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * The parent is still called with the builder, but its returned array is discarded. The compact
   * view uses button indices 1, 3 and 4, those of them that the list holds.
   */
  @Override
  protected int[] e(
          MediaSession session,
          ImmutableList list,
          NotificationCompat.Builder builder,
          MediaNotification.ActionFactory actionFactory) {
    // Example: a list of 4 buttons gives {1, 3}, a list of 5 or more gives {1, 3, 4}, and a list
    // of 2 gives {1}.
    super.e(session, list, builder, actionFactory);
    final int previousIndex = 1;
    final int playPauseIndex = 3;
    final int nextIndex = 4;
    return Arrays.stream(new int[] {previousIndex, playPauseIndex, nextIndex}).filter(k -> k < list.size()).toArray();
  }

  @Override
  protected ImmutableList h(MediaSession session, Player.Commands playerCommands, ImmutableList buttons, boolean i) {
    final ImmutableList.Builder<CommandButton> builder = new ImmutableList.Builder<>();
    // keep the first button when it carries a session command with command code 0
    CommandButton commandButton = (CommandButton) buttons.get(0);
    if(commandButton.c != null) {
      if (commandButton.c.c == 0) {
        builder.add(commandButton);
      }
    }

    // add command button for play/pause
    if (playerCommands.h(Player.COMMAND_PLAY_PAUSE)) {
      // The compact-view index -1 placed in the extras keeps this button from requesting a compact
      // slot of its own.
      final Bundle extras = new Bundle();
      extras.putInt(COMMAND_KEY_COMPACT_VIEW_INDEX, -1);
      // The flag i picks the icon (drawable d or e) and the label (string c or d), so one button
      // switches between its two looks.
      builder.add(
              new CommandButton.Builder()
                      .g(Player.COMMAND_PLAY_PAUSE)
                      .e(i ? R.drawable.d : R.drawable.e)
                      .d(extras)
                      .setDisplayName(context.getString(i ? androidx.media3.session.R.string.c : androidx.media3.session.R.string.d))
                      .build());
    }

    // Later buttons pass the same test as the first. They come after play/pause, so the list order
    // is: first button, play/pause, the rest.
    for(int i_ = 1; i_ < buttons.size(); i_++) {
      commandButton = (CommandButton) buttons.get(i_);
      if(commandButton.c != null) {
        if (commandButton.c.c == 0) {
          builder.add(commandButton);
        }
      }
    }

    return builder.build();
  }

  @Override
  protected CharSequence i(MediaMetadata mediaMetadata) {
    // The metadata argument is ignored; the notification text always comes from SessionConfig.
    return SessionConfig.getString("text", "");
  }

  @Override
  protected CharSequence j(MediaMetadata mediaMetadata) {
    return SessionConfig.getString("title", "");
  }

}
