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
import java.util.function.Consumer;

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
     * Reads the answer on the main looper, at once when already there, and waits up to 3 s for
     * it, as Dmr's own queries do; unanswered gives what the caller gets when none comes. When the
     * answer is go, the change is made on the running player there too, but not waited for: a
     * renderer action holds jUPnP's service lock, which the player's listeners need for the
     * LastChange that the change fires. Called on the main looper, both run at once.
     */
    private static <T> T onMain(Callable<T> answer, T go, Runnable change, T unanswered) {
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        FutureTask<T> task = new FutureTask<>(() -> {
            T result = answer.call();
            if (go.equals(result)) {
                if (mainThread) {
                    change.run();
                } else {
                    Utils.mainHandler.post(change);
                }
            }
            return result;
        });
        if (mainThread) {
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

    /**
     * A change that has no answer, made on the main looper and not waited for. The caller still waits
     * for the main looper to reach the call, so the change is under way there before the caller's
     * action returns and another action can take the service lock and wait on the main looper.
     */
    private static void onMain(Runnable change) {
        onMain(() -> true, true, change, false);
    }

    /**
     * The change, made on the running player when there is one.
     */
    private Runnable onPlayer(Consumer<Player> change) {
        return () -> {
            Player player = player();
            if (player != null) {
                change.accept(player);
            }
        };
    }

    public boolean isRunning() {
        return activity != null;
    }

    public void stop() {
        onMain(() -> {
            if (activity != null) {
                activity.stopPlayback(true);
            }
        });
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
        onMain(onPlayer(player -> {
            if (mediaItem != null) {
                player.C0(Collections.singletonList(mediaItem));
                player.h();
            }
        }));
    }

    /**
     * Plays the item in the running player; false when none runs.
     */
    public boolean openMediaItem(MediaItem mediaItem) {
        return onMain(() -> player() != null && mediaItem != null, true, onPlayer(player -> {
            player.setMediaItems(Collections.singletonList(mediaItem), true);
            player.h();
        }), false);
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
        return onMain(() -> player() == null ? 0 : player().I() ? 1 : -1, 1,
                onPlayer(player -> player.W(player.d1(), 0)), 0);
    }

    public void previous() {
        onMain(onPlayer(Player::C));
    }

    public void pause() {
        onMain(onPlayer(player -> player.E(false)));
    }

    /**
     * False when no player runs or it has nothing to play.
     */
    public boolean play() {
        return onMain(() -> player() != null && player().getMediaItemCount() > 0, true, onPlayer(Player::h), false);
    }

    /**
     * 1 when the running player seeks, 0 when none runs.
     */
    public int seekTo(long positionMs) {
        return onMain(() -> player() == null ? 0 : 1, 1, onPlayer(player -> player.seekTo(positionMs)), 0);
    }

    public void setPlayMode(boolean loop, boolean loopOne, boolean shuffle, String playMode) {
        onMain(onPlayer(player -> {
            player.i(loopOne ? Player.REPEAT_MODE_ONE : loop ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            player.M(shuffle);
        }));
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
