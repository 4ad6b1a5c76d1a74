// Stand-in for androidx.tvprovider.media.tv.TvContractCompat (Google's repository is not
// reachable): the framework's TvContract (API 26 and later) under the support names. The
// one-letter names are the ones the callers use.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

public final class TvContractCompat {
    public static final String ACTION_REQUEST_CHANNEL_BROWSABLE = TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE;
    public static final String EXTRA_CHANNEL_ID = TvContract.EXTRA_CHANNEL_ID;

    private TvContractCompat() {
    }

    /** b: buildChannelUri. */
    public static Uri b(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /** d: buildPreviewProgramsUriForChannel, all preview programs of one channel. */
    public static Uri d(long channelId) {
        // Unlike androidx, which builds this uri itself and so also serves devices below API 26,
        // this stub's d and e call TvContract methods that exist only from API 26 on.
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    /** e: buildWatchNextProgramUri. */
    public static Uri e(long programId) {
        return TvContract.buildWatchNextProgramUri(programId);
    }

    public static void requestChannelBrowsable(Context context, long channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            TvContract.requestChannelBrowsable(context, channelId);
        }
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID;
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        public static final int ASPECT_RATIO_4_3 = TvContract.PreviewPrograms.ASPECT_RATIO_4_3;
        public static final int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;
    }

    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
        public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
    }
}
