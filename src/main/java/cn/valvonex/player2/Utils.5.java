package cn.valvonex.player2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import cn.valvonex.common.DocUri;

import io.nayuki.qrcodegen.QrCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String logTag;
    public static final Handler mainHandler;
    public static IMediaItemOnErrorResolver errorResolver;
    public static Intent pendingIntent;
    private static List pendingItems;

    /**
     * Adapts a media3 DataSource to InputStream. Closing the stream closes the data source, and
     * length is only what the caller supplied.
     */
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
            dataSource.close();
        }

        public Map getResponseHeaders() {
            return dataSource.getResponseHeaders();
        }

        @Override
        public int read() throws IOException {
            // Any result other than one byte counts as end of stream. The mask keeps byte 0xFF
            // from being returned as -1.
            if (dataSource.read(singleByte, 0, 1) == 1) {
                return singleByte[0] & 0xff;
            }
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            // The data source's result is passed through unchanged. Media3 signals end of input
            // with -1, as InputStream expects.
            return dataSource.read(buffer, offset, count);
        }
    }

    public interface IPlaybackActivityContext extends IPlaybackContext {
        AdapterView.OnItemLongClickListener getPlaylistItemLongClickListener();

        DialogInterface.OnClickListener getDialogPositiveListener();

        DialogInterface.OnClickListener getDialogNegativeListener();

        DialogInterface.OnClickListener getDialogNeutralListener();

        DialogInterface.OnCancelListener getDialogCancelListener();

        String getPlaylistTitle();

        View.OnClickListener getViewClickListener();

        Activity getActivity();

        View.OnLongClickListener getViewLongClickListener();

        ArrayAdapter getPlaylistAdapter();

        String getPlaylistKey();

        BLProgressBar getProgressBar();
    }

    public static MediaItem getMediaItemAt(Player player, int index) {
        if (player!=null && player.isCommandAvailable(17)
            && index>=0 && index < player.O0())
            return player.getMediaItemAt(index);
        else
            return null;
    }

    public static int indexOf(Object[] array, Object value) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            // A null value matches the first null element. Otherwise equals is called on value,
            // never on the element.
            if (value == null && array[i] == null) {
                return i;
            }
            if (value != null) {
                Object element = array[i];
                if (element != null && value.equals(element)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static Intent buildViewIntent(Intent intent, String title, JSONObject source, Object position) {
        if (source == null) {
            return null;
        }
        if (intent == null) {
            intent = new Intent("android.intent.action.VIEW");
        }
        String[] uris = getUris(source);
        int artIndex = 0;
        int index = source.optInt("i", 0);
        if (uris != null && uris.length > 0) {
            // A too-large index falls back to the first entry. For example, 3 URIs with "i": 5
            // give data uris[0] and resume_index 0.
            if (index >= uris.length) {
                index = 0;
            }
            String firstUri;
            // A single non-empty URI is sent as plain data with no list extras. A single null or
            // empty URI goes through the list branch instead.
            if (uris.length == 1 && (firstUri = uris[0]) != null && !firstUri.isEmpty()) {
                intent.setData(Uri.parse(uris[0]));
            } else {
                intent.setData(Uri.parse(uris[index]));
                List list = new ArrayList<>(uris.length);
                for (String uri : uris) {
                    list.add(Uri.parse(uri));
                }
                intent.putExtra("video_list", (Parcelable[]) list.toArray(new Uri[0]));
                intent.putExtra("resume_index", index);
            }
            if (position instanceof String) {
                String positionText = position.toString();
                if (!TextUtils.isEmpty(positionText)) {
                    intent.putExtra("position", positionText);
                }
            }
            if (TextUtils.isEmpty(title)) {
                title = source.optString("title");
            }
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
            String[] titles = cn.valvonex.common.Utils.optStringArray(source, "titles");
            if (titles != null) {
                if (titles.length > 0) {
                    intent.putExtra("video_list.name", titles);
                }
                // The single title is only used when neither the argument nor the "title" field
                // supplied one.
                if (titles.length == 1 && TextUtils.isEmpty(title)) {
                    intent.putExtra("title", titles[0]);
                }
            }
            String[] headers = cn.valvonex.common.Utils.optStringArray(source, "headers");
            if (headers != null && headers.length > 0) {
                intent.putExtra("headers", headers);
            }
            if (source.optJSONArray("headers_list") != null) {
                String[][] headersList = cn.valvonex.common.Utils.toStringArrays(source.optJSONArray("headers_list"));
                if (headersList != null && headersList.length > 0) {
                    intent.putExtra("headers_list", headersList);
                }
            }
            JSONArray ranges = getRanges(source);
            if (ranges != null) {
                intent.putExtra("range_list", cn.valvonex.common.Utils.toLongArrays(ranges));
            }
            // A failure here still returns the intent, carrying whatever extras were added before
            // the failure.
            try {
                if (source.has("init")) {
                    intent.putExtra("init_segment", Base64.decode(source.optString("init"), 0));
                }
                if (source.optJSONArray("inits") != null) {
                    JSONArray inits = source.optJSONArray("inits");
                    byte[][] initSegments = new byte[inits.length()][];
                    for (int i = 0; i < inits.length(); i++) {
                        initSegments[i] = inits.isNull(i) ? null : Base64.decode(cn.valvonex.common.Utils.getStringAt(inits, i), 0);
                    }
                    intent.putExtra("init_segment_list", initSegments);
                }
                if (source.optJSONArray("arts") != null) {
                    JSONArray arts = source.optJSONArray("arts");
                    String[] artUrls = new String[arts.length()];
                    for (; artIndex < arts.length(); artIndex++) {
                        artUrls[artIndex] = cn.valvonex.common.Utils.getStringAt(arts, artIndex);
                    }
                    intent.putExtra("art_url_list", artUrls);
                }
                return intent;
            } catch (Exception e) {
                e.printStackTrace();
                return intent;
            }
        }
        // No URIs at all yields null, the same as a null source.
        return null;
    }

    // Creates or removes the marker file that flags an unfinished unpack.
    public static void setUnpackInProgress(Context context, boolean inProgress) {
        File cacheDir = context.getCacheDir();
        // The cache directory is created first, because createNewFile fails when its parent is
        // missing.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File file = new File(cacheDir, ".unpack_in_progress");
        try {
            if (inProgress) {
                if (!file.exists()) {
                    file.createNewFile();
                    return;
                }
            } else if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {}
    }

    public static List buildMediaItems(BLCollection collection, String listName, int itemIndex, String[] defaultTitles, boolean[] selected) {
        // The full selection length, not the number of selected entries, is passed as the count
        // for display titles.
        int count = selected.length;
        List indices = cn.valvonex.common.Utils.getSelectedIndices(selected);
        List items = new ArrayList<>(indices.size());
        JSONObject item = BLCollection.getItemAt(collection.getList(listName), itemIndex);
        String[] albumArtists = cn.valvonex.common.Utils.toStringArray(getAlbumArtistArray(item));
        String[] artists = cn.valvonex.common.Utils.toStringArray(getArtistArray(item));
        String[] artworkUrls = cn.valvonex.common.Utils.toStringArray(getArtworkUrlArray(item));
        int[] trackNumbers = cn.valvonex.common.Utils.toIntArray(getTrackNumberArray(item));
        int[] totalTrackCounts = cn.valvonex.common.Utils.toIntArray(getTotalTrackCountArray(item));
        int[] discNumbers = cn.valvonex.common.Utils.toIntArray(getDiscNumberArray(item));
        for (Integer boxedIndex : (List<Integer>) indices) {
            int index = boxedIndex;
            String uriString = getUriAt(item, index);
            String artworkUrl = null;
            Uri uri = uriString != null ? Uri.parse(uriString) : null;
            String[] headers = getHeadersAt(item, index);
            byte[] initSegment = getInitSegmentAt(item, index);
            long[] range = getRangeAt(item, index);
            String displayTitle = getDisplayTitleAt(item, index, count);
            // The fallback title is used only when there is no display title, so at most one of
            // the two is set. defaultTitles needs an entry at every selected index.
            String title = TextUtils.isEmpty(displayTitle) ? defaultTitles[index] : null;
            // The per-track arrays may be shorter than the selection. Missing entries become null,
            // or 0, which the metadata builder treats as unset.
            String albumArtist = albumArtists != null && index < albumArtists.length ? albumArtists[index] : null;
            String artist = artists != null && index < artists.length ? artists[index] : null;
            if (artworkUrls != null && index < artworkUrls.length) {
                artworkUrl = artworkUrls[index];
            }
            items.add(buildMediaItem(null, uri, null, null, null, headers, initSegment, range, null, null,
                    buildMetadata(displayTitle, title, albumArtist, artist, artworkUrl,
                    trackNumbers != null && index < trackNumbers.length ? trackNumbers[index] : 0,
                    totalTrackCounts != null && index < totalTrackCounts.length ? totalTrackCounts[index] : 0,
                    discNumbers != null && index < discNumbers.length ? discNumbers[index] : 0, null), false));
        }
        return items;
    }

    public static DataSourceInputStream openStream(Context context, Uri uri) {
        // 9,999,999,999 µs is roughly 10,000 s, or about 2.8 hours.
        return openStream(context, uri, 9999999999L);
    }

    public static String[] getAdapterItemTitles(ArrayAdapter adapter, boolean numbered) {
        if (adapter == null) {
            return null;
        }
        int count = adapter.getCount();
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            // A 1-based suffix is added when numbered. For example, "Song" at position 0 becomes
            // "Song ~1". A null item is written as "null".
            titles[i] = new StringBuilder().append(adapter.getItem(i)).append(numbered ? " ~" + (i + 1) : "").toString();
        }
        return titles;
    }

    // Content types: 4 is "other", 2 is HLS.
    public static int inferContentType(Uri uri, String mimeType) {
        int type;
        if (!TextUtils.isEmpty(mimeType)) {
            type = Util.H0(mimeType);
        } else {
            type = 4;
        }
        // The URI is consulted only when the MIME type gave 4. A path containing "/m3u8" in any
        // case, such as "/live/M3U8/x", is then treated as 2.
        if (type == 4 && uri != null) {
            type = Util.G0(uri);
            if (type == 4) {
                String path = uri.getPath();
                if (path != null && path.toLowerCase().contains("/m3u8")) {
                    return 2;
                }
            }
        }
        return type;
    }

    private static boolean applyMetadata(String albumArtist, String artist, Uri artworkUri, int trackNumber, String title,
            String displayTitle, int totalTrackCount, int discNumber, MediaMetadata.Builder builder) {
        if (albumArtist != null) {
            builder.N(albumArtist);
        }
        if (artist != null) {
            builder.O(artist);
        }
        if (artworkUri != null) {
            builder.Q(artworkUri);
        }
        if (trackNumber != 0) {
            builder.p0(trackNumber);
        }
        if (title != null) {
            builder.W(title);
        }
        if (displayTitle != null) {
            builder.m0(displayTitle);
        }
        if (totalTrackCount != 0) {
            builder.e0(totalTrackCount);
        }
        if (discNumber != 0) {
            builder.j0(discNumber);
        }
        // Always returns false. Null and zero arguments leave the builder's existing value
        // untouched.
        return false;
    }

    public static MediaMetadata buildMetadata(CharSequence displayTitle, CharSequence title, CharSequence albumArtist, CharSequence artist, CharSequence artworkUrl, int trackNumber, int totalTrackCount, int discNumber, MediaMetadata old) {
        MediaMetadata.Builder builder= null;

        // An empty or zero argument falls back to the matching field of old.
        if (TextUtils.isEmpty(displayTitle)) displayTitle = old != null ? old.c : null;
        if (TextUtils.isEmpty(title)) title = old != null ? old.T : null;
        if (TextUtils.isEmpty(albumArtist)) albumArtist = old != null ? old.x : null;
        if (TextUtils.isEmpty(artist)) artist = old != null ? old.d : null;
        Uri artworkUri = null;
        if (!TextUtils.isEmpty(artworkUrl)) artworkUri = Uri.parse(artworkUrl.toString());
        else if (old != null) artworkUri = old.h4;
        if (trackNumber == 0 && old != null && old.i4 != null) trackNumber = old.i4;
        if (totalTrackCount == 0 && old != null && old.o4 != null) totalTrackCount = old.o4;
        if (discNumber == 0 && old != null && old.r4 != null) discNumber = old.r4;

        // buildUpon keeps the rest of old. The fields below are always written, so a value missing
        // from both the arguments and old is set to null rather than left as it was.
        if (old == null) builder = new MediaMetadata.Builder();
        else builder = old.buildUpon();
        builder.m0(displayTitle).W(title).N(albumArtist).O(artist);
        if (artworkUri != null) builder.Q(artworkUri);
        else builder.Q(null);
        // Zero means unset. For example, trackNumber 0 with old carrying 3 keeps 3; with old null,
        // the field is cleared.
        if (trackNumber != 0) builder.p0(trackNumber);
        else builder.p0(null);
        if (totalTrackCount != 0) builder.e0(totalTrackCount);
        else builder.e0(null);
        if (discNumber != 0) builder.j0(discNumber);
        else builder.j0(null);

        return builder.build();
    }

    public static DataSourceInputStream openStream(Context context, Uri uri, long timeoutUs){
        return openStream(context, uri, null, 0,-1, timeoutUs);
    }

    // Builds a stable id for the intent's video list and caches it in the intent.
    public static String getVideoListId(Intent intent) {
        // A cached id is returned as is, even if the list in the intent has changed since.
        String listId = intent.getStringExtra("video_list_id");
        if (TextUtils.isEmpty(listId)) {
            Uri[] uris = getVideoListUris(intent);
            String source;
            if (uris != null && uris.length > 0) {
                int length = uris.length;
                String[] uriStrings = new String[length];
                int i = 0;
                for (int j = 0; j < uris.length; j++) {
                    Uri uri = cn.valvonex.common.Utils.normalizeUri(uris[j]);
                    uriStrings[j] = uri != null ? uri.toString() : null;
                }
                // Sorting makes the id depend only on the set of URIs, not their order. For
                // example, [b, a] and [a, b] both hash "a\nb\n".
                Arrays.sort(uriStrings);
                StringBuilder builder = new StringBuilder();
                for (; i < length; i++) {
                    String uriString = uriStrings[i];
                    if (!TextUtils.isEmpty(uriString)) {
                        builder.append(uriString);
                        builder.append('\n');
                    }
                }
                source = builder.toString();
            } else {
                Uri uri = cn.valvonex.common.Utils.normalizeUri(intent.getData());
                source = uri != null ? uri.toString() : intent.getDataString();
            }
            listId = cn.valvonex.common.Utils.hashString(source, true);
            // This writes into the caller's intent, so later calls skip the hashing.
            intent.putExtra("video_list_id", listId);
        }
        return listId;
    }

    public static boolean isAudio(Context context, Uri uri) {
        String fileName = getFileName(context, uri, "");
        String mimeType = getMimeTypeFromName(fileName);
        if (!TextUtils.isEmpty(mimeType)) {
            return MimeTypes.o(mimeType);
        }
        // Without a MIME type, only a case-sensitive ".ape" ending counts as audio.
        return fileName.endsWith(".ape");
    }

    public static Intent parseSharedMedia(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (cn.valvonex.common.Utils.isType(object, "valvonex.sharing.media")) {
                Object payload = cn.valvonex.common.Utils.getPayload(object);
                if (payload instanceof JSONObject) {
                    JSONObject media = (JSONObject) payload;
                    return buildViewIntent(null, media.optJSONObject("src"), media.opt("position"));
                }
            }
        } catch (JSONException e) {}
        // This returns null for invalid JSON, another sharing type, or a payload that isn't an
        // object.
        return null;
    }

    // which: -1 positive, -3 neutral, -2 negative button.
    public static void onCollectionDialogClick(boolean selectMode, Handler resultHandler, int[] selectedIndex, Activity activity, BLCollection collection, String listName,
            Handler refreshHandler, String[] names, int[] checkedIndex, int[] listPosition, boolean showDetails, boolean embedded, DialogInterface dialog, int which) {
        // In select mode with a result handler, the chosen index is handed over and nothing is
        // applied here.
        if (which == -1) {
            if (selectMode) {
                if (resultHandler != null) {
                    resultHandler.obtainMessage(1, Integer.valueOf(selectedIndex[0])).sendToTarget();
                    return;
                }
                applyCollectionItem(activity, collection, listName, selectedIndex[0], -1);
                if (refreshHandler != null) {
                    refreshHandler.obtainMessage(1).sendToTarget();
                }
            } else {
                int index = selectedIndex[0];
                // An index outside names clears the check mark and redisplays the collection list.
                if (index < 0 || index >= names.length) {
                    checkedIndex[0] = -1;
                    showCollectionList(activity, collection, listPosition, checkedIndex, showDetails, selectMode, refreshHandler);
                    return;
                }
                saveCollectionItem(activity, collection, listName, selectedIndex, false, resultHandler, refreshHandler, new Handler(message -> {
                    showCollectionItems(activity, collection, listName, showDetails, false, embedded, listPosition, checkedIndex, resultHandler, refreshHandler);
                    return false;
                }));
            }
        }
        // In embedded mode the neutral button only notifies the result handler, if there is one.
        if (which == -3) {
            if (embedded) {
                if (resultHandler != null) {
                    resultHandler.obtainMessage(2).sendToTarget();
                    return;
                }
                return;
            }
            // With nothing selected, the neutral button creates a new collection instead of
            // picking one.
            if (selectedIndex[0] >= 0) {
                CollectionPickCallback callback;
                callback = new CollectionPickCallback(collection, listName, selectedIndex, checkedIndex, activity, showDetails, selectMode, listPosition, resultHandler, refreshHandler);
                showCollectionPicker(activity, collection, null, listPosition, checkedIndex, showDetails, selectMode, refreshHandler, callback);
            } else {
                showNewCollectionDialog(activity, collection, listName, selectMode, resultHandler);
            }
        }
        if (which == -2) {
            int index = selectedIndex[0];
            if (index >= 0 && index < names.length) {
                showItemEditDialog(activity, collection, listName, showDetails, embedded, listPosition, selectedIndex, names[index], selectMode, null, resultHandler);
            }
        }
    }

    public static ArrayAdapter createPlaylistAdapter(IPlaybackActivityContext playbackContext, int layoutId) {
        Player player = playbackContext.getPlayer();
        // No adapter is made when command 17 is unavailable. The adapter checks again on every
        // call, since availability can change later.
        if (player != null && player.isCommandAvailable(17)) {
            return new ArrayAdapter(playbackContext.getContext(), layoutId) {
                @Override
                public int getCount() {
                    Player current = player;
                    if (current != null && current.isCommandAvailable(17)) {
                        return player.O0();
                    }
                    return 0;
                }

                @Override
                public Object getItem(int position) {
                    Player current = player;
                    if (current != null && current.isCommandAvailable(17) && position < player.O0()) {
                        MediaItem item = player.getMediaItemAt(position);
                        if (item != null) {
                            MediaMetadata metadata = item.mediaMetadata;
                            if (metadata != null) {
                                // The entry at player.x0() gets a fixed marker in place of its
                                // 1-based number.
                                String prefix = position == player.x0() ? "\ud83c\udfb7" : cn.valvonex.common.Utils.formatIndex(position + 1, getCount());
                                CharSequence name = !TextUtils.isEmpty(metadata.T) ? metadata.T : metadata.c;
                                MediaItem original = Utils.unwrapMediaItem(item);
                                Uri uri = Utils.getMediaUri(original);
                                String suffix;
                                // The chapter title and count apply only to unclipped items whose
                                // URI is in the chapter map, giving for example "3 Name [5]".
                                if (uri != null && !Utils.hasClipping(original)) {
                                    Map chapters = playbackContext.getChapterMap();
                                    String key = uri.toString();
                                    if (chapters.containsKey(key)) {
                                        String chapterTitle = ((Utils_Chapter.Chapter) chapters.get(key)).title;
                                        if (!TextUtils.isEmpty(chapterTitle)) {
                                            name = chapterTitle;
                                        }
                                        suffix = " [" + ((Utils_Chapter.Chapter) chapters.get(key)).items.length + "]";
                                    } else {
                                        suffix = "";
                                    }
                                } else {
                                    suffix = "";
                                }
                                return prefix + " " + name + suffix;
                            }
                        }
                    }
                    // This returns null when the item or its metadata is missing.
                    return null;
                }
            };
        }
        return null;
    }

    public static DataSourceInputStream openStream(Context context, Uri uri, DataSource.Factory factory, long timeoutUs){
        return openDataSource(context, factory, uri, 0,-1, timeoutUs);
    }

    public static String getListKey(Context context, Intent intent, String key, boolean fromVideoList) {
        if (intent == null) {
            return null;
        }
        if (fromVideoList) {
            // The list id is already a hash, and it is hashed once more here.
            return cn.valvonex.common.Utils.hashString(getVideoListId(intent), true);
        }
        // A key is returned only when it is non-empty and not internal.
        if (!TextUtils.isEmpty(key) && !isInternalKey(context, key)) {
            return key;
        }
        return null;
    }

    public static boolean hasAudioOnly(Player player) {
        return player != null && getVideoFormat(player) == null && getAudioFormat(player) != null;
    }

    public static boolean handleSharedFiles(Activity activity, Intent intent, String[] paths, Handler handler) {
        List audioList = new ArrayList<>();
        List mediaList = new ArrayList<>();
        List subtitleList = new ArrayList<>();
        ArrayList audioNames = new ArrayList<>();
        List archiveList = new ArrayList<>();
        List imageList = new ArrayList<>();
        List documentList = new ArrayList<>();
        List otherList = new ArrayList<>();
        cn.valvonex.common.Utils.classifyPaths(activity, paths, true, mediaList, subtitleList, archiveList, audioList, audioNames, imageList, documentList, otherList);
        boolean started = false;
        // Subtitles are reported to the handler only when there is no media to attach them to.
        // Audio, images, archives, documents and others are always counted.
        if (handler != null && (!mediaList.isEmpty() ? 0 : subtitleList.size()) + audioList.size() + archiveList.size() + imageList.size()
                + documentList.size() + otherList.size() > 0) {
            List notifyList = new ArrayList<>(!mediaList.isEmpty() ? Collections.EMPTY_LIST : subtitleList);
            notifyList.addAll(audioList);
            notifyList.addAll(imageList);
            notifyList.addAll(archiveList);
            notifyList.addAll(documentList);
            notifyList.addAll(otherList);
            handler.obtainMessage(1, DocUri.toStringArray(notifyList)).sendToTarget();
        }
        if (!mediaList.isEmpty()) {
            // Archives and subtitles are prepared together only when the work directory is
            // writable. The result replaces the subtitle list handed to the player.
            if (!archiveList.isEmpty() && cn.valvonex.common.Utils.isWritableDir(getWorkDir(activity))) {
                archiveList.addAll(subtitleList);
                subtitleList = prepareDocuments(activity, archiveList);
            }
            started = putDocumentExtras(intent, DocUri.toUriArray(mediaList), DocUri.toUriArray(subtitleList), DocUri.toUriArray(audioList), DocUri.toUriArray(audioNames));
        }
        // This is false whenever no media file was found, even if the handler was notified.
        return started;
    }

    public static Bitmap createQrCodeBitmap(String text, float density) {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        QrCode code = QrCode.encodeText(text, QrCode.Ecc.LOW);
        // Scale is 80 dp worth of pixels divided over the modules, capped at 8 px per module. For
        // example, density 2.0 and size 25 give 160 / 25 = 6, so the bitmap is (25 + 2) * 6 = 162
        // px square. If density * 80 is below size, scale is 0, createBitmap throws and null is
        // returned.
        int scale = Math.min((int) (density * 80.0F / code.size), 8);
        int size = code.size;
        try {
            // one module of quiet zone on each side
            int bitmapSize = (size + 2) * scale;
            Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, config);
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // Integer division maps pixel coordinates to modules, and the -1 shifts the
                    // grid inside the one-module border. The library reads out-of-range modules as
                    // light, so the border comes out white. -16777216 is opaque black (0xFF000000)
                    // and -1 is opaque white.
                    bitmap.setPixel(x, y, code.getModule(x / scale - 1, y / scale - 1) ? -16777216 : -1);
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DataSourceInputStream openStream(Context context, Uri uri, String[] headers, long position, long length) {
        // 99,999,999,999 µs is roughly 100,000 s, or about 27.8 hours.
        return openStream(context, uri, headers, position, length, 99999999999L);
    }

    private static JSONArray getRanges(JSONObject object) {
        if (object != null) {
            return object.optJSONArray("ranges");
        }
        return null;
    }

    public static boolean hasClipping(MediaItem item) {
        // A null item or one without clippingConfiguration is never clipped.
        return (item != null && item.clippingConfiguration!=null) && (item.clippingConfiguration.d>0 || (item.clippingConfiguration.d==0 && item.clippingConfiguration.y!=Long.MIN_VALUE));
    }

    private static boolean showQrCode(Activity activity, View root, String text, int imageId, int textId, View.OnClickListener listener) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Bitmap bitmap = createQrCodeBitmap(text, activity.getResources().getDisplayMetrics().density);
        if (bitmap != null) {
            View imageView = root.findViewById(imageId);
            if (imageView instanceof ImageView) {
                ImageView qrImage = (ImageView) imageView;
                qrImage.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                View textView = root.findViewById(textId);
                if (listener != null) {
                    qrImage.setClickable(true);
                    qrImage.setOnClickListener(listener);
                }
                // The image is set even when the text view is missing, but true is returned only
                // when both views were found.
                if (textView instanceof TextView) {
                    TextView qrText = (TextView) textView;
                    qrText.setText(text);
                    if (listener != null) {
                        qrText.setClickable(true);
                        qrText.setOnClickListener(listener);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isUnpackInProgress(Context context) {
        File cacheDir = context.getCacheDir();
        // The flag lasts until it is cleared, or until the system clears the cache directory.
        return new File(cacheDir, ".unpack_in_progress").exists();
    }
}
