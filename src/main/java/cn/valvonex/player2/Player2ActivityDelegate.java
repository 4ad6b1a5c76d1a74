package cn.valvonex.player2;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app's handle on the running Player2Activity: the renderer (Dmr) and the main screen control
 * local playback through it. With no player screen running, the calls report so, and the caller
 * launches one. The renderer calls on jUPnP's threads, and the player takes calls on the main
 * looper only: the calls that drive it run there.
 */
public class Player2ActivityDelegate {
    private static final Player2ActivityDelegate instance = new Player2ActivityDelegate();
    private Player2Activity activity;
    private IPlayerNotification playerNotification;
    private Intent resumeIntent;
    private boolean pendingPlay;

    public static Player2ActivityDelegate getInstance() {
        return instance;
    }

    void attach(Player2Activity activity) {
        this.activity = activity;
        this.pendingPlay = false;
    }

    void detach(Player2Activity activity, Intent resumeIntent) {
        if (this.activity == activity) {
            this.activity = null;
            this.resumeIntent = resumeIntent;
        }
    }

    IPlayerNotification getPlayerNotification() {
        return playerNotification;
    }

    private Player player() {
        return activity == null ? null : activity.player;
    }

    /**
     * Runs the call on the main looper, at once when already there, and waits up to 3 s for its
     * answer, as Dmr's own queries do; unanswered gives what the caller gets when none comes.
     */
    private static <T> T onMain(Callable<T> call, T unanswered) {
        FutureTask<T> task = new FutureTask<>(call);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            Utils.mainHandler.post(task);
        }
        try {
            return task.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return unanswered;
        }
    }

    public boolean isRunning() {
        return activity != null;
    }

    public void stop() {
        onMain(() -> {
            if (activity != null) {
                activity.stopPlayback(true);
            }
            return null;
        }, null);
    }

    public void setPlayerNotification(IPlayerNotification notification) {
        this.playerNotification = notification;
    }

    /**
     * Marks that a player screen is being launched, so isPlayerReady waits for it.
     */
    public void prepareForPlay() {
        pendingPlay = true;
    }

    /**
     * Whether a player is there to take an item; while a launch is pending, waits up to
     * retries × 100 ms for it.
     */
    public boolean isPlayerReady(int retries) {
        for (int i = 0; player() == null && pendingPlay && i < retries; i++) {
            cn.valvonex.common.Utils.sleepQuietly(100);
        }
        return player() != null;
    }

    /**
     * Queues the item after those of the running player: the renderer's next URI.
     */
    public void playMediaItem(MediaItem mediaItem) {
        onMain(() -> {
            Player player = player();
            if (player != null && mediaItem != null) {
                player.C0(Collections.singletonList(mediaItem));
                player.h();
            }
            return null;
        }, null);
    }

    /**
     * Plays the item in the running player; false when none runs.
     */
    public boolean openMediaItem(MediaItem mediaItem) {
        return onMain(() -> {
            if (player() == null || mediaItem == null) {
                return false;
            }
            player().setMediaItems(Collections.singletonList(mediaItem), true);
            player().h();
            return true;
        }, false);
    }

    /**
     * The current item's id, "" when nothing plays.
     */
    public String getCurrentMediaId() {
        Player player = player();
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item == null ? "" : item.mediaId;
    }

    /**
     * Pair(position, duration) in ms; (-1, C.TIME_UNSET) when nothing plays.
     */
    public Pair<Long, Long> getProgress() {
        Player player = player();
        if (player == null) {
            return new Pair<>(-1L, C.TIME_UNSET);
        }
        return new Pair<>(player.K0(), player.getDuration());
    }

    /**
     * 1 when the next item plays, 0 when no player runs, -1 when there is no next item.
     */
    public int next() {
        return onMain(() -> {
            Player player = player();
            if (player == null) {
                return 0;
            }
            if (!player.I()) {
                return -1;
            }
            player.W(player.d1(), 0);
            return 1;
        }, 0);
    }

    public void previous() {
        onMain(() -> {
            Player player = player();
            if (player != null) {
                player.C();
            }
            return null;
        }, null);
    }

    public void pause() {
        onMain(() -> {
            Player player = player();
            if (player != null) {
                player.E(false);
            }
            return null;
        }, null);
    }

    /**
     * False when no player runs or it has nothing to play.
     */
    public boolean play() {
        return onMain(() -> {
            Player player = player();
            if (player == null || player.getMediaItemCount() == 0) {
                return false;
            }
            player.h();
            return true;
        }, false);
    }

    /**
     * 1 when the running player seeks, 0 when none runs.
     */
    public int seekTo(long positionMs) {
        return onMain(() -> {
            Player player = player();
            if (player == null) {
                return 0;
            }
            player.seekTo(positionMs);
            return 1;
        }, 0);
    }

    public void setPlayMode(boolean loop, boolean loopOne, boolean shuffle, String playMode) {
        onMain(() -> {
            Player player = player();
            if (player != null) {
                player.i(loopOne ? Player.REPEAT_MODE_ONE : loop ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
                player.M(shuffle);
            }
            return null;
        }, null);
    }

    public boolean isPlaybackActive() {
        Player player = player();
        return player != null && player.getPlayWhenReady() && player.getMediaItemCount() > 0;
    }

    /**
     * Whether the running player plays in its floating window (or picture-in-picture).
     */
    public boolean isPipShowing() {
        return activity != null && (activity.overlayView != null || activity.isInPictureInPictureMode());
    }

    public void closePip() {
        if (isPipShowing()) {
            activity.stopPlayback(true);
        }
    }

    /**
     * The intent that reopens what the last closed player screen played, or null.
     */
    public Intent getResumeIntent() {
        return activity != null ? null : resumeIntent;
    }
}
