// Stand-in for androidx.tvprovider.media.tv.PreviewChannel (Google's repository is not reachable):
// a preview channel row of the TV provider (TvContract.Channels of TYPE_PREVIEW), kept as
// ContentValues, with the logo that PreviewChannelHelper writes beside it. The one-letter names
// are the ones the callers use.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;

public class PreviewChannel {
    final ContentValues values;
    final Bitmap logo;

    PreviewChannel(ContentValues values, Bitmap logo) {
        this.values = values;
        this.logo = logo;
    }

    public static PreviewChannel fromCursor(Cursor cursor) {
        return new PreviewChannel(BasePreviewProgram.readRow(cursor), null);
    }

    /** b: getId, the row id; -1 before the channel is read back from the provider. */
    public long b() {
        Long id = values.getAsLong(TvContract.Channels._ID);
        return id == null ? -1 : id;
    }

    /** c: getInternalProviderId. */
    public String c() {
        return values.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID);
    }

    /** g: isBrowsable. */
    public boolean g() {
        Integer browsable = values.getAsInteger(TvContract.Channels.COLUMN_BROWSABLE);
        return browsable != null && browsable == 1;
    }

    ContentValues toContentValues() {
        ContentValues ret = new ContentValues(values);
        ret.remove(TvContract.Channels._ID);
        // the provider sets browsable itself, only after the user's consent
        ret.remove(TvContract.Channels.COLUMN_BROWSABLE);
        return ret;
    }

    public static class Columns {
        public static final String[] PROJECTION = {
                TvContract.Channels._ID,
                TvContract.Channels.COLUMN_TYPE,
                TvContract.Channels.COLUMN_DISPLAY_NAME,
                TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
                TvContract.Channels.COLUMN_BROWSABLE,
        };
    }

    public static class Builder {
        private final ContentValues values;
        private Bitmap logo;

        public Builder() {
            values = new ContentValues();
        }

        public Builder(PreviewChannel channel) {
            values = new ContentValues(channel.values);
            logo = channel.logo;
        }

        /** k: setInternalProviderId. */
        public Builder k(String id) {
            values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        /** d: setDisplayName. */
        public Builder d(String name) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
            return this;
        }

        /** b: setAppLinkIntentUri, what the launcher opens for the channel. */
        public Builder b(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        /** a: build; a channel of TYPE_PREVIEW. */
        public PreviewChannel a() {
            ContentValues built = new ContentValues(values);
            built.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
            return new PreviewChannel(built, logo);
        }
    }
}
