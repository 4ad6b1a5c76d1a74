// Stand-in for androidx.media3.common.Player: the members this project calls, overrides or implements.
// Minified names are kept where the callers use only them; each carries a comment with what it does.
package androidx.media3.common;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.text.CueGroup;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int COMMAND_INVALID = -1;
    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_PREPARE = 2;
    int COMMAND_STOP = 3;
    int COMMAND_SEEK_TO_DEFAULT_POSITION = 4;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_SEEK_TO_MEDIA_ITEM = 10;
    int COMMAND_SEEK_BACK = 11;
    int COMMAND_SEEK_FORWARD = 12;
    int COMMAND_SET_SPEED_AND_PITCH = 13;
    int COMMAND_SET_SHUFFLE_MODE = 14;
    int COMMAND_SET_REPEAT_MODE = 15;
    int COMMAND_GET_CURRENT_MEDIA_ITEM = 16;
    int COMMAND_GET_TIMELINE = 17;
    int COMMAND_GET_METADATA = 18;
    int COMMAND_SET_PLAYLIST_METADATA = 19;
    int COMMAND_CHANGE_MEDIA_ITEMS = 20;
    int COMMAND_GET_AUDIO_ATTRIBUTES = 21;
    int COMMAND_GET_VOLUME = 22;
    int COMMAND_GET_DEVICE_VOLUME = 23;
    int COMMAND_SET_VOLUME = 24;
    int COMMAND_SET_DEVICE_VOLUME = 25;
    int COMMAND_ADJUST_DEVICE_VOLUME = 26;
    int COMMAND_SET_VIDEO_SURFACE = 27;
    int COMMAND_GET_TEXT = 28;
    int COMMAND_SET_TRACK_SELECTION_PARAMETERS = 29;
    int COMMAND_GET_TRACKS = 30;
    int COMMAND_SET_MEDIA_ITEM = 31;
    int COMMAND_RELEASE = 32;
    int COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS = 33;
    int COMMAND_ADJUST_DEVICE_VOLUME_WITH_FLAGS = 34;
    int COMMAND_SET_AUDIO_ATTRIBUTES = 35;

    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_REPEAT_MODE_CHANGED = 8;
    int EVENT_POSITION_DISCONTINUITY = 11;
    int EVENT_PLAYBACK_PARAMETERS_CHANGED = 12;
    int EVENT_AVAILABLE_COMMANDS_CHANGED = 13;
    int EVENT_MEDIA_METADATA_CHANGED = 14;
    int EVENT_PLAYER_ERROR = 10;

    Looper getApplicationLooper();

    /** N: addListener. */
    void N(Listener listener);

    /** K: removeListener. */
    void K(Listener listener);

    void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    /** C0: addMediaItems(List), appends to the playlist. */
    void C0(List<MediaItem> mediaItems);

    void addMediaItems(int index, List<MediaItem> mediaItems);

    void moveMediaItem(int currentIndex, int newIndex);

    void moveMediaItems(int fromIndex, int toIndex, int newIndex);

    /** b0: replaceMediaItem(index, item). */
    void b0(int index, MediaItem mediaItem);

    void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems);

    /** z: removeMediaItem(index). */
    void z(int index);

    void removeMediaItems(int fromIndex, int toIndex);

    /** p: clearMediaItems. */
    void p();

    boolean isCommandAvailable(int command);

    Commands getAvailableCommands();

    int getPlaybackState();

    /** O: getPlaybackSuppressionReason. */
    int O();

    /** v0: isPlaying (play when ready, ready and not suppressed). */
    boolean v0();

    PlaybackException getPlayerError();

    /** h: play. */
    void h();

    /** E: setPlayWhenReady. */
    void E(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** i: setRepeatMode. */
    void i(int repeatMode);

    /** j: getRepeatMode. */
    int j();

    /** M: setShuffleModeEnabled. */
    void M(boolean shuffleModeEnabled);

    /** m: getShuffleModeEnabled. */
    boolean m();

    /** a: isLoading. */
    boolean a();

    /** F: seekToDefaultPosition of the current item. */
    void F();

    void seekTo(long positionMs);

    /** W: seekTo(mediaItemIndex, positionMs). */
    void W(int mediaItemIndex, long positionMs);

    /** L0: getSeekBackIncrement. */
    long L0();

    /** I0: seekBack. */
    void I0();

    /** p0: getSeekForwardIncrement. */
    long p0();

    /** H0: seekForward. */
    void H0();

    /** l0: hasPreviousMediaItem. */
    boolean l0();

    /** r: seekToPreviousMediaItem. */
    void r();

    /** a0: getMaxSeekToPreviousPosition. */
    long a0();

    /** C: seekToPrevious (start of the item, or the previous item near the start). */
    void C();

    /** I: hasNextMediaItem. */
    boolean I();

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    void stop();

    void release();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    /** J0: getMediaMetadata. */
    MediaMetadata J0();

    /** u0: getPlaylistMetadata. */
    MediaMetadata u0();

    void setPlaylistMetadata(MediaMetadata mediaMetadata);

    Timeline getCurrentTimeline();

    /** d0: getCurrentPeriodIndex. */
    int d0();

    int getCurrentMediaItemIndex();

    /** d1: getNextMediaItemIndex, C.INDEX_UNSET at the end. */
    int d1();

    MediaItem getCurrentMediaItem();

    int getMediaItemCount();

    MediaItem getMediaItemAt(int index);

    long getDuration();

    /** K0: getCurrentPosition. */
    long K0();

    /** s0: getBufferedPosition. */
    long s0();

    /** n: getTotalBufferedDuration. */
    long n();

    /** R0: isCurrentMediaItemLive. */
    boolean R0();

    /** E0: isPlayingAd. */
    boolean E0();

    /** L: getCurrentAdGroupIndex. */
    int L();

    /** m0: getCurrentAdIndexInAdGroup. */
    int m0();

    /** c0: getContentDuration. */
    long c0();

    /** q0: getContentPosition. */
    long q0();

    /** F0: getContentBufferedPosition. */
    long F0();

    AudioAttributes getAudioAttributes();

    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    /** k: setVolume. */
    void k(float volume);

    float getVolume();

    /** e: prepare (HttpMediaProxyServer: add item, e(), h(); e() again to retry after an error). */
    void e();

    /** l: setVideoSurface. */
    void l(Surface surface);

    /** w: setVideoSurfaceView. */
    void w(SurfaceView surfaceView);

    /** z0: clearVideoSurfaceView. */
    void z0(SurfaceView surfaceView);

    /** T: setVideoTextureView. */
    void T(TextureView textureView);

    /** e0: clearVideoTextureView. */
    void e0(TextureView textureView);

    VideoSize getVideoSize();

    CueGroup getCurrentCues();

    DeviceInfo getDeviceInfo();

    /** U: getDeviceVolume. */
    int U();

    /** D0: isDeviceMuted. */
    boolean D0();

    /** G0: setDeviceVolume(volume). */
    void G0(int volume);

    /** k0: setDeviceVolume(volume, flags). */
    void k0(int volume, int flags);

    /** u: increaseDeviceVolume. */
    void u();

    /** G: increaseDeviceVolume(flags). */
    void G(int flags);

    /** Q: decreaseDeviceVolume. */
    void Q();

    /** v: decreaseDeviceVolume(flags). */
    void v(int flags);

    /** Z: setDeviceMuted(muted). */
    void Z(boolean muted);

    void setDeviceMuted(boolean muted, int flags);

    /** Z0: sets the video delay in milliseconds (the project's players take it from a session command). */
    void Z0(long delayMs);

    /** Available commands; contains() is h(int). */
    final class Commands {
        public static final Commands EMPTY = new Builder().build();
        private final FlagSet flags;

        private Commands(FlagSet flags) {
            this.flags = flags;
        }

        /** h: contains(command). */
        public boolean h(int command) {
            return flags.contains(command);
        }

        public int size() {
            return flags.size();
        }

        public int get(int index) {
            return flags.get(index);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Commands && flags.equals(((Commands) o).flags);
        }

        @Override
        public int hashCode() {
            return flags.hashCode();
        }

        public static final class Builder {
            private final FlagSet.Builder flags = new FlagSet.Builder();


            /** c: addAll(commands...). */
            public Builder c(int... commands) {
                for (int command : commands) flags.add(command);
                return this;
            }

            public Builder addAll(Commands commands) {
                for (int i = 0; i < commands.size(); i++) flags.add(commands.get(i));
                return this;
            }

            public Builder addAllCommands() {
                for (int c = COMMAND_PLAY_PAUSE; c <= COMMAND_SET_AUDIO_ATTRIBUTES; c++) flags.add(c);
                return this;
            }

            /** g: remove(command). */
            public Builder g(int command) {
                flags.remove(command);
                return this;
            }

            public Commands build() {
                return new Commands(flags.build());
            }
        }
    }

    /** The set of events that happened in one iteration of the message queue (no listener here asks which). */
    final class Events {
        public Events(FlagSet flags) {
        }
    }

    /** Position of the player at a discontinuity. */
    final class PositionInfo {
        /** x: windowUid. */
        public final Object x;
        public final int mediaItemIndex;
        public final MediaItem mediaItem;
        public final Object periodUid;
        public final int periodIndex;
        public final long positionMs;
        public final long contentPositionMs;
        public final int adGroupIndex;
        public final int adIndexInAdGroup;

        public PositionInfo(Object windowUid, int mediaItemIndex, MediaItem mediaItem, Object periodUid, int periodIndex,
                long positionMs, long contentPositionMs, int adGroupIndex, int adIndexInAdGroup) {
            this.x = windowUid;
            this.mediaItemIndex = mediaItemIndex;
            this.mediaItem = mediaItem;
            this.periodUid = periodUid;
            this.periodIndex = periodIndex;
            this.positionMs = positionMs;
            this.contentPositionMs = contentPositionMs;
            this.adGroupIndex = adGroupIndex;
            this.adIndexInAdGroup = adIndexInAdGroup;
        }
    }

    /** Player events; every method does nothing unless overridden. */
    interface Listener {
        default void onEvents(Player player, Events events) {
        }

        default void onTimelineChanged(Timeline timeline, int reason) {
        }

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        default void onAvailableCommandsChanged(Commands availableCommands) {
        }

        default void onTracksChanged(Tracks tracks) {
        }

        /** N: onMediaMetadataChanged. */
        default void N(MediaMetadata mediaMetadata) {
        }

        /** H: onPlaybackStateChanged. */
        default void H(int playbackState) {
        }

        /** r0: onPlayWhenReadyChanged. */
        default void r0(boolean playWhenReady, int reason) {
        }

        /** w0: onIsPlayingChanged. */
        default void w0(boolean isPlaying) {
        }

        /** k0: onPlayerStateChanged (play when ready and state together). */
        default void k0(boolean playWhenReady, int playbackState) {
        }

        /** v: onRepeatModeChanged. */
        default void v(int repeatMode) {
        }

        /** S: onPlayerError. */
        default void S(PlaybackException error) {
        }

        /** a0: onPositionDiscontinuity(reason). */
        default void a0(int reason) {
        }

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    }
}
