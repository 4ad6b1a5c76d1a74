/*
 * Builds a fixed-length timeline in which each DLNA item is a single window backed by a single
 * period, both indexed by position and identified by the item's media ID. The constructor looks up
 * each id in the given map, falls back to ItemData.EMPTY when none is stored, and copies the
 * values into parallel arrays. An unset duration makes a window dynamic and not seekable. setItem
 * swaps a media item in place, and equality and hashing ignore media items.
 */
package cn.valvonex.dmr.player;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A {@link Timeline} for dynamic playlist of DLNA items. */
final class DlnaTimeline extends Timeline {

    /** Holds the data for a media item in a {@link DlnaTimeline}. */
    public static final class ItemData {

        public static final ItemData EMPTY =
                new ItemData(
                        /* durationUs= */ C.TIME_UNSET,
                        /* defaultPositionUs= */ C.TIME_UNSET,
                        MediaItem.EMPTY);

        public final MediaItem mediaItem;
        public final long durationUs;
        public final long defaultPositionUs;

        /** Creates an instance with the given values. */
        public ItemData(long durationUs, long defaultPositionUs, MediaItem mediaItem) {
            this.durationUs = durationUs;
            this.defaultPositionUs = defaultPositionUs;
            this.mediaItem = mediaItem;
        }

        /** Returns this instance if the values are unchanged, otherwise a new instance with the given values. */
        public ItemData copyWith(long durationUs, long defaultPositionUs, MediaItem mediaItem) {
            // Returning the same instance when nothing changed lets callers detect updates by
            // reference; mediaItem must be non-null because equals is called on it.
            return durationUs == this.durationUs
                    && defaultPositionUs == this.defaultPositionUs
                    && mediaItem.equals(this.mediaItem)
                    ? this
                    : new ItemData(durationUs, defaultPositionUs, mediaItem);
        }
    }

    public static final DlnaTimeline EMPTY =
            new DlnaTimeline(new Object[0], new HashMap<>());

    private final Object[] ids;
    private final MediaItem[] mediaItems;
    private final long[] durationsUs;
    private final long[] defaultPositionsUs;

    /** Creates a timeline with the given {@link ItemData} values. */
    public DlnaTimeline(Object[] ids, Map itemData) {
        int itemCount = ids.length;
        // The ids are copied, so later changes to the caller's array do not alter this timeline.
        this.ids = Arrays.copyOf(ids, itemCount);
        durationsUs = new long[itemCount];
        defaultPositionsUs = new long[itemCount];
        mediaItems = new MediaItem[itemCount];
        for (int index = 0; index < itemCount; index++) {
            DlnaTimeline.ItemData itemData1 =
                    (DlnaTimeline.ItemData) itemData.get(this.ids[index]);
            if (itemData1 == null) {
                itemData1 = DlnaTimeline.ItemData.EMPTY;
            }
            mediaItems[index] = itemData1.mediaItem;
            durationsUs[index] = itemData1.durationUs;
            // An unset default position becomes 0, so the window starts at the beginning; for
            // example ItemData.EMPTY yields duration TIME_UNSET and default position 0.
            defaultPositionsUs[index] =
                    itemData1.defaultPositionUs == C.TIME_UNSET ? 0 : itemData1.defaultPositionUs;
        }
    }

    @Override
    public int B() {
        return mediaItems.length;
    }

    @Override
    public int u() {
        return mediaItems.length;
    }

    @Override
    public Window getWindow(int windowIndex, Window window, long defaultPositionMs) {
        long usDuration = durationsUs[windowIndex];
        // An unknown duration marks the window dynamic and not seekable; a known duration gives
        // the reverse.
        boolean dynamic = usDuration == C.TIME_UNSET;
        MediaItem mediaItem = mediaItems[windowIndex];
        // The window's first and last period index are both its own index, so each window covers
        // exactly one period.
        return window.set(
                mediaItem.mediaId,
                mediaItem,
                /* manifest= */ null,
                /* presentationStartTimeMs= */ C.TIME_UNSET,
                /* windowStartTimeMs= */ C.TIME_UNSET,
                /* elapsedRealtimeEpochOffsetMs= */ C.TIME_UNSET,
                /* isSeekable= */ !dynamic,
                /* isDynamic= */ dynamic,
                mediaItem.liveConfiguration,
                defaultPositionsUs[windowIndex],
                usDuration,
                windowIndex,
                windowIndex,
                /* positionInFirstPeriodUs= */ 0);
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        String id = mediaItems[periodIndex].mediaId;
        // The media ID serves as both period id and uid, the period belongs to the window at the
        // same index, and its offset in that window is 0.
        return period.set(id, id, periodIndex, durationsUs[periodIndex], 0);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        // Linear scan by media ID: with duplicate IDs the first match wins, and an unknown uid
        // gives C.INDEX_UNSET.
        for (int i = 0; i < mediaItems.length; i++) {
            if (mediaItems[i].mediaId.equals(uid)) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public String getUidOfPeriod(int periodIndex) {
        return mediaItems[periodIndex].mediaId;
    }

    /**
     * Replaces the item in place and ignores a position at or past the end. Because equals and
     * hashCode skip media items, the change leaves equality unchanged.
     */
    public void setItem(MediaItem mediaItem, int position) {
        if (mediaItems == null)
            return;

        if (position < mediaItems.length)
        {
            mediaItems[position] = mediaItem;
        }
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DlnaTimeline)) {
            return false;
        }
        DlnaTimeline that = (DlnaTimeline) other;
        // Media items are not compared, so two timelines that differ only in their items are
        // equal.
        return Arrays.equals(ids, that.ids)
                && Arrays.equals(durationsUs, that.durationsUs)
                && Arrays.equals(defaultPositionsUs, that.defaultPositionsUs);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(ids);
        result = 31 * result + Arrays.hashCode(durationsUs);
        result = 31 * result + Arrays.hashCode(defaultPositionsUs);
        return result;
    }

}
