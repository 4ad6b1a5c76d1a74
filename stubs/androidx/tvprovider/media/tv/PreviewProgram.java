// Stand-in for androidx.tvprovider.media.tv.PreviewProgram: a program of a preview channel
// (TvContract.PreviewPrograms). The one-letter names are the ones the callers use.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public class PreviewProgram extends BasePreviewProgram {
    /**
     * This projection reads back fewer columns than the library's PreviewProgram.PROJECTION, which
     * lists many more program columns than the shared ones plus the channel id and type.
     */
    public static final String[] PROJECTION = projection(
            TvContract.PreviewPrograms.COLUMN_CHANNEL_ID,
            TvContract.PreviewPrograms.COLUMN_TYPE);

    PreviewProgram(ContentValues values) {
        super(values);
    }

    public static PreviewProgram fromCursor(Cursor cursor) {
        return new PreviewProgram(readRow(cursor));
    }

    /** k: getChannelId. */
    public long k() {
        Long id = values.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID);
        return id == null ? -1 : id;
    }

    /** b: getPosterArtUri. */
    public Uri b() {
        String uri = getString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    public static class Builder extends BasePreviewProgram.Builder<Builder> {
        public Builder() {
        }

        public Builder(PreviewProgram program) {
            super(program);
        }

        /** d0: setChannelId. */
        public Builder d0(long channelId) {
            return put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        }

        /** b0: setType (TvContractCompat.PreviewPrograms.TYPE_*). */
        public Builder b0(int type) {
            return put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
        }

        /** c0: build. */
        public PreviewProgram c0() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
