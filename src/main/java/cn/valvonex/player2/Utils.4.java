package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.container.Mp4TimestampData;
import androidx.media3.container.Mp4Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.metadata.id3.ApicFrame;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;
import androidx.media3.ui.PlayerView;
import cn.valvonex.common.DocUri;
import cn.valvonex.common.StorageFile;
import cn.valvonex.common.utility.PackageFileTypes;
import cn.valvonex.player2.tv.ChannelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String logTag;

    private static List pendingItems;

    public static class DataSourceInputStream extends InputStream {
        byte[] singleByte = new byte[1];
        DataSource dataSource;
        long length;

        public DataSourceInputStream(DataSource dataSource, long length) {
            this.dataSource = dataSource;
            this.length = length;
        }

        public long getLength() {
            return length;
        }

        @Override
        public void close() throws IOException {
            // Closing the stream closes the underlying data source.
            dataSource.close();
        }

        public Map getResponseHeaders() {
            return dataSource.getResponseHeaders();
        }

        @Override
        public int read() throws IOException {
            // A read result other than 1, including 0, is reported as end of stream. The length is
            // only reported, never enforced on reads.
            if (dataSource.read(singleByte, 0, 1) == 1) {
                return singleByte[0] & 0xff;
            }
            return -1;
        }

        @Override
        public int read(byte[] bs, int i, int i1) throws IOException {
            return dataSource.read(bs, i, i1);
        }
    }

    public interface IPlaybackActivityContext extends IPlaybackContext {
        AdapterView.OnItemLongClickListener getItemLongClickListener();

        DialogInterface.OnClickListener getPositiveClickListener();

        DialogInterface.OnClickListener getNegativeClickListener();

        DialogInterface.OnClickListener getNeutralClickListener();

        DialogInterface.OnCancelListener getCancelListener();

        String getActivityTitle();

        View.OnClickListener getClickListener();

        Activity getActivity();

        View.OnLongClickListener getLongClickListener();

        ArrayAdapter getAdapter();

        String getMessage();

        BLProgressBar getProgressBar();
    }

    public interface IPlaybackContext {
        long[] getTimeOffsets();

        void onChanged();

        long getStartPosition();

        int[] getIndexOffsets();

        String getTitle();

        Player getPlayer();

        boolean isLocked();

        Utils_Chapter.ChapterInfo getChapterInfo();

        void onCompleted();

        Context getContext();

        String[] getTitles();

        int[] getSelectedIndices();

        boolean isPlaying();

        boolean isCollection();

        String getSourceName();

        long getDuration();

        boolean isEnabled();

        boolean isFullscreen();

        boolean isPaused();

        Intent getIntent();

        String getString(int resId, Object... formatArgs);

        void seekTo(Player player, long position);

        void setPending(boolean pending);

        void close();

        int[] getIndices();

        BLCollection getCollection();

        int getMode();

        void open(Intent intent, int index, String title, long position);

        Map getHeaders();
    }

    public static boolean unpack(Context context, File file, File file1, String s, boolean z) {
        if (file != null && file.exists()) {
            PackageFileTypes types = cn.valvonex.common.Utils.getPackageFileType(file);
            // Order matters: 7z and zip on API 26 and up are handled in-process before the
            // restriction check, so they work even when unpacking is restricted. A zip with a
            // non-empty s always falls through to extractArchive.
            if (types == PackageFileTypes.SevenZ && Build.VERSION.SDK_INT >= 26) {
                return extractSevenZ(file, file1, s);
            }
            if (types == PackageFileTypes.Zip && TextUtils.isEmpty(s) && Build.VERSION.SDK_INT >= 26) {
                return unzip(file, file1);
            }
            // Any other type, or any older API level, goes to extractArchive only when z forces it
            // or unpacking is not restricted; otherwise a toast is shown and false returned. A
            // null or missing file returns false with no toast.
            if (z || !isUnpackRestricted(context)) {
                return extractArchive(context, file, file1, s);
            }
            cn.valvonex.common.Utils.showToast(context, R.string.A2, true);
        }
        return false;
    }

    public static boolean addToCollection(IPlaybackActivityContext context, String s, String s1, String s2, boolean z,
            boolean z1) {
        BLCollection collection = context.getCollection();
        context.getTimeOffsets();
        context.isCollection();
        context.getTitles();
        Player player = context.getPlayer();
        context.getIndexOffsets();
        long[] ls1;
        String s3;
        if (z) {
            ls1 = Utils_Chapter.getChapterPositions(context);
            // With z set, chapter positions are saved and, if no title s1 was given, the current
            // chapter title is used. It also becomes s1 for the history entry. The display name is
            // prefixed with s unless it already starts with it: s "Movie", chapter "Part 2" gives
            // "Movie - Part 2". A given s1 leaves the display name as s.
            if (TextUtils.isEmpty(s1)) {
                s1 = Utils_Chapter.getCurrentChapterTitle(context);
                if (!TextUtils.isEmpty(s1)) {
                    s3 = s1.startsWith(s) ? s1 : s + " - " + s1;
                } else {
                    s3 = s;
                }
            } else {
                s3 = s;
            }
        } else {
            ls1 = null;
            s3 = s;
        }
        MediaItem item = getCurrentMediaItem(player);
        return saveToCollection(context.getActivity(), collection, buildHistoryEntry(context, s, item, s1, ls1), s3, s2,
                z, z1);
    }

    public static String[] getPlayerRequestHeaders(Player player) {
        return getRequestHeaders(getCurrentMediaItem(player));
    }

    public static String describeMetadata(Format format, boolean z) {
        Metadata metadata = format.metadata;
        // Returns null when there is no metadata. Entries are joined with "; ".
        if (metadata != null && metadata.length() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < format.metadata.length(); i++) {
                Metadata.Entry entry = format.metadata.get(i);
                if (entry instanceof VorbisComment) {
                    VorbisComment comment = (VorbisComment) entry;
                    // with z set, an embedded cue sheet is left out
                    if (!z || !comment.key.equalsIgnoreCase("cuesheet")) {
                        builder.append(comment.key);
                        builder.append("=");
                        builder.append(comment.value);
                    }
                } else if (entry instanceof TextInformationFrame) {
                    TextInformationFrame frame = (TextInformationFrame) entry;
                    if (frame.description == null) {
                        builder.append(frame.id);
                        builder.append(": ");
                        builder.append(frame.value);
                    } else {
                        builder.append(frame);
                    }
                } else if (entry instanceof CommentFrame) {
                    CommentFrame frame = (CommentFrame) entry;
                    builder.append(frame.id);
                    String text;
                    // The short "id: text" form is used only when there is no description and the
                    // text is non-empty.
                    if (frame.description == null && (text = frame.text) != null && !text.isEmpty()) {
                        builder.append(": ");
                        builder.append(frame.text);
                    } else {
                        builder.append(": language=");
                        builder.append(frame.language);
                        builder.append(", description=");
                        builder.append(frame.description);
                        builder.append(", text=");
                        builder.append(frame.text);
                    }
                } else if (entry instanceof ApicFrame) {
                    ApicFrame frame = (ApicFrame) entry;
                    if (frame.description == null) {
                        builder.append(frame.id);
                        builder.append(": mimeType=");
                        builder.append(frame.mimeType);
                    } else {
                        builder.append(frame);
                    }
                } else if (entry instanceof Mp4TimestampData) {
                    Mp4TimestampData data = (Mp4TimestampData) entry;
                    builder.append("Mp4Timestamp: ");
                    // Timestamps of zero or less are left out. The timescale is always written.
                    if (data.creationTimestampSeconds > 0L) {
                        builder.append("creation time=");
                        builder.append(new Date(Mp4Util.a(data.creationTimestampSeconds)));
                        builder.append(", ");
                    }
                    if (data.modificationTimestampSeconds > 0L) {
                        builder.append("modification time=");
                        builder.append(new Date(Mp4Util.a(data.modificationTimestampSeconds)));
                        builder.append(", ");
                    }
                    builder.append("timescale=");
                    builder.append(data.timescale);
                } else {
                    builder.append(format.metadata.get(i));
                }
                if (i < format.metadata.length() - 1) {
                    builder.append("; ");
                }
            }
            return builder.toString();
        }
        return null;
    }

    private static JSONArray getYears2Array(final JSONObject mid) {
        if (mid != null) {
            final String prop = "years2";
            return mid.optJSONArray(prop);
        } else return null;
    }

    public static void setN(final Intent intent, final int i2, final int count, final String str) {
        // An index at or past count changes nothing. The title is set for a negative index, or for
        // index 0 when the intent has no source list.
        if (i2 >= count) return;
        if (i2 < 0 || i2 == 0 && !hasMultipleSources(intent)) {
            intent.putExtra("title", str);
        }
        // a negative index only sets the title
        if (i2 < 0) return;
        String[] names = intent.getStringArrayExtra("video_list.name");
        // When the stored names array is missing or its length differs from count, a fresh array
        // replaces it, and any earlier names are dropped. For example, count 3 with i2 1 stores
        // {null, str, null}.
        if (names == null || names.length != count) {
            names = new String[count];
        }
        names[i2] = str;
        intent.putExtra("video_list.name", names);
    }

    public static boolean hasUnpackedOnce(Context context) {
        return cn.valvonex.common.Utils.getBooleanPref(context, "pref_unpack_once_succeeded", false);
    }

    public static List findRelatedFiles(Context context, List list, StorageFile file) {
        List list1 = new ArrayList<>(list.size());
        for (Uri uri : (List<Uri>) list) {
            // Matching uses base names of display names, with "" when no name is found. Passing
            // true also admits additional files.
            list1.add(cn.valvonex.common.Utils.getBaseName(getDisplayName(context, uri, "")));
        }
        return listMatchingFiles(list1, file, true);
    }

    public static byte[] getPlayerKeyData(Player player) {
        return getKeyData(getCurrentMediaItem(player));
    }

    public static int getItemIndex(Player player, int[] is) {
        // Any non-null offset array always yields index 0. Without a player or command 17 the
        // result is -1.
        if (is != null) {
            return 0;
        }
        if (player != null && player.isCommandAvailable(17)) {
            return player.getCurrentMediaItemIndex();
        }
        return -1;
    }

    public static List getYears2List(final JSONObject mJSON, final int idx, final boolean[] mode) {
        final List o_JSON = buildIntList(getYears2Array(mJSON), idx, mode);
        return o_JSON;
    }

    public static boolean takeSnapshot(Context context, Player player, PlayerView view, String s, Handler handler) {
        File file = cn.valvonex.common.Utils.getSnapshotFile(context, s);
        // The video path is tried first, so a player with both formats never reaches the artwork
        // path. Video that is not rendered to a SurfaceView returns false.
        if (player != null && getVideoFormat(player) != null) {
            View videoSurfaceView = view.getVideoSurfaceView();
            if (videoSurfaceView instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) videoSurfaceView;
                try {
                    return captureSurface(surfaceView, file, 1280, handler, "PixelCopy SurfaceView");
                } catch (Exception e) {
                    return false;
                }
            }
        } else if (player != null && view != null && getAudioFormat(player) != null) {
            View artworkView = view.findViewById(androidx.media3.ui.R.id.b);
            if (artworkView instanceof ImageView) {
                Drawable drawable1 = ((ImageView) artworkView).getDrawable();
                if (drawable1 instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable1).getBitmap();
                    if (bitmap != null) {
                        // True is returned once the bitmap is handed to saveBitmap, without
                        // waiting for any result from it.
                        saveBitmap(file, bitmap, 1280, handler, "Bitmap processing");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean downloadAndUnpack(Context context, Uri uri, File file, boolean z, String s, boolean z1) {
        return unpack(context, fetchArchive(context, uri, file, z), file, s, z1);
    }

    public static List getMediaItems(Player player, List list, boolean z) {
        // An empty index list returns null. A null list means every item, in order. Any exception
        // while fetching returns null rather than a partial list.
        if (player != null && player.isCommandAvailable(17) && (list == null || !list.isEmpty())) {
            if (list == null) {
                int count = player.getMediaItemCount();
                List indices = new ArrayList<>(count);
                for (int i1 = 0; i1 < count; i1++) {
                    indices.add(Integer.valueOf(i1));
                }
                list = indices;
            }
            try {
                List list1 = new ArrayList<>(list.size());
                for (Integer integer : (List<Integer>) list) {
                    MediaItem item = player.getMediaItemAt(integer);
                    if (z) {
                        item = resolveMediaItem(item);
                    }
                    list1.add(item);
                }
                return list1;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static Uri getResolvedPlayerUri(Player player) {
        return getMediaUri(resolveMediaItem(getCurrentMediaItem(player)));
    }

    public static long getPosition(Player player, boolean z, int[] is) {
        long l = -1L;
        // Returns -1 when either command is unavailable or there is no current item.
        if (player != null && player.isCommandAvailable(17) && player.isCommandAvailable(16)) {
            MediaItem item = player.getCurrentMediaItem();
            if (item == null) {
                return -1L;
            }
            // The start offset is added only when z is set and the item has one. When index
            // offsets are in use, every item after the first returns the raw position plus the
            // offset of the slot before it and skips the start offset. For example, index 2 with
            // is = {0, 5000, 9000} gives the raw position plus 5000. The first item falls through
            // to the normal sum.
            long l1 = z && hasStartOffset(item) ? item.X.c : 0L;
            long l2 = player.K0();
            if (is != null) {
                int index = player.getCurrentMediaItemIndex();
                if (index > 0) {
                    index--;
                    return l2 + is[index];
                }
            }
            l = l1 + l2;
        }
        return l;
    }

    private static JSONArray getYearsArray(final JSONObject mid) {
        if (mid != null) {
            final String prop = "years";
            return mid.optJSONArray(prop);
        } else return null;
    }

    public static DocUri findByName(Context context, Collection collection, String s) {
        // Matches ignore case and return the first hit, or null when there is none.
        for (DocUri uri : (Collection<DocUri>) collection) {
            if (uri.getName(context).equalsIgnoreCase(s)) {
                return uri;
            }
        }
        return null;
    }

    public static boolean isUnpackTrialUsed(Context context) {
        // True once an unpack has succeeded and access is no longer granted.
        return hasUnpackedOnce(context) && !hasUnpackAccess(context);
    }

    public static List listMatchingFiles(List list, StorageFile file, boolean z) {
        List list1 = new ArrayList<>();
        // A null name list applies no name filter. z also admits additional files besides
        // supported ones.
        String[] ss = file.listNames((file1, s1) -> (list == null || cn.valvonex.common.Utils.matchesAny(s1, list, true))
                && (cn.valvonex.common.Utils.isSupportedFile(s1) || z && cn.valvonex.common.Utils.isAdditionalFile(s1)));
        if (ss != null) {
            for (String s : ss) {
                list1.add(file.getChild(s));
            }
        }
        return list1;
    }

    public static Uri getPlayerUri(Player player) {
        return getMediaUri(getCurrentMediaItem(player));
    }

    public static long getRawPosition(Player player, int[] is) {
        return getPosition(player, false, is);
    }

    public static List getYearsList(final JSONObject _BfqDataSource, final int idx, final boolean[] mode) {
        final List list = buildIntList(getYearsArray(_BfqDataSource), idx, mode);
        return list;
    }

    public static String formatMillis(long l) {
        // For example, 1500 gives "1.50s". String.format uses the default locale, so the decimal
        // separator may differ.
        return String.format("%.2fs", Float.valueOf(l / 1000.0F));
    }

    public static boolean unzip(File file, File file1) {
        ZipArchiveInputStream stream = null;
        try {
            FileInputStream input = new FileInputStream(file);
            stream = new ZipArchiveInputStream(input);
            byte[] bs = new byte[8192];
            ArchiveEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                // Directory entries are skipped, since flattening leaves no folders to create.
                if (entry.isDirectory()) {
                    continue;
                }
                // entry paths are flattened, so every file lands directly in the target folder
                File file2 = new File(file1,
                        entry.getName().replace('/', cn.valvonex.common.Utils.pathReplacementChar)
                        .replace('\\', cn.valvonex.common.Utils.pathReplacementChar));
                OutputStream output = new FileOutputStream(file2);
                try {
                    while (true) {
                        int read = stream.read(bs);
                        // A read of zero or less ends the entry. A failure while writing one entry
                        // is logged and the loop moves on, so the method still returns true.
                        if (read <= 0) {
                            break;
                        }
                        output.write(bs, 0, read);
                    }
                    output.close();
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    output.close();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
        }
    }

    public static boolean saveToCollection(Activity activity, BLCollection collection, JSONObject object, String s,
            String s1, boolean z, boolean z1) {
        if (object != null) {
            JSONObject entry = collection.addEntry(object, s, s1, System.currentTimeMillis(), z, z1);
            if (entry != null) {
                // With z set, the change notice is skipped, but the channel program is still
                // added. A null object returns false with no message. A rejected entry shows a
                // message and returns false.
                if (!z) {
                    notifyCollectionChanged(activity, collection, s1);
                }
                ChannelUtils.addProgram(activity, collection, s1, s, BLCollection.getEntryId(entry),
                        BLCollection.getEntryName(entry));
                return true;
            }
            cn.valvonex.common.Utils.showMessage(activity, R.string.b);
        }
        return false;
    }

    public static Uri getPlayerOrIntentUri(Player player, Intent intent) {
        Uri uri = getPlayerUri(player);
        if (uri != null) {
            return uri;
        }
        if (intent != null) {
            return intent.getData();
        }
        return null;
    }

    public static long getAbsolutePosition(Player player, int[] is) {
        return getPosition(player, true, is);
    }

    public static Uri getCoverUri(MediaItem item) {
        Uri uri = getArtworkUri(item);
        if (uri != null) {
            return uri;
        }
        Uri mediaUri = getMediaUri(item);
        // A content uri has no folder path to resolve a sibling against, so only other schemes try
        // a "cover.jpg" beside the media. A stored artwork uri always wins.
        if (mediaUri != null && !"content".equals(mediaUri.getScheme())) {
            return cn.valvonex.common.Utils.resolveSibling(mediaUri, "cover.jpg");
        }
        return null;
    }

    public static String formatMicros(long l) {
        // For example, 1500000 microseconds gives "1.50s".
        return String.format("%.2fs", Float.valueOf(l / 1E06F));
    }

    public static boolean renameMediaItem(Player player, int i, String s) {
        // Works only for an index inside the current item list. Both metadata fields get s, and
        // any other existing metadata is kept.
        if (player != null && !player.R0() && player.isCommandAvailable(17) && player.isCommandAvailable(20) && i >= 0
                && i < player.getMediaItemCount()) {
            MediaItem item = player.getMediaItemAt(i);
            MediaItem.Builder builder = item.buildUpon();
            MediaMetadata metadata = item.mediaMetadata;
            player.b0(i, builder.setMediaMetadata((metadata != null ? metadata.buildUpon()
                    : new MediaMetadata.Builder()).m0(s).W(s).build()).build());
            return true;
        }
        return false;
    }

    public static void onCollectionGroupChosen(BLCollection collection, String s, int[] is, int[] is1,
            Activity activity, boolean z, boolean z1, int[] is2, Handler handler, Handler handler1,
            DialogInterface di, int i) {
        if (collection.moveToGroup(s, is[0], i)) {
            JSONObject object = collection.getGroup(i);
            String s1 = collection.getGroupName(object);
            // After a successful move, is1[0] is set to the last index of the target group before
            // that group is shown.
            is1[0] = BLCollection.getGroupItems(object).length() - 1;
            showCollection(activity, collection, s1, z, z1, false, is2, is1, handler, handler1);
            return;
        }
        cn.valvonex.common.Utils.showToast(activity, R.string.b, true);
    }

    public static boolean canOpen(Context context, Uri uri, DataSource.Factory factory) {
        if (uri == null) {
            return false;
        }
        DataSourceInputStream stream;
        try {
            // The stream is opened with Long.MAX_VALUE as its length. Success only means that
            // opening worked; a failure to close is ignored.
            stream = openStream(context, uri, factory, Long.MAX_VALUE);
        } catch (Exception e) {
            return false;
        }
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (Exception e) {}
        return true;
    }

    public static Uri getContextUri(IPlaybackContext context) {
        return getPlayerOrIntentUri(context.getPlayer(), context.getIntent());
    }

    public static long getContextPosition(IPlaybackContext context) {
        return getAbsolutePosition(context.getPlayer(), context.getIndexOffsets());
    }

    public static boolean hasMultipleSources(Intent intent) {
        // Either list extra marks the intent as multi-source.
        return intent.hasExtra("uri_list") || intent.hasExtra("video_list");
    }

    public static void setUnpackedOnce(Context context) {
        cn.valvonex.common.Utils.putBooleanPref(context, "pref_unpack_once_succeeded", true);
    }

    public static boolean isUnpackSupported() {
        return true;
    }

    public static JSONArray exportHistory(Context context, boolean[] zs) {
        JSONArray array = cn.valvonex.common.Utils.getHistory(context);
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            // zs is read in step with the history array, so it must be at least as long as the
            // history.
            if (zs[i]) {
                JSONObject object = null;
                try {
                    object = array.getJSONObject(i);
                } catch (JSONException e) {}
                if (object != null) {
                    Intent intent = cn.valvonex.common.Utils.toIntent(object, false);
                    if (intent != null) {
                        String[] ss = getItemNames(intent);
                        String s;
                        if (ss != null && ss.length > 0) {
                            s = ss[0];
                        } else {
                            s = null;
                        }
                        // Name fallback order: the first item name, then the display name of the
                        // data uri, then "Unknown media". An entry that fails to parse or build is
                        // skipped.
                        if (s == null || s.isEmpty()) {
                            s = getDisplayName(context, intent.getData(), "Unknown media");
                        }
                        try {
                            JSONObject entry = BLCollection.createEntry(s,
                                    buildSourceFromIntent(intent.getStringExtra("title"), intent, null,
                                    intent.getIntExtra("resume_index", 0)),
                                    cn.valvonex.common.Utils.parseId(object.optString("id")));
                            if (entry != null) {
                                result.put(entry);
                            }
                        } catch (JSONException e) {}
                    }
                }
            }
        }
        return result;
    }

    public static String getPlayerUriString(Player player) {
        return getUriSourceString(getPlayerOrIntentUri(player, null));
    }

    public static int getMediaItemCount(Player player) {
        if (player != null && player.isCommandAvailable(17)) {
            return player.getMediaItemCount();
        }
        return -1;
    }

    public static boolean isPipAllowed(Context context) {
        // Only a result of 0 counts as allowed.
        return ((AppOpsManager) context.getSystemService("appops"))
                .checkOpNoThrow("android:picture_in_picture", context.getApplicationInfo().uid,
                context.getPackageName()) == 0;
    }

    /**
     * The video_list extra is written only for more than one uri. Otherwise both list extras are
     * removed, so an earlier list cannot outlast a single-uri intent. The data uri is always set,
     * to null when uris is empty.
     */
    public static boolean setUris(Intent intent, Uri[] uris, Uri[] uris1, Uri[] uris2, Uri[] uris3) {
        if (uris != null && uris.length > 1) {
            intent.putExtra("video_list", uris);
        } else {
            intent.removeExtra("video_list");
            intent.removeExtra("uri_list");
        }
        intent.setData(uris != null && uris.length != 0 ? uris[0] : null);
        if (uris1 != null && uris1.length > 0) {
            // Sorting happens in place, so the caller's array is reordered too. Empty or null
            // arrays leave any earlier extra untouched.
            Arrays.sort(uris1);
            intent.putExtra("subs.enable", uris1);
        }
        if (uris2 != null && uris2.length > 0) {
            intent.putExtra("art_url_list", uris2);
        }
        if (uris3 != null && uris3.length > 0) {
            Arrays.sort(uris3);
            intent.putExtra("cue_sheet_list", uris3);
        }
        // True only when at least one main uri was given.
        return uris != null && uris.length > 0;
    }

    /**
     * Mirrors the branches of unpack: true exactly when a file of known type would reach
     * extractArchive there. 7z is handled in-process only on API 26 and up, and zip only on API 26
     * and up with z false, so z stands where unpack checks for a non-empty s. A null type returns
     * false.
     */
    public static boolean needsExternalUnpack(Context context, File file, boolean z) {
        if (context != null && file != null && file.exists()) {
            PackageFileTypes types = cn.valvonex.common.Utils.getPackageFileType(file);
            int i = Build.VERSION.SDK_INT;
            if (types != null && (types != PackageFileTypes.SevenZ || i < 26)
                    && (types != PackageFileTypes.Zip || z || i < 26)) {
                return true;
            }
        }
        return false;
    }

    public static AlertDialog.Builder createDialogBuilder(IPlaybackActivityContext context) {
        return new AlertDialog.Builder(context.getContext());
    }

    public static DataSource.Factory getDataSourceFactory(Context context, Uri uri, String[] ss, byte[] bs) {
        return createDataSourceFactory(context, uri, ss, bs);
    }
}
