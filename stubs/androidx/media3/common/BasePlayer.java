// Stand-in for androidx.media3.common.BasePlayer: the Player members that follow from the abstract ones.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public abstract class BasePlayer implements Player {
    protected final Timeline.Window window = new Timeline.Window();

    protected BasePlayer() {
    }

    /** Seeks; seekCommand is the Player command that asked for it. */
    public abstract void seekTo(int mediaItemIndex, long positionMs, int seekCommand, boolean isRepeatingCurrentItem);

    @Override
    public final void C0(List<MediaItem> mediaItems) {
        addMediaItems(Integer.MAX_VALUE, mediaItems);
    }

    @Override
    public final void moveMediaItem(int currentIndex, int newIndex) {
        if (currentIndex != newIndex) moveMediaItems(currentIndex, currentIndex + 1, newIndex);
    }

    @Override
    public final void b0(int index, MediaItem mediaItem) {
        replaceMediaItems(index, index + 1, Collections.singletonList(mediaItem));
    }

    @Override
    public final void z(int index) {
        removeMediaItems(index, index + 1);
    }

    @Override
    public final void p() {
        removeMediaItems(0, Integer.MAX_VALUE);
    }

    @Override
    public final boolean isCommandAvailable(int command) {
        return getAvailableCommands().h(command);
    }

    @Override
    public final boolean v0() {
        return getPlaybackState() == STATE_READY && getPlayWhenReady() && O() == 0;
    }

    @Override
    public final void h() {
        E(true);
    }

    @Override
    public final void F() {
        seekTo(getCurrentMediaItemIndex(), C.TIME_UNSET, COMMAND_SEEK_TO_DEFAULT_POSITION, false);
    }

    @Override
    public final void seekTo(long positionMs) {
        seekTo(getCurrentMediaItemIndex(), positionMs, COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, false);
    }

    @Override
    public final void W(int mediaItemIndex, long positionMs) {
        seekTo(mediaItemIndex, positionMs, COMMAND_SEEK_TO_MEDIA_ITEM, false);
    }

    @Override
    public final void I0() {
        seekToOffset(-L0(), COMMAND_SEEK_BACK);
    }

    @Override
    public final void H0() {
        seekToOffset(p0(), COMMAND_SEEK_FORWARD);
    }

    private void seekToOffset(long offsetMs, int seekCommand) {
        long positionMs = K0() + offsetMs;
        long durationMs = getDuration();
        if (durationMs != C.TIME_UNSET) positionMs = Math.min(positionMs, durationMs);
        seekTo(getCurrentMediaItemIndex(), Math.max(positionMs, 0), seekCommand, false);
    }

    @Override
    public final boolean l0() {
        return getPreviousMediaItemIndex() != C.INDEX_UNSET;
    }

    @Override
    public final void r() {
        int previous = getPreviousMediaItemIndex();
        if (previous != C.INDEX_UNSET) {
            // When repeat mode makes the previous index equal the current one, this stub still
            // passes false for isRepeatingCurrentItem, unlike media3, which passes true there to
            // repeat the current item. The two previous-item seeks in C() behave the same way.
            seekTo(previous, C.TIME_UNSET, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, false);
        }
    }

    @Override
    public final void C() {
        Timeline timeline = getCurrentTimeline();
        if (timeline.isEmpty() || E0()) return;
        boolean hasPrevious = l0();
        if (R0() && !timeline.getWindow(getCurrentMediaItemIndex(), window).isSeekable) {
            if (hasPrevious) seekTo(getPreviousMediaItemIndex(), C.TIME_UNSET, COMMAND_SEEK_TO_PREVIOUS, false);
        } else if (hasPrevious && K0() <= a0()) {
            seekTo(getPreviousMediaItemIndex(), C.TIME_UNSET, COMMAND_SEEK_TO_PREVIOUS, false);
        } else {
            seekTo(getCurrentMediaItemIndex(), 0, COMMAND_SEEK_TO_PREVIOUS, false);
        }
    }

    @Override
    public final boolean I() {
        return d1() != C.INDEX_UNSET;
    }

    @Override
    public final int d1() {
        Timeline timeline = getCurrentTimeline();
        return timeline.isEmpty() ? C.INDEX_UNSET
                : timeline.getNextWindowIndex(getCurrentMediaItemIndex(), repeatModeForNavigation(), m());
    }

    /** The previous item's index, C.INDEX_UNSET at the start. */
    public final int getPreviousMediaItemIndex() {
        Timeline timeline = getCurrentTimeline();
        return timeline.isEmpty() ? C.INDEX_UNSET
                : timeline.getPreviousWindowIndex(getCurrentMediaItemIndex(), repeatModeForNavigation(), m());
    }

    private int repeatModeForNavigation() {
        int repeatMode = j();
        return repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode;
    }

    @Override
    public final MediaItem getCurrentMediaItem() {
        Timeline timeline = getCurrentTimeline();
        return timeline.isEmpty() ? null : timeline.getWindow(getCurrentMediaItemIndex(), window).mediaItem;
    }

    @Override
    public final int getMediaItemCount() {
        return getCurrentTimeline().B();
    }

    @Override
    public final MediaItem getMediaItemAt(int index) {
        return getCurrentTimeline().getWindow(index, window).mediaItem;
    }

    @Override
    public final boolean R0() {
        Timeline timeline = getCurrentTimeline();
        return !timeline.isEmpty() && timeline.getWindow(getCurrentMediaItemIndex(), window).isLive();
    }

    @Override
    public final long c0() {
        Timeline timeline = getCurrentTimeline();
        return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(getCurrentMediaItemIndex(), window).k();
    }
}
