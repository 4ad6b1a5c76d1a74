// Stand-in for androidx.tvprovider.media.tv.PreviewChannelHelper (Google's repository is not
// reachable): publishes and updates preview channels, their programs and Watch Next programs in
// the TV provider through the ContentResolver. The one-letter names are the ones the callers use.
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public class PreviewChannelHelper {
    private final Context context;

    public PreviewChannelHelper(Context context) {
        this.context = context;
    }

    /** h: publishChannel; inserts the channel and stores its logo, returns the new channel id. */
    public long h(PreviewChannel channel) throws IOException {
        Uri uri = context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, channel.toContentValues());
        if (uri == null || uri.equals(Uri.EMPTY)) {
            throw new IOException("Channel insertion failed");
        }
        long channelId = ContentUris.parseId(uri);
        if (channel.logo != null && !storeLogo(channelId, channel.logo)) {
            context.getContentResolver().delete(uri, null, null);
            throw new IOException("Failed to store the logo, so the channel was removed");
        }
        return channelId;
    }

    public void updatePreviewChannel(long channelId, PreviewChannel channel) throws IOException {
        context.getContentResolver().update(TvContract.buildChannelUri(channelId), channel.toContentValues(), null, null);
        if (channel.logo != null && !storeLogo(channelId, channel.logo)) {
            throw new IOException("Failed to update the channel logo");
        }
    }

    /** Returns the new program id, or -1 when the provider took nothing. */
    public long publishPreviewProgram(PreviewProgram program) {
        return insert(TvContract.PreviewPrograms.CONTENT_URI, program);
    }

    public void updatePreviewProgram(long programId, PreviewProgram program) {
        context.getContentResolver().update(TvContract.buildPreviewProgramUri(programId), program.toContentValues(), null, null);
    }

    /** Returns the new program id, or -1 when the provider took nothing. */
    public long publishWatchNextProgram(WatchNextProgram program) {
        return insert(TvContract.WatchNextPrograms.CONTENT_URI, program);
    }

    public void updateWatchNextProgram(WatchNextProgram program, long programId) {
        context.getContentResolver().update(TvContract.buildWatchNextProgramUri(programId), program.toContentValues(), null, null);
    }

    private long insert(Uri table, BasePreviewProgram program) {
        Uri uri = context.getContentResolver().insert(table, program.toContentValues());
        return uri == null || uri.equals(Uri.EMPTY) ? -1 : ContentUris.parseId(uri);
    }

    private boolean storeLogo(long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return out != null && logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
