// Stand-in for androidx.media3.common.Timeline: windows (playlist items) and periods, as the project reads them.
package androidx.media3.common;

public abstract class Timeline {

    /** A playlist item as seen by the player. */
    public static final class Window {
        /** c: uid. */
        public Object c;
        public MediaItem mediaItem;
        public Object manifest;
        public long presentationStartTimeMs;
        public long windowStartTimeMs;
        public long elapsedRealtimeEpochOffsetMs;
        public boolean isSeekable;
        public boolean isDynamic;
        public MediaItem.LiveConfiguration liveConfiguration;
        public long defaultPositionUs;
        public long durationUs;
        public int firstPeriodIndex;
        public int lastPeriodIndex;
        public long positionInFirstPeriodUs;

        public Window set(Object uid, MediaItem mediaItem, Object manifest, long presentationStartTimeMs,
                long windowStartTimeMs, long elapsedRealtimeEpochOffsetMs, boolean isSeekable, boolean isDynamic,
                MediaItem.LiveConfiguration liveConfiguration, long defaultPositionUs, long durationUs,
                int firstPeriodIndex, int lastPeriodIndex, long positionInFirstPeriodUs) {
            this.c = uid;
            this.mediaItem = mediaItem != null ? mediaItem : MediaItem.EMPTY;
            this.manifest = manifest;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.liveConfiguration = liveConfiguration;
            this.defaultPositionUs = defaultPositionUs;
            this.durationUs = durationUs;
            this.firstPeriodIndex = firstPeriodIndex;
            this.lastPeriodIndex = lastPeriodIndex;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            return this;
        }

        /** h: getDefaultPositionMs. */
        public long h() {
            return usToMs(defaultPositionUs);
        }

        /** k: getDurationMs. */
        public long k() {
            return usToMs(durationUs);
        }

        /** isLive: a live configuration is set. */
        public boolean isLive() {
            return liveConfiguration != null;
        }
    }

    /** A piece of media within a window. */
    public static final class Period {
        public Object id;
        /** d: uid. */
        public Object d;
        public int windowIndex;
        public long durationUs;
        public long positionInWindowUs;

        public Period set(Object id, Object uid, int windowIndex, long durationUs, long positionInWindowUs) {
            this.id = id;
            this.d = uid;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            this.positionInWindowUs = positionInWindowUs;
            return this;
        }
    }

    static long usToMs(long timeUs) {
        return timeUs == C.TIME_UNSET || timeUs == C.TIME_END_OF_SOURCE ? timeUs : timeUs / 1000;
    }

    protected Timeline() {
    }

    /** B: getWindowCount. */
    public abstract int B();

    public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

    /** u: getPeriodCount. */
    public abstract int u();

    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

    public abstract int getIndexOfPeriod(Object uid);

    public abstract Object getUidOfPeriod(int periodIndex);

    public final boolean isEmpty() {
        return B() == 0;
    }

    public final Window getWindow(int windowIndex, Window window) {
        return getWindow(windowIndex, window, 0);
    }

    /** The index after windowIndex in playback order, C.INDEX_UNSET at the end (wraps with REPEAT_MODE_ALL). */
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        if (windowIndex < B() - 1) return windowIndex + 1;
        return repeatMode == Player.REPEAT_MODE_ALL && !isEmpty() ? 0 : C.INDEX_UNSET;
    }

    /** The index before windowIndex in playback order, C.INDEX_UNSET at the start (wraps with REPEAT_MODE_ALL). */
    public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        if (windowIndex > 0) return windowIndex - 1;
        return repeatMode == Player.REPEAT_MODE_ALL && !isEmpty() ? B() - 1 : C.INDEX_UNSET;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Timeline)) return false;
        Timeline other = (Timeline) obj;
        if (other.B() != B() || other.u() != u()) return false;
        // Unlike Media3, which compares every window and period field by field, this stub counts
        // two timelines as equal when their window and period counts match and each window holds
        // an equal media item, so period contents, uids and durations are never compared.
        Window a = new Window(), b = new Window();
        for (int i = 0; i < B(); i++) {
            if (!getWindow(i, a).mediaItem.equals(other.getWindow(i, b).mediaItem)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the window count and media items, to match the narrower equals above,
        // whereas Media3 hashes every window and period.
        int result = 7 + B();
        Window window = new Window();
        for (int i = 0; i < B(); i++) result = 31 * result + getWindow(i, window).mediaItem.hashCode();
        return result;
    }
}
