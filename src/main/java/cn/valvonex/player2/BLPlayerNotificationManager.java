/*
 * Extends the media3 notification manager so callers can reorder the notification's actions and
 * pick which ones show in the compact view. getActions moves the names in preferredActions to the
 * front of the base list. getActionIndicesToShowInCompactView then maps compactActions to indices
 * in that reordered list. Both fields start null, and while null the base behaviour is kept
 * unchanged. The nested Builder exists so that build returns this subclass rather than the base
 * class.
 */
package cn.valvonex.player2;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.PlayerNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@UnstableApi
class BLPlayerNotificationManager extends PlayerNotificationManager {

    /**
     * Action names to move to the front, in this order; names the base list lacks are skipped.
     */
    String[] preferredActions;
    /**
     * Action names wanted in the compact view, in display order; read together with
     * compactActionFlags by position.
     */
    String[] compactActions;
    /**
     * Parallel to compactActions: true forces the action in, false keeps it only if the base
     * selection already chose it. Must be at least as long as compactActions, or the loop throws.
     */
    boolean[] compactActionFlags;

    protected BLPlayerNotificationManager(Context context, String channelId, int notificationId, MediaDescriptionAdapter mediaDescriptionAdapter, NotificationListener notificationListener, CustomActionReceiver customActionReceiver, int channelNameResourceId, int channelDescriptionResourceId, int fastForwardActionIconResourceId, int rewindActionIconResourceId, int pauseActionIconResourceId, int playActionIconResourceId, int stopActionIconResourceId, int smallIconResourceId, String groupKey) {
        super(context, channelId, notificationId, mediaDescriptionAdapter, notificationListener, customActionReceiver, channelNameResourceId, channelDescriptionResourceId, fastForwardActionIconResourceId, rewindActionIconResourceId, pauseActionIconResourceId, playActionIconResourceId, stopActionIconResourceId, smallIconResourceId, groupKey);
    }

    public void setPreferredActions(String[] preferredActions) {
        this.preferredActions = preferredActions;
    }

    /**
     * The two arrays are stored as given and indexed together, so they should have equal length.
     */
    public void setCompactActions(String[] compactActions, boolean[] compactActionFlags) {
        this.compactActions = compactActions;
        this.compactActionFlags = compactActionFlags;
    }

    /**
     * Starts from the base selection and walks compactActions in order. An entry is kept if its
     * flag is set or if its name is among the base picks, and it is skipped if actionNames lacks
     * it. Example: actionNames [prev, play, next, stop], base picks [1], compactActions [stop,
     * play], flags [true, false]. stop is forced and gives 3; play is kept because base index 1 is
     * play and gives 1; the result is [3, 1]. The result follows compactActions order, not the
     * base order.
     */
    @Override
    protected int[] getActionIndicesToShowInCompactView(List<String> actionNames, Player player) {
        int[] actions = super.getActionIndicesToShowInCompactView(actionNames, player);
        if (this.compactActions == null) {
            return actions;
        }

        List<Integer> tempList = new ArrayList<>(this.compactActions.length);

        for (int i = 0; i < this.compactActions.length; ++i) {

            boolean isIncluded = this.compactActionFlags[i];

            String action = this.compactActions[i];
            if (!isIncluded) {
                for (int index : actions) {
                    if (action.equals(actionNames.get(index))) {
                        isIncluded = true;
                        break;
                    }
                }
            }

            if (!isIncluded) {
                continue;
            }

            // Looks the name up again because the base indices only tell whether it was chosen,
            // not where a forced action sits.
            int index = actionNames.indexOf(action);
            if (index < 0) {
                continue;
            }

            tempList.add(index);
        }

        int[] ret = cn.valvonex.common.Utils.toIntArray(tempList);

        // Keeps at most the first three indices, so entries late in compactActions are dropped
        // when more qualify.
        if (ret.length > 3) {
            ret = Arrays.copyOf(ret, 3);
        }

        return ret;
    }

    /**
     * Example: base [prev, play, next], preferredActions [next, stop, prev] gives [next, prev,
     * play]. stop is absent and ignored, and the rest keep their base order after the preferred
     * ones.
     */
    @Override
    protected List<String> getActions(Player player) {
        List<String> list = super.getActions(player);

        if (this.preferredActions == null) {
            return list;
        }

        List<String> orderedList = new ArrayList<>(list.size());
        for (String action : this.preferredActions) {
            if (list.contains(action)) {
                orderedList.add(action);
                // Removing the name here means a repeated name in preferredActions is added only
                // once, and the final addAll appends only names not already placed.
                list.remove(action);
            }
        }
        orderedList.addAll(list);
        return orderedList;
    }

    public static class Builder extends PlayerNotificationManager.Builder {
        public Builder(Context context, int notificationId, String channelId) {
            super(context, notificationId, channelId);
        }

        /**
         * Repeats the base builder's build steps with its inherited fields, creating the
         * notification channel first when one of them is nonzero. It then constructs this
         * subclass, so the action overrides above apply.
         */
        public BLPlayerNotificationManager build() {
            if (this.g != 0) {
                NotificationUtil.createNotificationChannel(
                        this.a,
                        this.c,
                        this.g,
                        this.h,
                        this.i);
            }

            return new BLPlayerNotificationManager(
                    this.a,
                    this.c,
                    this.b,
                    this.f,
                    this.d,
                    this.e,
                    this.j,
                    this.l,
                    this.m,
                    this.n,
                    this.k,
                    this.o,
                    this.p,
                    this.q,
                    this.r);
        }
    }
}
