/*
 * Adapts a remote DLNA renderer, driven through a DlnaCPController, to the Media3 Player
 * interface. Controller callbacks reach the inner StatusListener, which calls refreshTimeline or
 * updateStateFromController. Those calls rebuild the timeline, window index, play-when-ready,
 * playback state and metadata, then pass each change to the listener set. Commands such as play,
 * pause, seek, repeat and speed go to the controller with a Handler; a message with what == 1 on
 * it makes the player re-read controller state. Seeks are tracked by a counter, a target item id
 * and a target position; these override the reported index and position until every issued seek
 * has answered or ten seconds pass.
 */
package cn.valvonex.dmr.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;

import cn.valvonex.common.SessionConfig;
import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.URIMetadata;
import cn.valvonex.player2.DataSourceBytesLoader;
import cn.valvonex.player2.Utils;
import cn.valvonex.player2.Utils_Chapter;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.jupnp.support.model.TransportState;

@UnstableApi
public final class DlnaPlayer extends BasePlayer {
    /**
     * Upper bound of command codes; updateAvailableCommands passes this set to
     * Util.getAvailableCommands to get the live set.
     */
    static final Commands AVAILABLE_COMMANDS = new Commands.Builder()
            .c(1, 2, 3, 5, 4, 10, 9, 8, 7, 6, 15, 13, 16, 17, 18, 19, 31, 20, 30,
                    32).build();
    /**
     * Shared instance returned by every getDeviceInfo call.
     */
    public static final DeviceInfo DEVICE_INFO = new DeviceInfo.Builder(1).build();
    private DataSourceBytesLoader artworkLoader;
    private Context context;
    private DlnaCPControllerAvailabilityListener availabilityListener;
    private DlnaCPController controller;
    /**
     * Seeks sent to the controller that have not answered yet. seekTo increments it,
     * SeekResultCallback decrements it, and giveUpPendingSeekItem resets it to 0.
     */
    private int seekCount;
    /**
     * elapsedRealtime of the latest seek; getCurrentMediaItemIndex measures its 5 s and 10 s
     * limits from this value.
     */
    private long lastSeekTime;
    /**
     * mediaId of the item the latest seek targets. While non-null, getCurrentMediaItemIndex
     * reports this item's index instead of currentWindowIndex.
     */
    private Object pendingSeekItemId;
    /**
     * Position of the latest unanswered seek, or C.TIME_UNSET. K0 prefers it over currentPosition,
     * so a seek shows its target position at once.
     */
    private long pendingSeekPositionMs;
    /**
     * Last progress from onProgress, or the seek position copied in by applyPendingSeekItem.
     */
    private long currentPosition;
    /**
     * Last positive size from onProgress, handed to timelineTracker.buildTimeline. It is reset to
     * C.TIME_UNSET on item change or pause, so the next progress tick rebuilds the timeline.
     */
    private long lastDuration;
    /**
     * Position saved by removeItemsInternal just before the current item is removed.
     * updatePlaybackState consumes it once to describe where playback was.
     */
    private Player.PositionInfo pendingPositionInfo;
    /**
     * Artwork bytes together with the Uri they were loaded for; buildMediaMetadata only uses these
     * bytes when this Uri matches the metadata's artworkUri.
     */
    private byte[] artworkData;
    private Uri artworkUri;
    private DlnaTimeline timeline;
    /**
     * Index of the controller's current item in timeline, 0 when not found. A pending seek target
     * takes precedence in getCurrentMediaItemIndex.
     */
    private int currentWindowIndex;
    private MediaMetadata mediaMetadata;
    private Commands availableCommands;
    /**
     * Main-looper Handler that runs the delayed handleScheduledUpdate.
     */
    private final Handler mainHandler;
    private final DlnaPlayer.StatusListener statusListener;
    private final DlnaPlayer.SeekResultCallback seekResultCallback;
    /**
     * Untyped holders for play-when-ready (Boolean), repeat mode (Integer) and PlaybackParameters;
     * every reader casts value back to the matching type.
     */
    private final StateHolder playWhenReadyHolder;
    private final StateHolder repeatModeHolder;
    private final StateHolder playbackParametersHolder;
    /**
     * Current playback state code, starting at 1 and set to 4 by release.
     */
    private int playbackState;
    private final long seekBackIncrementMs;
    private final long seekForwardIncrementMs;
    public final ListenerSet<Player.Listener> listeners;
    /**
     * Given to the controller's seek calls. Its messages go to handleSeekMessage, where what == 1
     * means success. It is built with the Handler(Callback) constructor, so it uses the looper of
     * the constructing thread.
     */
    private final Handler messageHandler;
    /**
     * Item index for the next handleScheduledUpdate, or -1 to register the current item. A later
     * scheduleItemUpdate overwrites it even while a run is already posted.
     */
    private volatile int[] pendingItemIndex = {-1};
    /**
     * pendingUpdate keeps at most one handleScheduledUpdate posted; when pendingCancelled is true,
     * that run does nothing.
     */
    private boolean pendingUpdate;
    private boolean pendingCancelled;
    /**
     * Callback of the newest asynchronous artwork load. Callbacks compare themselves to this
     * field, so results of earlier loads are dropped.
     */
    private FutureCallback artworkCallback;
    /**
     * Scratch Period that each getPeriod call refills. Values read from it hold only until the
     * next getPeriod call on it.
     */
    private final Timeline.Period period;
    private final DlnaTimelineTracker timelineTracker;
    private Tracks tracks;

    /**
     * Builds an idle player with an empty timeline and no controller. setController must follow
     * before any command reaches a renderer.
     */
    public DlnaPlayer(Context context, long seekBackIncrementMs, long seekForwardIncrementMs) {
        Log.i("DlnaPlayer", "DlnaPlayer() created " + this);
        Assertions.a(seekBackIncrementMs > 0L && seekForwardIncrementMs > 0L);
        this.context = context;
        this.seekBackIncrementMs = seekBackIncrementMs;
        this.seekForwardIncrementMs = seekForwardIncrementMs;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.timelineTracker = new DlnaTimelineTracker();
        this.period = new Timeline.Period();
        this.statusListener = new DlnaPlayer.StatusListener();
        this.seekResultCallback = new DlnaPlayer.SeekResultCallback();
        this.messageHandler = new Handler(this::handleSeekMessage);
        // Listener callbacks run on the main looper, and notifyEvents is the per-iteration
        // callback that wraps the collected flags.
        this.listeners = new ListenerSet<>(Looper.getMainLooper(), Clock.DEFAULT, this::notifyEvents);
        this.playWhenReadyHolder = new StateHolder(false);
        this.repeatModeHolder = new StateHolder(0);
        this.playbackParametersHolder = new StateHolder(PlaybackParameters.DEFAULT);
        this.playbackState = 1;
        this.timeline = DlnaTimeline.EMPTY;
        this.mediaMetadata = MediaMetadata.EMPTY;
        this.tracks = Tracks.EMPTY;
        // Starts as a copy of the full set; the first updateAvailableCommands narrows it to what
        // the current state allows.
        this.availableCommands = (new Commands.Builder()).addAll(AVAILABLE_COMMANDS).build();
        this.pendingSeekItemId = null;
        this.pendingSeekPositionMs = C.TIME_UNSET;
        this.artworkLoader = new DataSourceBytesLoader();
    }

    /**
     * Recomputes the commands from the current player state and queues a change only when the set
     * differs, so callers can invoke it after every state change.
     */
    private void updateAvailableCommands() {
        Commands previous = this.availableCommands;
        this.availableCommands = Util.getAvailableCommands(this, AVAILABLE_COMMANDS);
        if (!this.availableCommands.equals(previous)) {
            this.listeners.h(13, this::notifyCommands);
        }

    }

    private void refreshTimeline() {
        updateStateFromController(false);
    }

    /**
     * Full resync from the controller: play-when-ready and playback state, timeline and window
     * index, then metadata. It then reports a media item transition or a position discontinuity.
     * forceSeekTransition is true from onComplete and false from refreshTimeline. Nothing happens
     * without a controller.
     */
    private void updateStateFromController(boolean forceSeekTransition) {
        if (this.controller != null) {
            // A replaced item makes the stored duration and tracked position belong to the old
            // item, so they are cleared before the timeline is rebuilt.
            if (this.controller.currentItemReplaced) {
                this.lastDuration = C.TIME_UNSET;
                this.timelineTracker.clearPosition(this.controller.getCurrentItemId());
            }

            Object previousUid;
            int previousIndex;
            Timeline timeline;
            boolean isWindowTransition;
            previousIndex = this.currentWindowIndex;
            MediaMetadata previousMediaMetadata = this.mediaMetadata;
            timeline = this.getCurrentTimeline();
            // uid of the period at the old index, read before the rebuild so it can be compared
            // with the period at the new index.
            previousUid = !timeline.isEmpty() ? timeline.getPeriod(previousIndex, this.period, true).d : null;
            // TRUE makes updatePlayWhenReady read the controller's paused flag. The null arguments
            // make repeat mode and speed keep their stored values.
            this.updatePlayWhenReady(Boolean.TRUE);
            this.updateRepeatMode((Boolean)null);
            this.updatePlaybackSpeed((Boolean)null);
            // True only when the timeline switched between empty and non-empty or the old item
            // disappeared; that case was already reported as a transition with reason 3.
            isWindowTransition = this.updatePlaybackState();
            timeline = this.getCurrentTimeline();
            this.currentWindowIndex = findWindowIndex(this.controller, timeline);
            this.mediaMetadata = this.buildMediaMetadata();
            Object latestUid = !timeline.isEmpty() ? timeline.getPeriod(this.currentWindowIndex, this.period, true).d : null;
            // A reported transition, an unchanged uid or a seek still in flight needs no
            // discontinuity. Only the item-replaced flag (reason 1) or forceSeekTransition (reason
            // 0) then produces a transition.
            if (isWindowTransition || Util.areEqual(previousUid, latestUid) || this.seekCount != 0) {
                // Cleared here so one replacement is announced only once.
                if (this.controller.currentItemReplaced) {
                    this.controller.currentItemReplaced = false;
                    this.notifyMediaItemTransition(getCurrentMediaItem(), 1);
                } else if (forceSeekTransition) {
                    this.notifyMediaItemTransition(getCurrentMediaItem(), 0);
                }
            } else {
                // The uid changed with no seek pending: describe the old and the new item, report
                // a discontinuity with reason 0, then a transition with reason 1. Each
                // PositionInfo reads the shared period and window, so it must be built right after
                // its own getPeriod/getWindow pair.
                timeline.getPeriod(previousIndex, this.period, true);
                timeline.getWindow(previousIndex, window);
                long zeroDuration = window.k();
                PositionInfo previousPosition = new PositionInfo(window.c, this.period.windowIndex, window.mediaItem, this.period.d, this.period.windowIndex, zeroDuration, zeroDuration, -1, -1);
                timeline.getPeriod(this.currentWindowIndex, this.period, true);
                timeline.getWindow(this.currentWindowIndex, window);
                PositionInfo latestPosition = new PositionInfo(window.c, this.period.windowIndex, window.mediaItem, this.period.d, this.period.windowIndex, window.h(), window.h(), -1, -1);
                this.listeners.h(11, (listener) -> {
                    listener.a0(0);
                    listener.onPositionDiscontinuity(previousPosition, latestPosition, 0);
                });
                this.notifyMediaItemTransition(getCurrentMediaItem(), 1);
            }

            // Metadata is compared by equals, so an unchanged rebuild sends no notice.
            if (!previousMediaMetadata.equals(this.mediaMetadata)) {
                this.listeners.h(14, this::notifyMetadataChanged);
            }

            this.updateAvailableCommands();
            this.listeners.f();
        }
    }

    /**
     * Only TRUE reads the speed from media status; null or FALSE keep the current parameters.
     * Without status the default speed is used. A speed of 0 or less is ignored, e.g. status speed
     * 1.5 gives PlaybackParameters(1.5f), but 0 changes nothing.
     */
    private void updatePlaybackSpeed(Boolean speedUpdated) {
        float playbackSpeed;
        if (speedUpdated != null && speedUpdated) {
            DlnaCPController.MediaStatus mediaStatus = this.controller.getMediaStatus();
            if (mediaStatus != null) {
                playbackSpeed = (float)mediaStatus.getSpeed();
            } else {
                playbackSpeed = PlaybackParameters.DEFAULT.c;
            }

            if (playbackSpeed > 0.0F) {
                this.applyPlaybackParameters(new PlaybackParameters(playbackSpeed));
            }
        }

    }

    /**
     * A non-null argument sets play-when-ready to the opposite of the controller's paused flag;
     * null keeps the stored value. The playback state always comes from mapTransportState, so a
     * controller is required.
     */
    private void updatePlayWhenReady(Boolean playbackStateUpdated) {
        boolean playWhenReady = (Boolean)this.playWhenReadyHolder.value;
        if (playbackStateUpdated != null) {
            playWhenReady = !this.controller.isPaused();
        }

        // updatePlayerState only passes the reason on when the value changed, so a reported change
        // always carries 4.
        int reason = playWhenReady != (Boolean)this.playWhenReadyHolder.value ? 4 : 1;
        this.updatePlayerState(playWhenReady, reason, mapTransportState(this.controller));
    }

    /**
     * Only TRUE reads the mode from media status, through mapRepeatMode.
     */
    private void updateRepeatMode(Boolean repeatModeUpdated) {
        if (repeatModeUpdated != null && repeatModeUpdated) {
            this.setRepeatModeValue(mapRepeatMode(this.controller));
        }

    }

    /**
     * Rebuilds the timeline from the tracker when media status exists, otherwise uses the empty
     * timeline. On a change by equals it also re-derives currentWindowIndex from the controller's
     * current item id. Returns whether the timeline changed.
     */
    private boolean updateTimeline() {
        boolean timelineChanged;
        DlnaTimeline previousTimeline = this.timeline;
        if (this.getCurrentMediaStatus() != null) {
            this.timeline = this.timelineTracker.buildTimeline(this.controller, this.lastDuration);
        } else {
            this.timeline = DlnaTimeline.EMPTY;
        }

        timelineChanged = !previousTimeline.equals(this.timeline);
        if (timelineChanged) {
            this.currentWindowIndex = findWindowIndex(this.controller, this.timeline);
        }

        return timelineChanged;
    }

    /**
     * Rebuilds the timeline. When it changed, this reports the new timeline, schedules a
     * registration of the current item 2 s later, and checks whether the previously current item
     * left the timeline. Returns true only when the timeline switched between empty and non-empty
     * or that item vanished; that case is reported here as a transition with reason 3.
     */
    private boolean updatePlaybackState() {
        Timeline previousTimeline = this.timeline;
        int previousWindowIndex = this.currentWindowIndex;
        boolean timelineChanged = this.updateTimeline();
        boolean playbackStateChanged = false;
        if (timelineChanged) {
            DlnaTimeline newTimeline = this.timeline;
            this.listeners.h(0, (listener) -> listener.onTimelineChanged(newTimeline, 1));
            // -1 makes the scheduled run register the current item.
            this.scheduleItemUpdate(-1, 2000L);

            Timeline timeline = this.getCurrentTimeline();
            // The old item counts as gone when its period uid has no index in the new timeline,
            // e.g. after removeItemsInternal dropped it.
            boolean windowChanged = !previousTimeline.isEmpty() && timeline.getIndexOfPeriod(Util.castNonNull(previousTimeline.getPeriod(previousWindowIndex, this.period, true).d)) == -1;
            if (windowChanged) {
                // The position saved by removeItemsInternal is preferred and used once. Otherwise
                // a position is rebuilt from the previous timeline, with K0 for both position
                // fields.
                PositionInfo previousPositionInfo = this.pendingPositionInfo;
                if (this.pendingPositionInfo != null) {
                    this.pendingPositionInfo = null;
                } else {
                    previousTimeline.getPeriod(previousWindowIndex, this.period, true);
                    previousTimeline.getWindow(this.period.windowIndex, window);
                    previousPositionInfo = new PositionInfo(window.c, this.period.windowIndex, window.mediaItem, this.period.d, this.period.windowIndex, this.K0(), this.q0(), -1, -1);
                }

                PositionInfo previousPositionInfo1 = previousPositionInfo;
                PositionInfo positionInfo = this.getCurrentPositionInfo();
                this.listeners.h(11, (listener) -> {
                    listener.a0(4);
                    listener.onPositionDiscontinuity(previousPositionInfo1, positionInfo, 4);
                });
            }

            // e.g. removing the last remaining item makes the timeline empty, which counts as a
            // change even if no discontinuity fired.
            boolean timelineEmptyStatusChanged = timeline.isEmpty() != previousTimeline.isEmpty();
            if (timelineEmptyStatusChanged || windowChanged) {
                playbackStateChanged = true;
            }

            if (playbackStateChanged) {
                this.notifyMediaItemTransition(this.getCurrentMediaItem(), 3);
            }

            this.updateAvailableCommands();
        }

        return playbackStateChanged;
    }

    /**
     * Runs once the last outstanding seek has answered. The requested position becomes
     * currentPosition. A target still found in media status becomes the current window and is
     * written back via trySetCurrentItemId. A target no longer present is dropped and the window
     * stays. Needs a controller with media status.
     */
    private void applyPendingSeekItem() {
        this.currentPosition = this.pendingSeekPositionMs;
        this.pendingSeekPositionMs = C.TIME_UNSET;
        if (this.pendingSeekItemId != null) {
            int index = this.controller.getMediaStatus().indexOf(this.pendingSeekItemId);
            this.pendingSeekItemId = null;
            if (index >= 0) {
                this.currentWindowIndex = index;
                this.controller.getMediaStatus().trySetCurrentItemId(this.getMediaItemAt(this.currentWindowIndex).mediaId);
            }
        }

    }

    /**
     * Nothing happens without a controller or media status, or for a null or empty list. The
     * empty-playlist and end-of-playlist flags are read before insertItems, because the insert
     * changes both. A start index of -1 means the current item; any other index outside the
     * playlist selects nothing.
     */
    private void setMediaItemsInternal(List mediaItems, Object seekToId, int startIndex, long startPositionMs) {
        // The playlist size is read before insertItems changes it.
        if (this.controller != null && this.getCurrentMediaStatus() != null && mediaItems != null && !mediaItems.isEmpty()) {
            String currentItemId = this.controller.currentItemId;
            int playlistSize = this.getMediaItemCount();
            boolean playlistEmpty = playlistSize == 0;
            boolean isAtEndOfPlaylist = !playlistEmpty && this.getCurrentMediaItemIndex() == this.getMediaItemCount() - 1;
            int state = this.playbackState;
            boolean playWhenReady = (Boolean)this.playWhenReadyHolder.value;
            // True only when the last item is current, play-when-ready is set and the state is 1
            // or 4. e.g. item 3 of 3, playing, state 4 gives true; the same at state 3 gives
            // false.
            boolean isEndOfPlaylist = isAtEndOfPlaylist && playWhenReady && (state == 1 || state == 4);
            // seekToId is the id before which the controller inserts. addMediaItems passes the id
            // of the item now at the insert index, or null at or past the end; setMediaItems
            // passes null.
            this.timelineTracker.onItemsUpdated(mediaItems);
            this.controller.insertItems(mediaItems, seekToId);
            // Only a playlist that was empty, or one that finished at its last item, starts
            // playback of the new items.
            if (this.controller != null && (playlistEmpty || isEndOfPlaylist)) {
                MediaItem item;
                // With a current item id, only the empty-playlist case acts. The chosen item
                // starts at startPositionMs, or, when v0() returns true, the start is deferred
                // through scheduleItemUpdate with startIndex.
                if (this.controller.currentItemId != null) {
                    if (playlistEmpty) {
                        if (startIndex == -1) {
                            item = this.getCurrentMediaItem();
                        } else if (startIndex >= 0 && startIndex < this.getMediaItemCount()) {
                            item = this.getMediaItemAt(startIndex);
                        } else {
                            item = null;
                        }

                        if (item != null) {
                            if (this.v0()) {
                                this.scheduleItemUpdate(startIndex, 0L);
                            } else {
                                this.controller.seekToItem(item, startPositionMs, null);
                            }
                        }
                    }
                } else if (playlistEmpty) {
                    if (this.v0()) {
                        this.scheduleItemUpdate(startIndex, 0L);
                    } else {
                        if (startIndex == -1) {
                            item = this.getCurrentMediaItem();
                        } else if (startIndex >= 0 && startIndex < this.getMediaItemCount()) {
                            item = this.getMediaItemAt(startIndex);
                        } else {
                            item = null;
                        }

                        if (item != null) {
                            this.controller.seekToItem(item, startPositionMs, null);
                        }
                    }
                } else if (isEndOfPlaylist) {
                    if (startIndex == -1) {
                        this.seekTo(this.d1(), startPositionMs, 9, false);
                    } else if (startIndex >= 0 && startIndex < this.getMediaItemCount()) {
                        item = this.getMediaItemAt(startIndex);
                        if (item != null) {
                            this.controller.seekToItem(item, startPositionMs, null);
                        }
                    }
                }
            }
        }

    }

    /**
     * Posts at most one handleScheduledUpdate at a time. A call while one is posted only replaces
     * the index and keeps the earlier delay. e.g. scheduleItemUpdate(2, 0) followed at once by
     * scheduleItemUpdate(-1, 2000) runs once, almost immediately, with -1.
     */
    private void scheduleItemUpdate(int initialMediaItemIndex, long delay) {
        this.pendingItemIndex[0] = initialMediaItemIndex;
        if (!this.pendingUpdate) {
            this.pendingUpdate = true;
            this.pendingCancelled = false;
            this.mainHandler.postDelayed(this::handleScheduledUpdate, delay);
        }

    }

    /**
     * Looks up the controller's current item id as a period uid. No controller, no id, or an id
     * missing from the timeline all give 0.
     */
    private static int findWindowIndex(DlnaCPController controller, Timeline timeline) {
        if (controller == null) {
            return 0;
        } else {
            String currentItemId = controller.getCurrentItemId();
            int i = currentItemId != null ? timeline.getIndexOfPeriod(currentItemId) : -1;
            return i == -1 ? 0 : i;
        }
    }

    /**
     * TRANSITIONING gives 2; PLAYING and both paused states give 3; every other value, such as
     * STOPPED, gives 1. Pause therefore shows only through play-when-ready, which
     * updatePlayWhenReady reads from isPaused.
     */
    private static int mapTransportState(DlnaCPController controller) {
        TransportState transportState = controller.getTransportState();
        switch (transportState) {
            case TRANSITIONING:
                return 2;
            case PLAYING:
            case PAUSED_PLAYBACK:
            case PAUSED_RECORDING:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Reads the renderer's repeat setting from media status getCurrentIndex. 0 maps to 0, 1 and 3
     * map to 2, and 2 maps to 1; any other value throws IllegalStateException. For 0 to 2 this
     * inverts toControllerRepeatMode. Missing status gives 0.
     */
    private static int mapRepeatMode(DlnaCPController controller) {
        DlnaCPController.MediaStatus status = controller.getMediaStatus();
        if (status == null) {
            return 0;
        } else {
            int repeatMode;
            switch (status.getCurrentIndex()) {
                case 0:
                    repeatMode = 0;
                    break;
                case 1:
                    repeatMode = 2;
                    break;
                case 2:
                    repeatMode = 1;
                    break;
                case 3:
                    repeatMode = 2;
                    break;
                default:
                    throw new IllegalStateException();
            }

            return repeatMode;
        }
    }

    /**
     * Picks album, artist and title from the controller's URI metadata when it has a current item.
     * Otherwise it uses the cached chapter for this player, and failing that the given metadata.
     * It then builds the display line from artist, subtitle and the renderer name, saves text and
     * title to SessionConfig, and returns [text, title, subtitle], with "" for missing values.
     */
    private List buildDisplayTexts(MediaMetadata metadata) {
        DlnaCPController controller = this.controller;
        String currentItemId = controller.currentItemId;
        String emptyText = "";
        String text = null;
        URIMetadata uriMetadata;
        String subtitle;
        String artist;
        String displayTitle;
        if (currentItemId != null && (uriMetadata = controller.uriMetadata) != null) {
            subtitle = uriMetadata.album;
            artist = uriMetadata.artist;
            displayTitle = uriMetadata.title;
            RendererState.messenger.sendMessage(null, uriMetadata);

        } else {
            Utils_Chapter.Chapter chapter = Utils_Chapter.getCachedChapter(this);
            if (chapter != null && chapter.titles != null && chapter.titles.length > 0) {
                // Title and performer come from the chapter at this index, falling back to "" and
                // the chapter-wide performer.
                int positionIdx = Utils_Chapter.getChapterIndexForItem(chapter.startTimes, this);
                subtitle = chapter.title;
                artist = chapter.getPerformerOrDefault(positionIdx, chapter.performer);
                displayTitle = chapter.getTitleOrDefault(positionIdx, "");

            } else {
                subtitle = metadata.albumTitle != null ? metadata.albumTitle.toString() : null;
                artist = metadata.artist != null ? metadata.artist.toString() : null;
                // A non-null metadata.c takes precedence over title.
                displayTitle = metadata.c != null ? metadata.c.toString() : (metadata.title != null ? metadata.title.toString() : null);

            }
        }

        String playerName = this.controller.getDeviceName();
        if (!TextUtils.isEmpty(playerName)) {
            // The renderer name is appended to the notification text as "/name · dlna/"
            String suffix = "/" + playerName.toLowerCase() + " · dlna/";
            // e.g. device "TV", artist "Band", subtitle "Best of Band": the subtitle contains the
            // artist, so the text is "Best of Band /tv · dlna/". With subtitle "Live" instead, it
            // is "Band/Live/tv · dlna/". An artist already containing "dlna" is not used.
            if (!TextUtils.isEmpty(artist) && !artist.contains("dlna")) {
                if (!TextUtils.isEmpty(subtitle)) {
                    if (subtitle.contains(artist)) {
                        artist = subtitle;
                    } else {
                        artist = artist + "/" + subtitle;
                    }
                }

                text = (artist.contains("/") ? artist.replaceAll(" / ", "/") : artist + " ") + suffix;
            } else {
                text = (TextUtils.isEmpty(subtitle) ? "" : subtitle + " ") + suffix;
            }
        } else {
            // Without a device name the title is blanked and text stays null, which becomes ""
            // below.
            displayTitle = null;
        }

        if (text == null) {
            text = "";
        }

        if (displayTitle == null) {
            displayTitle = "";
        }

        SessionConfig.setString("text", text);
        SessionConfig.setString("title", displayTitle);
        return TripleList.listOf(text, displayTitle, subtitle != null ? subtitle : emptyText);
    }

    /**
     * Builds the current item's PositionInfo; ids and media item stay null on an empty timeline.
     * Both position fields hold K0(), so a pending seek target is reported.
     */
    private Player.PositionInfo getCurrentPositionInfo() {
        Object periodId = null;
        Object windowId = null;
        MediaItem mediaItem = null;
        Timeline timeline = this.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            Object periodUid = timeline.getPeriod(this.d0(), this.period, true).d;
            windowId = timeline.getWindow(this.period.windowIndex, window).c;
            mediaItem = window.mediaItem;
            periodId = periodUid;
        }

        return new PositionInfo(windowId, this.getCurrentMediaItemIndex(), mediaItem, periodId, this.d0(), this.K0(), this.q0(), -1, -1);
    }

    /**
     * Null when no controller is set, so callers test one value for both conditions.
     */
    private DlnaCPController.MediaStatus getCurrentMediaStatus() {
        return this.controller != null ? this.controller.getMediaStatus() : null;
    }

    /**
     * Converts to the controller's numbering: 0 stays, 1 and 2 swap; other values throw
     * IllegalArgumentException.
     */
    private static int toControllerRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Drops the seek override, so position and index fall back to controller values. The counter
     * is reset only when an item target was pending.
     */
    private void giveUpPendingSeekItem() {
        Log.w("DlnaPlayer", "giveUpPendingSeekItem(): pendingSeekItemId " + this.pendingSeekItemId + " currentWindowIndex " + this.currentWindowIndex);
        this.pendingSeekPositionMs = C.TIME_UNSET;
        if (this.pendingSeekItemId != null) {
            this.pendingSeekItemId = null;
            this.seekCount = 0;
        }

    }

    /**
     * Runs the posted update. An in-range pending index registers that item with the controller
     * and an out-of-range one registers null. -1 registers the current item, or item d1() when the
     * controller has no current id. A cancelled run or a missing controller does nothing.
     */
    private void handleScheduledUpdate() {
        // Cleared first so a scheduleItemUpdate made from here can post a new run.
        this.pendingUpdate = false;
        if (!this.pendingCancelled && this.controller != null) {
            int pendingItemIndex = this.pendingItemIndex[0];
            if (pendingItemIndex != -1) {
                this.pendingItemIndex[0] = -1;
                MediaItem item;
                if (pendingItemIndex >= 0 && pendingItemIndex < this.getMediaItemCount()) {
                    item = this.getMediaItemAt(pendingItemIndex);
                } else {
                    item = null;
                }

                this.controller.registerItemHandler(item, null);
            } else {
                DlnaCPController controller = this.controller;
                MediaItem item;
                if (this.controller.currentItemId == null) {
                    int index = this.d1();
                    if (index >= 0) {
                        item = this.getMediaItemAt(index);
                    } else {
                        item = null;
                    }
                } else {
                    item = this.getCurrentMediaItem();
                }

                controller.registerItemHandler(item, null);
            }

        }
    }

    /**
     * what == 1 is success; any other value is a failed seek, but both close the seek. Returning
     * false lets the Handler's own handleMessage run too.
     */
    private boolean handleSeekMessage(Message m) {
        this.seekResultCallback.onSeekResult(m.what == 1);
        return false;
    }

    /**
     * Starts artwork loading for the new item, forgets the old duration, reports the transition,
     * and schedules registration of the current item.
     */
    private void notifyMediaItemTransition(MediaItem mediaItem, int reason) {
        setArtworkLoad(mediaItem);
        this.lastDuration = C.TIME_UNSET;
        this.listeners.h(1, (listener) -> listener.onMediaItemTransition(mediaItem, reason));
        // Delay is 1 × 2 × 1000 = 2000 ms normally and 3 × 2 × 1000 = 6000 ms while a seek target
        // is pending.
        this.scheduleItemUpdate(-1, (long)(this.pendingSeekItemId != null ? 3 : 1) * 2L * 1000L);
    }

    private void notifyMetadataChanged(Player.Listener listener) {
        listener.N(this.mediaMetadata);
    }

    private void notifyEvents(Player.Listener listener, FlagSet flags) {
        listener.onEvents(this, new Player.Events(flags));
    }

    private void notifyCommands(Player.Listener listener) {
        listener.onAvailableCommandsChanged(this.availableCommands);
    }

    private void notifyMetadata(Player.Listener listener) {
        listener.N(this.mediaMetadata);
    }

    private void notifyMetadataUpdated(Player.Listener listener) {
        listener.N(this.mediaMetadata);
    }

    /**
     * Rebuilds metadata on request and notifies even when the result equals the old value. It
     * needs a controller, because buildMediaMetadata reads its fields.
     */
    public void updateMediaMetadata() {
        this.mediaMetadata = this.buildMediaMetadata();
        this.listeners.h(14, this::notifyMetadataUpdated);
        this.listeners.f();
    }

    /**
     * Answer to a play or pause request. On what == 1 the controller's transport state is set to
     * match the request, and play-when-ready is re-read from the controller. Returns true so the
     * message is consumed.
     */
    private boolean handlePlayMessage(boolean playWhenReady, Message m) {
        if (m.what == 1 && this.controller != null) {
            this.controller.setTransportState(playWhenReady ? TransportState.PLAYING : TransportState.PAUSED_PLAYBACK);
            this.updatePlayWhenReady(Boolean.TRUE);
            this.listeners.f();
        }

        return true;
    }

    /**
     * On what == 1 the repeat mode is re-read from media status; any other answer leaves the
     * locally set mode.
     */
    private boolean handleRepeatMessage(Message m) {
        if (m.what == 1 && this.controller != null) {
            this.updateRepeatMode(Boolean.TRUE);
            this.listeners.f();
        }

        return true;
    }

    /**
     * On what == 1 the speed is re-read from media status; any other answer leaves the locally set
     * parameters.
     */
    private boolean handleSpeedMessage(Message m) {
        if (m.what == 1 && this.controller != null) {
            this.updatePlaybackSpeed(Boolean.TRUE);
            this.listeners.f();
        }

        return true;
    }

    /**
     * Turns the target index into the id of the item the moved block should precede, in the
     * current timeline that still holds the block. An index not below timeline.B() gives null.
     */
    private void moveItemsInternal(Object[] itemIds, int atIndex, int newIndex) {
        if (this.controller != null && this.getCurrentMediaStatus() != null) {
            // Moving forward skips the block itself: moving 2 items from index 1 to 3 in a 6-item
            // list looks up index 5, giving [0,3,4,1,2,5].
            if (atIndex < newIndex) {
                newIndex += itemIds.length;
            }

            Object afterId = newIndex < this.timeline.B() ? this.timeline.getWindow(newIndex, window).c : null;
            this.controller.moveItems(itemIds, afterId);
        }
    }

    /**
     * Saves the current position before removal when the current item's uid is among the ids.
     * updatePlaybackState then reports the discontinuity from where playback actually was.
     */
    private void removeItemsInternal(Object[] itemIds) {
        if (this.controller != null && this.getCurrentMediaStatus() != null) {
            Timeline timeline = this.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Object currentUid = Util.castNonNull(timeline.getPeriod(this.d0(), this.period, true).d);
                boolean removesCurrentMediaItem = false;
                int count = itemIds.length;

                for(int i = 0; i < count; ++i) {
                    Object itemId = itemIds[i];
                    if (currentUid.equals(itemId)) {
                        removesCurrentMediaItem = true;
                        break;
                    }
                }

                if (removesCurrentMediaItem) {
                    this.pendingPositionInfo = this.getCurrentPositionInfo();
                }
            }

            this.controller.removeItems(itemIds);
        }
    }

    /**
     * Stores the artwork, then resyncs through refreshTimeline, which rebuilds metadata so the
     * bytes reach listeners.
     */
    private void setArtworkInternal(Uri uri, byte[] data) {
        this.artworkData = data;
        this.artworkUri = uri;
        this.refreshTimeline();
    }

    /**
     * Stores and reports only a real change, then refreshes commands, since the allowed commands
     * can depend on repeat mode.
     */
    private void setRepeatModeValue(int repeatMode) {
        if ((Integer)this.repeatModeHolder.value != repeatMode) {
            this.repeatModeHolder.value = repeatMode;
            this.listeners.h(8, (listener) -> listener.v(repeatMode));
            this.updateAvailableCommands();
        }

    }

    /**
     * Compared by equals, so setting the same speed twice sends one notice.
     */
    private void applyPlaybackParameters(PlaybackParameters playbackParameters) {
        if (!((PlaybackParameters)this.playbackParametersHolder.value).equals(playbackParameters)) {
            this.playbackParametersHolder.value = playbackParameters;
            this.listeners.h(12, (listener) -> listener.onPlaybackParametersChanged(playbackParameters));
            this.updateAvailableCommands();
        }

    }

    /**
     * Sends the combined call with flag -1 when either value changed. Flag 4 goes out only for a
     * state change and flag 5 only for a play-when-ready change, with the given reason.
     */
    private void updatePlayerState(boolean playWhenReady, int playWhenReadyChangeReason, int playbackState) {
        boolean wasPlaying = this.playbackState == 3 && (Boolean)this.playWhenReadyHolder.value;
        boolean playWhenReadyChanged = (Boolean)this.playWhenReadyHolder.value != playWhenReady;
        boolean playbackStateChanged = this.playbackState != playbackState;
        if (playWhenReadyChanged || playbackStateChanged) {
            this.playbackState = playbackState;
            this.playWhenReadyHolder.value = playWhenReady;
            this.listeners.h(-1, (listener) -> listener.k0(playWhenReady, playbackState));
            if (playbackStateChanged) {
                this.listeners.h(4, (listener) -> listener.H(playbackState));
            }

            if (playWhenReadyChanged) {
                this.listeners.h(5, (listener) -> listener.r0(playWhenReady, playWhenReadyChangeReason));
            }

            // Playing means state 3 with play-when-ready set. e.g. state 3 going from true to
            // false sends flags -1, 5 and 7, but not 4.
            boolean isPlaying = playbackState == 3 && playWhenReady;
            if (wasPlaying != isPlaying) {
                this.listeners.h(7, (listener) -> listener.w0(isPlaying));
            }
        }

    }

    /**
     * Skips loading when the item's artwork Uri equals the stored one and bytes are stored.
     * Otherwise the item's artwork is loaded. A finished future is read at once, and a failure
     * there leaves null. Items without artwork clear the stored artwork.
     */
    private void setArtworkLoad(MediaItem mediaItem) {
        boolean isUpdated = mediaItem != null && mediaItem.mediaMetadata != null && mediaItem.mediaMetadata.artworkUri != null && mediaItem.mediaMetadata.artworkUri.equals(this.artworkUri);
        if (!isUpdated || this.artworkData == null) {
            // Clearing the field first drops any callback from an earlier load through the
            // identity check below, also when this item has no artwork or this load finishes
            // synchronously.
            this.artworkCallback = null;
            byte[] currentArtworkData = null;
            Uri currentArtworkUri = null;
            if (mediaItem != null && mediaItem.mediaMetadata != null && mediaItem.mediaMetadata.artworkUri != null && (!isUpdated || this.artworkData == null)) {
                final Uri itemArtworkUri = mediaItem.mediaMetadata.artworkUri;
                DataSource dataSource = Utils.createDataSourceFactory(this.context, itemArtworkUri, null, null).createDataSource();
                ListenableFuture future = this.artworkLoader.loadBytesAsync(itemArtworkUri, dataSource);
                if (future != null) {
                    if (future.isDone()) {
                        try {
                            currentArtworkData = (byte[])Futures.getDone(future);
                        } catch (CancellationException | ExecutionException e) {
                            Log.w("DlnaPlayer", "Failed to load artwork data: " + e.getMessage());
                        }
                    } else {
                        // An empty array, not null, marks a load in progress. A second
                        // setArtworkLoad for the same Uri then finds bytes and does not start
                        // another load.
                        currentArtworkData = new byte[0];
                        this.artworkCallback = new FutureCallback<byte[]>() {
                            @Override
                            public void onSuccess(byte[] result) {
                                if (this == DlnaPlayer.this.artworkCallback) {
                                    DlnaPlayer.this.setArtworkInternal(itemArtworkUri, result);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                if (this == DlnaPlayer.this.artworkCallback) {
                                    Log.w("DlnaPlayer", "Failed to load artwork data: " + t.getMessage());
                                }
                            }

                        };
                        Handler handler = Utils.mainHandler;
                        Objects.requireNonNull(handler);
                        // Results are posted to Utils.mainHandler, so the identity check and
                        // setArtworkInternal run on that handler's thread.
                        Futures.addCallback(future, this.artworkCallback, (runnable) -> {
                            handler.post(runnable);
                        });
                    }
                }
                currentArtworkUri = itemArtworkUri;
            }

            this.setArtworkInternal(currentArtworkUri, currentArtworkData);
        }
    }

    /**
     * Clamps toIndex to the playlist size and collects window ids. A start past the end or an
     * empty range does nothing. e.g. size 4, removeMediaItems(2, 10) removes the items at 2 and 3.
     */
    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
        Assertions.a(fromIndex >= 0 && toIndex >= fromIndex);
        int playlistSize = this.timeline.B();
        toIndex = Math.min(toIndex, playlistSize);
        if (fromIndex < playlistSize && fromIndex != toIndex) {
            Object[] removeItemIds = new Object[toIndex - fromIndex];

            for(int i = 0; i < removeItemIds.length; ++i) {
                removeItemIds[i] = this.timeline.getWindow(i + fromIndex, window).c;
            }

            this.removeItemsInternal(removeItemIds);
        }

    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
        Assertions.a(fromIndex >= 0 && fromIndex <= toIndex && newIndex >= 0);
        int playlistSize = this.timeline.B();
        toIndex = Math.min(toIndex, playlistSize);
        int itemsLength = toIndex - fromIndex;
        // Clamps the target so the block still fits: size 5, moving 2 items to 9 gives newIndex 3.
        newIndex = Math.min(newIndex, playlistSize - itemsLength);
        if (fromIndex < playlistSize && fromIndex != toIndex && fromIndex != newIndex) {
            Object[] movingMediaItemIds = new Object[itemsLength];

            for(int i = 0; i < movingMediaItemIds.length; ++i) {
                movingMediaItemIds[i] = this.timeline.getWindow(fromIndex + i, window).c;
            }

            this.moveItemsInternal(movingMediaItemIds, fromIndex, newIndex);
        }

    }

    @Override
    public PlaybackException getPlayerError() {
        return null;
    }

    /**
     * Play or pause request. The local state changes at once; later the controller answers through
     * handlePlayMessage. Play uses registerHandler and pause uses registerHandler2.
     */
    @Override
    public void E(boolean playWhenReady) {
        if (controller != null) {
            // With the screen off the request is ignored, unless ScreenReceiver reports the screen
            // off for at least 1500 ms.
            if (context == null || !cn.valvonex.common.Utils.isScreenOff(context)
                    || ScreenReceiver.screenOff && SystemClock.elapsedRealtime() - ScreenReceiver.screenOffTime >= 1500L) {
                this.updatePlayerState(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, this.playbackState);
                this.listeners.f();
                Handler handler = new Handler((msg) -> handlePlayMessage(playWhenReady, msg));
                if (playWhenReady) {
                    controller.registerHandler(handler);
                } else {
                    controller.registerHandler2(handler);
                }
            }
        }

    }

    @Override
    public long F0() {
        return this.s0();
    }

    /**
     * The argument is ignored, and a controller must be set.
     */
    @Override
    public void G(int playbackType) {
        this.controller.playRenderer();
    }

    @Override
    public void G0(int i) {
    }

    @Override
    public Tracks getCurrentTracks() {
        return this.tracks;
    }

    @Override
    public CueGroup getCurrentCues() {
        return CueGroup.EMPTY_TIME_ZERO;
    }

    @Override
    public MediaMetadata J0() {
        return this.mediaMetadata;
    }

    @Override
    public void K(Listener listener) {
        this.listeners.j(listener);
    }

    /**
     * The pending seek target wins over the last progress, so position jumps at once on a seek and
     * holds until the seek answers or is given up.
     */
    @Override
    public long K0() {
        return this.pendingSeekPositionMs != C.TIME_UNSET ? this.pendingSeekPositionMs : this.currentPosition;
    }

    @Override
    public int L() {
        return -1;
    }

    @Override
    public long L0() {
        return this.seekBackIncrementMs;
    }

    @Override
    public void M(boolean enabled) {
    }

    @Override
    public void N(Listener listener) {
        this.listeners.c(listener);
    }

    @Override
    public int O() {
        return 0;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return this.timeline;
    }

    @Override
    public void Q() {
        this.v(0);
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return TrackSelectionParameters.y4;
    }

    @Override
    public Looper getApplicationLooper() {
        return Looper.getMainLooper();
    }

    @Override
    public int U() {
        return 0;
    }

    @Override
    public Commands getAvailableCommands() {
        return this.availableCommands;
    }

    @Override
    public boolean getPlayWhenReady() {
        return (Boolean)this.playWhenReadyHolder.value;
    }

    @Override
    public void Z(boolean enabled) {
    }

    @Override
    public long a0() {
        return 3000L;
    }

    @Override
    public int getPlaybackState() {
        return this.playbackState;
    }

    public DlnaCPController getController() {
        return controller;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (controller != null) {
            // The argument's c value is clamped to 0.5–2.0 (3.0 becomes 2.0) and applied locally
            // before the controller is told.
            playbackParameters = new PlaybackParameters(Util.constrainValue(playbackParameters.c, 0.5F, 2.0F));
            this.applyPlaybackParameters(playbackParameters);
            this.listeners.f();
            // The value goes to the controller through setVolume; handleSpeedMessage re-reads the
            // speed from status when it answers.
            this.controller.setVolume(playbackParameters.c, new Handler((msg) -> handleSpeedMessage(msg)));
        }

    }

    /**
     * Starts from empty metadata when the controller has URI metadata for a current item, since
     * buildDisplayTexts supplies the texts then. Otherwise it starts from the current item's
     * metadata. Bytes already in the metadata win, and stored bytes are used only when their Uri
     * matches. Needs a controller.
     */
    public MediaMetadata buildMediaMetadata() {
        DlnaCPController controller = this.controller;
        MediaMetadata metadata;
        MediaItem currentItem;
        if (controller.currentItemId != null && controller.uriMetadata != null) {
            metadata = MediaMetadata.EMPTY;
        } else {
            currentItem = this.getCurrentMediaItem();
            metadata = currentItem != null && currentItem.mediaMetadata != null ? currentItem.mediaMetadata : MediaMetadata.EMPTY;
        }

        byte[] artworkData = this.artworkData;
        if (metadata.artworkData != null) {
            artworkData = metadata.artworkData;
        } else if (this.artworkUri == null || !this.artworkUri.equals(metadata.artworkUri)) {
            artworkData = null;
        }

        List displayTexts = this.buildDisplayTexts(metadata);
        CharSequence displayTitle;
        // Index 2 is the subtitle from buildDisplayTexts; it replaces the album title when
        // non-empty.
        if (!TextUtils.isEmpty((CharSequence) displayTexts.get(2))) {
            displayTitle = (CharSequence) displayTexts.get(2);
        } else {
            displayTitle = metadata.albumTitle;
        }

        MediaMetadata updatedMetadata = metadata.buildUpon().setAlbumTitle(displayTitle).setArtist((CharSequence) displayTexts.get(0)).m0((CharSequence) displayTexts.get(1)).P(artworkData, 3).build();
        MediaMetadata itemMetadata = null;
        currentItem = this.getCurrentMediaItem();
        if (currentItem != null) {
            itemMetadata = currentItem.mediaMetadata;
        }

        // Store the resolved title on the current item so the playlist shows it too
        if (displayTitle != null && currentItem != null && (itemMetadata == null || !displayTitle.equals(itemMetadata.albumTitle))) {
            // Only a DlnaTimeline can be edited in place; the empty timeline from other paths is
            // skipped.
            Timeline timeline = this.getCurrentTimeline();
            if (timeline instanceof DlnaTimeline) {
                DlnaTimeline dlnaTimeline = (DlnaTimeline)timeline;
                MediaMetadata.Builder itemMetadataBuilder = itemMetadata != null ? itemMetadata.buildUpon() : new MediaMetadata.Builder();
                MediaMetadata titledMetadata = itemMetadataBuilder.setAlbumTitle(displayTitle).build();
                int currentIndex = this.getCurrentMediaItemIndex();
                MediaItem updatedItem = currentItem.buildUpon().setMediaMetadata(titledMetadata).build();
                dlnaTimeline.setItem(updatedItem, currentIndex);
                // The controller's copy at the same index is updated too, so the timeline and the
                // controller hold the same item.
                this.controller.setItemAt(updatedItem, currentIndex);
            }
        }

        return updatedMetadata;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return (PlaybackParameters)this.playbackParametersHolder.value;
    }

    @Override
    public int d0() {
        return this.getCurrentMediaItemIndex();
    }

    @Override
    public long getDuration() {
        return this.c0();
    }

    @Override
    public float getVolume() {
        return 1.0F;
    }

    /**
     * Sends the seek to the controller and applies it locally at once, through the pending target
     * and position. The answer arrives through messageHandler at SeekResultCallback.
     */
    @Override
    public void seekTo(int mediaItemIndex, long positionMs, int seekCommand, boolean isRepeatingCurrentItem) {
        int previousIndex = this.getCurrentMediaItemIndex();
        String currentItemId = this.controller != null ? this.controller.currentItemId : null;
        // With a current item id, commands 5, 8 and 9 are redirected to index 0.
        if (currentItemId != null && (seekCommand == 5 || seekCommand == 9 || seekCommand == 8)) {
            mediaItemIndex = 0;
        }

        Assertions.a(mediaItemIndex >= 0);
        // An index past a non-empty timeline returns early without any notice.
        if (!this.timeline.isEmpty() && mediaItemIndex >= this.timeline.B()) {
            return;
        }

        DlnaCPController.MediaStatus mediaStatus = this.getCurrentMediaStatus();
        // C.TIME_UNSET means start of item.
        if (positionMs == C.TIME_UNSET) {
            positionMs = 0L;
        }

        if (mediaStatus != null) {
            // A new index starts that item. The same index with a current item id and command 8, 9
            // or 10 uses registerTimedHandler; every other seek uses registerPositionHandler.
            if (previousIndex != mediaItemIndex) {
                this.controller.playItemOrFail(this.getMediaItemAt(mediaItemIndex), positionMs, this.messageHandler);
            } else if (this.controller.currentItemId != null && (seekCommand == 9 || seekCommand == 8 || seekCommand == 10)) {
                this.controller.registerTimedHandler(positionMs, this.messageHandler);
            } else {
                this.controller.registerPositionHandler(positionMs, this.messageHandler);
            }

            // Captured before the pending fields change, and the new position after, because
            // getCurrentPositionInfo reads those fields through K0 and getCurrentMediaItemIndex.
            PositionInfo previousPositionInfo = this.getCurrentPositionInfo();
            ++this.seekCount;
            this.lastSeekTime = SystemClock.elapsedRealtime();
            this.pendingSeekItemId = this.getMediaItemAt(mediaItemIndex).mediaId;
            this.pendingSeekPositionMs = positionMs;
            PositionInfo newPositionInfo = this.getCurrentPositionInfo();
            this.listeners.h(11, (listener) -> {
                listener.a0(1);
                listener.onPositionDiscontinuity(previousPositionInfo, newPositionInfo, 1);
            });
            // When the compared field differs, the target item's transition is reported with
            // reason 2 and metadata is rebuilt for it.
            if (previousPositionInfo.x != newPositionInfo.x) {
                this.notifyMediaItemTransition(this.getCurrentTimeline().getWindow(mediaItemIndex, window).mediaItem, 2);
                MediaMetadata previousMediaMetadata = this.mediaMetadata;
                this.mediaMetadata = this.buildMediaMetadata();
                if (!previousMediaMetadata.equals(this.mediaMetadata)) {
                    this.listeners.h(14, this::notifyMetadata);
                }
            }

            this.updateAvailableCommands();
        }

        this.listeners.f();
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return AudioAttributes.DEFAULT;
    }

    @Override
    public int j() {
        return (Integer)this.repeatModeHolder.value;
    }

    /**
     * Sets the mode locally, then sends the controller's numbering via setChannel;
     * handleRepeatMessage re-reads the mode afterwards.
     */
    @Override
    public void i(int repeatMode) {
        if (controller != null) {
            this.setRepeatModeValue(repeatMode);
            this.listeners.f();
            this.controller.setChannel(toControllerRepeatMode(repeatMode), new Handler((msg) -> handleRepeatMessage(msg)));
        }

    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return DEVICE_INFO;
    }

    @Override
    public void k0(int minDeviceVolume, int maxDeviceVolume) {
    }

    @Override
    public boolean m() {
        return false;
    }

    @Override
    public int m0() {
        return -1;
    }

    @Override
    public long n() {
        long duration = this.s0();
        long contentPosition = this.K0();
        return duration != C.TIME_UNSET && contentPosition != C.TIME_UNSET ? duration - contentPosition : 0L;
    }

    @Override
    public void setMediaItems(List mediaItems, int startIndex, long startPositionMs) {
        this.p();
        this.setMediaItemsInternal(mediaItems, null, startIndex, startPositionMs);
    }

    @Override
    public long p0() {
        return this.seekForwardIncrementMs;
    }

    @Override
    public long q0() {
        return this.K0();
    }

    /**
     * Inserts before the item now at index, or with no id at or past the end. A start index of -1
     * picks the current item if playback has to start.
     */
    @Override
    public void addMediaItems(int index, List mediaItems) {
        Assertions.a(index >= 0);
        this.setMediaItemsInternal(mediaItems, index < this.timeline.B() ? this.timeline.getWindow(index, window).c : null, -1, -1L);
    }

    /**
     * The state is forced to 4 and play-when-ready to false without notices. setController(null)
     * then detaches the callbacks and empties the timeline.
     */
    @Override
    public void release() {
        Log.i("DlnaPlayer", "-----DlnaPlayer release() " + this);
        this.artworkLoader = null;
        this.listeners.i();
        this.playbackState = 4;
        this.playWhenReadyHolder.value = false;
        this.setController((DlnaCPController)null);
        this.context = null;

    }

    @Override
    public long s0() {
        return this.K0();
    }

    /**
     * Play-when-ready is re-read from the controller right after the request, so it shows whatever
     * the controller reports at that moment.
     */
    @Override
    public void stop() {
        if (this.controller != null) {
            this.controller.registerUpdateHandler(null);
            this.updatePlayWhenReady(Boolean.TRUE);
            this.listeners.f();
        }
    }

    /**
     * resetPosition starts at index 0 with C.TIME_UNSET; otherwise the current index and position
     * are kept.
     */
    @Override
    public void setMediaItems(List mediaItems, boolean resetPosition) {
        this.setMediaItems(mediaItems, resetPosition ? 0 : this.getCurrentMediaItemIndex(), resetPosition ? C.TIME_UNSET : this.q0());
    }

    public void setAvailabilityListener(DlnaCPControllerAvailabilityListener listener) {
        this.availabilityListener = listener;
    }

    @Override
    public void u() {
        this.G(0);
    }

    @Override
    public MediaMetadata u0() {
        return MediaMetadata.EMPTY;
    }

    /**
     * Moves statusListener from the old controller to the new one; the same controller again does
     * nothing. A new controller triggers a full resync; availabilityListener is told onUnavailable
     * on attach and onAvailable on detach.
     */
    public void setController(DlnaCPController controller) {
        if (this.controller != controller) {
            if (this.controller != null) {
                this.controller.removeCallback(this.statusListener);
                this.controller.removeProgressListener(this.statusListener);
            }

            if (controller != null) {
                this.controller = controller;
                if (this.availabilityListener != null) {
                    this.availabilityListener.onUnavailable();
                }

                controller.addCallback(this.statusListener);
                controller.addProgressListener(this.statusListener, 1000L);
                this.refreshTimeline();
            } else {
                // A seek still pending would read the cleared controller.
                this.giveUpPendingSeekItem();
                if (this.availabilityListener != null) {
                    this.availabilityListener.onAvailable();
                }

                this.controller = null;
                // State is recomputed after the field is cleared, so the timeline empties.
                this.updatePlaybackState();
            }
        }

    }

    /**
     * The argument is ignored, and a controller must be set.
     */
    @Override
    public void v(int playbackType) {
        this.controller.stopRenderer();
    }

    /**
     * New items go in at toIndex, after the removed range, so fromIndex..toIndex still names the
     * old items whether or not the timeline already shows the insert.
     */
    @Override
    public void replaceMediaItems(int fromIndex, int toIndex, List mediaItems) {
        Assertions.a(fromIndex >= 0 && fromIndex <= toIndex);
        int playlistSize = this.timeline.B();
        if (fromIndex <= playlistSize) {
            toIndex = Math.min(toIndex, playlistSize);
            this.addMediaItems(toIndex, mediaItems);
            this.removeMediaItems(fromIndex, toIndex);
        }

    }

    /**
     * While a seek target is pending, returns its index in media status, or currentWindowIndex
     * when the id is absent. After 5 s with no answer it logs; after 10 s it gives the seek up.
     * Needs a controller with media status while a target is pending.
     */
    @Override
    public int getCurrentMediaItemIndex() {
        if (this.pendingSeekItemId != null) {
            int index = this.controller.getMediaStatus().indexOf(this.pendingSeekItemId);
            long now = SystemClock.elapsedRealtime();
            long timePassed = now - this.lastSeekTime;
            if (timePassed > 5000L) {
                Log.w("DlnaPlayer", "getCurrentMediaItemIndex(): pendingSeekItemId " + this.pendingSeekItemId + " index " + index + " currentWindowIndex " + this.currentWindowIndex + " count " + this.seekCount + " timePassed " + timePassed);
                if (timePassed > 10000L) {
                    this.giveUpPendingSeekItem();
                }
            }

            // The index found before a give-up is still returned: 12 s after an unanswered seek to
            // index 2, this call clears the target yet returns 2.
            return index < 0 ? this.currentWindowIndex : index;
        } else {
            return this.currentWindowIndex;
        }
    }

    @Override
    public void setPlaylistMetadata(MediaMetadata mediaMetadata) {
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
    }

    @Override
    public boolean D0() {
        return false;
    }

    @Override
    public boolean E0() {
        return false;
    }

    @Override
    public void e() {
    }

    @Override
    public void k(float volume) {
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public void Z0(long l) {
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    @Override
    public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override
    public void setDeviceMuted(boolean playWhenReady, int reason) {
    }

    @Override
    public void w(SurfaceView surfaceView) {
    }

    @Override
    public void z0(SurfaceView surfaceView) {
    }

    @Override
    public void l(Surface surface) {
    }

    @Override
    public void T(TextureView textureView) {
    }

    @Override
    public void e0(TextureView textureView) {
    }

    /**
     * Counts seek answers. The latest target is applied only when the count reaches 0, so
     * overlapping seeks resolve to the last one requested. A failed seek is logged but still
     * counted and applied.
     */
    private final class SeekResultCallback {
        public void onSeekResult(boolean success) {
            if (!success) {
                Log.e("DlnaPlayer", "SeekResultCallback.onResult(): Seek failed.");
            }

            --DlnaPlayer.this.seekCount;
            if (DlnaPlayer.this.seekCount == 0) {
                DlnaPlayer.this.applyPendingSeekItem();
            }

        }
    }

    /**
     * Receives controller callbacks and progress ticks and turns them into player updates.
     */
    private final class StatusListener extends DlnaCPController.Callback implements DlnaCPController.ProgressListener {
        StatusListener() {
        }

        /**
         * Ticks with a size of 0 or less are ignored. A new size rebuilds the timeline. e.g.
         * (10000, 0) then (12000, 180000): only the second sets the position, and it also calls
         * refreshTimeline.
         */
        @Override
        public void onProgress(long progress, long size) {
            if (size > 0L) {
                DlnaPlayer.this.currentPosition = progress;
            }
            if (lastDuration != size && size > 0L) {
                lastDuration = size;

                DlnaPlayer.this.refreshTimeline();
            }
        }

        @Override
        public void onPlay() {
            DlnaPlayer.this.updatePlaybackState();
            DlnaPlayer.this.listeners.f();
        }

        /**
         * Resets position and duration without notifying; the next positive progress tick rebuilds
         * the timeline.
         */
        @Override
        public void onPause() {
            currentPosition = 0L;
            lastDuration = C.TIME_UNSET;
        }

        @Override
        public void onUpdate() {
            DlnaPlayer.this.refreshTimeline();
        }

        /**
         * A stop from the renderer detaches the controller, which empties the timeline.
         */
        @Override
        public void onStop() {
            DlnaPlayer.this.setController((DlnaCPController)null);
        }

        /**
         * Completion resyncs with forceSeekTransition, so a transition with reason 0 is reported
         * even when the item did not change.
         */
        @Override
        public void onComplete() {
            DlnaPlayer.this.updateStateFromController(true);
        }
    }

    /**
     * Mutable box holding an untyped value; every reader casts it to the type it stored.
     */
    private static final class StateHolder<T> {
        public Object value;

        public StateHolder(Object value) {
            this.value = value;
        }
    }
}
