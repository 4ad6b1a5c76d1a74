// Stand-in for androidx.tvprovider.media.tv.WatchNextProgram: a row of the launcher's Watch Next
// row (TvContract.WatchNextPrograms). The one-letter names are the ones the callers use.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;

public class WatchNextProgram extends BasePreviewProgram {
    public static final String[] PROJECTION = projection(
            TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
            TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1,
            TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS);

    WatchNextProgram(ContentValues values) {
        super(values);
    }

    public static WatchNextProgram fromCursor(Cursor cursor) {
        return new WatchNextProgram(readRow(cursor));
    }

    /** g: getInternalProviderId. */
    public String g() {
        return getString(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public static class Builder extends BasePreviewProgram.Builder<Builder> {
        public Builder() {
        }

        public Builder(WatchNextProgram program) {
            super(program);
        }

        /** b0: setWatchNextType (TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_*). */
        public Builder b0(int watchNextType) {
            return put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
        }

        /** d0: the app's own long value (internal provider flag 1); the caller keeps the collection id there. */
        public Builder d0(long value) {
            return put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1, value);
        }

        /** N: setLastPlaybackPositionMillis. */
        public Builder N(int positionMillis) {
            return put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis);
        }

        /** c0: build. */
        public WatchNextProgram c0() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
