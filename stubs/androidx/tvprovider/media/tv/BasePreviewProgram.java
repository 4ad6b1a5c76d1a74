// Stand-in for androidx.tvprovider.media.tv.BasePreviewProgram (Google's repository is not
// reachable): a row of the TV provider's preview or Watch Next programs, kept as ContentValues
// under the framework's TvContract columns. The one-letter names are the ones the callers use.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.Arrays;

public abstract class BasePreviewProgram {
    // the row id and the columns that the Builder's shared setters write
    private static final String[] COLUMNS = {
            TvContract.BaseTvColumns._ID,
            TvContract.Programs.COLUMN_TITLE,
            TvContract.Programs.COLUMN_SHORT_DESCRIPTION,
            TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
            TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
            TvContract.PreviewPrograms.COLUMN_INTENT_URI,
            TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS,
    };

    final ContentValues values;

    BasePreviewProgram(ContentValues values) {
        this.values = values;
    }

    /** a: getId, the row id; -1 before the row is read back from the provider. */
    public long a() {
        Long id = values.getAsLong(TvContract.BaseTvColumns._ID);
        return id == null ? -1 : id;
    }

    public ContentValues toContentValues() {
        ContentValues ret = new ContentValues(values);
        ret.remove(TvContract.BaseTvColumns._ID);
        return ret;
    }

    /** The shared columns, then those of one program type: its PROJECTION. */
    static String[] projection(String... own) {
        String[] ret = Arrays.copyOf(COLUMNS, COLUMNS.length + own.length);
        System.arraycopy(own, 0, ret, COLUMNS.length, own.length);
        return ret;
    }

    String getString(String column) {
        return values.getAsString(column);
    }

    static ContentValues readRow(Cursor cursor) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: row.put(name, cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: row.put(name, cursor.getDouble(i)); break;
                case Cursor.FIELD_TYPE_STRING: row.put(name, cursor.getString(i)); break;
                case Cursor.FIELD_TYPE_BLOB: row.put(name, cursor.getBlob(i)); break;
                default: row.putNull(name);
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        final ContentValues values;

        Builder() {
            values = new ContentValues();
        }

        Builder(BasePreviewProgram program) {
            values = new ContentValues(program.values);
        }

        T put(String column, Object value) {
            if (value == null) values.putNull(column);
            else if (value instanceof Long) values.put(column, (Long) value);
            else if (value instanceof Integer) values.put(column, (Integer) value);
            else values.put(column, value.toString());
            return (T) this;
        }

        /** y: setTitle. */
        public T y(String title) {
            return put(TvContract.Programs.COLUMN_TITLE, title);
        }

        /** d: setDescription (the short description). */
        public T d(String description) {
            return put(TvContract.Programs.COLUMN_SHORT_DESCRIPTION, description);
        }

        /** p: setPosterArtUri. */
        public T p(Uri posterArtUri) {
            return put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri);
        }

        /** S: setPosterArtAspectRatio (TvContractCompat.PreviewPrograms.ASPECT_RATIO_*). */
        public T S(int aspectRatio) {
            return put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, aspectRatio);
        }

        /** I: setIntentUri, what the launcher opens. */
        public T I(Uri intentUri) {
            return put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri);
        }

        /** L: setInternalProviderId. */
        public T L(String id) {
            return put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
        }

        /** F: setDurationMillis. */
        public T F(int durationMillis) {
            return put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, durationMillis);
        }
    }
}
