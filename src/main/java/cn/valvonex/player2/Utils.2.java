package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static Intent pendingIntent;
    private static List pendingItems;
    private static List itemList;
    public static final Handler mainHandler;

    // Converts each value from seconds to milliseconds.
    private static long[] scaleToMillis(long[] values) {
        if (values == null) return null;
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] * 1000L;
        }
        return result;
    }

    public static MediaItem buildMediaItem(String displayTitle, Uri uri, String[] headers,
                                           byte[] initSegment, long[] range,
                                           List subtitles, String mimeType, String originalFilename,
                                           MediaMetadata existingMetadata, boolean metersOnly,
                                           String artistOverride, String albumOverride,
                                           Uri artUri, int artIndex,
                                           String titleOverride, String specialOverride,
                                           int durationOverride, int resolutionOverride) {
        // Type codes 0 to 3 force the DASH, SmoothStreaming, HLS and RTSP MIME types. Any other
        // code keeps the caller's mimeType.
        int type = guessMediaType(uri, originalFilename);
        String finalMimeType;
        switch (type) {
            case 0:
                finalMimeType = "application/dash+xml";
                break;
            case 1:
                finalMimeType = "application/vnd.ms-sstr+xml";
                break;
            case 2:
                finalMimeType = "application/x-mpegURL";
                break;
            case 3:
                finalMimeType = "application/x-rtsp";
                break;
            default:
                finalMimeType = mimeType;
        }
        Map requestHeaders = new HashMap();
        // Only non-empty headers and init segments are stored. They go into the metadata extras as
        // string arrays under "headers" and "initSegments".
        if (headers != null && headers.length > 0) {
            requestHeaders.put("headers", headers);
        }
        if (initSegment != null && initSegment.length > 0) {
            // The init segment is stored as one NO_WRAP Base64 string inside a one-element array.
            String encoded = Base64.encodeToString(initSegment, Base64.NO_WRAP);
            requestHeaders.put("initSegments", new String[]{encoded});
        }
        Bundle mediaItemExtras = new Bundle();
        Iterator headerEntryIter = requestHeaders.entrySet().iterator();
        while (headerEntryIter.hasNext()) {
            Map.Entry entry = (Map.Entry) headerEntryIter.next();
            mediaItemExtras.putStringArray((String) entry.getKey(), (String[]) entry.getValue());
        }
        MediaMetadata.Builder metaBuilder;
        if (existingMetadata == null) {
            metaBuilder = new MediaMetadata.Builder();
        } else {
            metaBuilder = existingMetadata.e();
        }
        // The existing value is kept only when it is non-null and non-zero; otherwise 0 is
        // written.
        Integer mediaType = 0;
        if (existingMetadata != null && existingMetadata.C4 != null && existingMetadata.C4 != 0) {
            mediaType = existingMetadata.C4;
        }
        applyMetadata(artistOverride, albumOverride, artUri, artIndex, titleOverride, specialOverride, durationOverride, resolutionOverride, metaBuilder);
        MediaMetadata finalMetadata = metaBuilder.X(mediaItemExtras).c0(mediaType).H();
        MediaItem.Builder itemBuilder = (new MediaItem.Builder()).m(uri).k(subtitles != null ? subtitles : ImmutableList.F()).h(finalMimeType).g(finalMetadata);
        if (displayTitle != null) {
            itemBuilder.f(displayTitle);
        }
        MediaItem.ClippingConfiguration clipping;
        // A range is a (start, length) pair, not (start, end). A positive length becomes an end
        // position: start 5000 and length 3000 give end 8000. Long.MIN_VALUE is passed on
        // unchanged as the end. A negative start, a zero length or a short array means no clipping
        // at all.
        if (range != null && range.length >= 2 && range[0] >= 0L && (range[1] > 0L || range[1] == Long.MIN_VALUE)) {
            long start = range[0];
            long duration = range[1];
            long endPos = duration > 0L ? start + duration : duration;
            clipping = buildClipping(start, endPos, metersOnly);
        } else {
            clipping = null;
        }
        if (clipping != null) {
            itemBuilder.b(clipping);
        }
        return itemBuilder.a();
    }

    public static JSONObject buildSourceForPlayback(IPlaybackContext context, String displayName, List mediaItems, String[] nameArray) {
        Player player = context.getPlayer();
        long[] rangeArray = null;
        // The range array holds flat pairs, two slots per item. Every item gets (-1, 0), which
        // hasValidRange rejects. Only the playing item gets the current position and duration.
        // With 3 items and item 1 playing: [-1,0, pos,dur, -1,0].
        if (context.hasRange() && !mediaItems.isEmpty()) {
            rangeArray = new long[mediaItems.size() * 2];
            int playingIndex = getPlaybackIndex(player, context.getIndices());
            for (int i = 0; i < mediaItems.size(); ++i) {
                int idx = i * 2;
                rangeArray[idx] = -1L;
                rangeArray[idx + 1] = 0L;
                if (i == playingIndex) {
                    rangeArray[idx] = context.getPosition();
                    rangeArray[idx + 1] = context.getDuration2();
                }
            }
        }
        return buildSourceJson(displayName, mediaItems, nameArray, rangeArray);
    }

    public static JSONObject buildJson(String displayName, List mediaItems, String[] nameArray, long[] rangeArray) {
        return buildSourceJson(displayName, mediaItems, nameArray, rangeArray);
    }

    private static JSONObject buildSourceJson(String displayName, List mediaItems, String[] nameArray, long[] rangeArray) {
        if (mediaItems == null) {
            return null;
        } else {
            int count = mediaItems.size();

            try {
                // Ranges and names are used only when their lengths match the item count exactly:
                // 2 slots per item for ranges, 1 for names. Three items need a range array of 6.
                // On any mismatch, each item's own artist and clipping range are used.
                boolean hasRange = rangeArray != null && rangeArray.length == count * 2;
                boolean hasName = nameArray != null && nameArray.length == count;
                Utils.MediaSourceBuilder builder = new Utils.MediaSourceBuilder(true);
                for (int i = 0; i < mediaItems.size(); ++i) {
                    MediaItem mediaItem = (MediaItem) mediaItems.get(i);
                    Uri uri = getUri(mediaItem);
                    // Items without a uri are skipped, so the JSON can hold fewer entries than
                    // mediaItems. Name and range lookups still use the input index i, so they stay
                    // aligned with the input list.
                    if (uri == null) {
                        continue;
                    }
                    String artistName = hasName ? nameArray[i] : getArtist(mediaItem);
                    long[] clipRange;
                    if (hasRange) {
                        clipRange = new long[2];
                        int base = i * 2;
                        clipRange[0] = rangeArray[base];
                        clipRange[1] = rangeArray[base + 1];
                    } else {
                        clipRange = getClippingRange(mediaItem);
                    }
                    builder.addItem(mediaItem, displayName, artistName, clipRange);
                }
                return builder.toJson(true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static JSONObject buildSourceJsonFromArrays(String displayName, String[] nameArray,
                                                       String[] uriArray, String[] artworkArray,
                                                       String[][] headerArray, byte[][] initSegmentArray,
                                                       long[] rangeArray, int albumArtIndex) {
        try {
            Utils.MediaSourceBuilder builder = new Utils.MediaSourceBuilder(false);
            if (artworkArray != null && !cn.valvonex.common.Utils.isAllEmpty(artworkArray)) {
                builder.setArtUrls(artworkArray);
            }
            if (nameArray != null && !cn.valvonex.common.Utils.isAllEmpty(nameArray)) {
                builder.setNames(nameArray);
            }
            if (uriArray != null && !cn.valvonex.common.Utils.isAllEmpty(uriArray)) {
                builder.setUris(uriArray);
            }
            if (headerArray != null && !cn.valvonex.common.Utils.isAllEmpty(headerArray)) {
                builder.setHeaders(headerArray);
            }
            if (initSegmentArray != null && !cn.valvonex.common.Utils.isAllEmpty(initSegmentArray)) {
                builder.setInitSegments(initSegmentArray);
            }
            // An all-(-1, 0) range array, like the one buildSourceForPlayback fills for
            // non-playing items, sets no ranges here.
            if (hasValidRange(rangeArray)) {
                builder.setRanges(rangeArray);
            }
            builder.setSelectedIndex(albumArtIndex);
            return builder.toJson(true);
        } catch (Exception e) {
            return null;
        }
    }

    // True when at least one (start, length) pair has a non-negative start and a positive length.
    public static boolean hasValidRange(long[] rangeArray) {
        if (rangeArray != null && rangeArray.length != 0) {
            int count = rangeArray.length / 2;
            for (int i = 0; i < count; ++i) {
                int idx = i * 2;
                long start = rangeArray[idx];
                long end = rangeArray[idx + 1];
                if (start >= 0L && end > 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    // True when at least one (start, length) pair in the list is non-negative.
    private static boolean hasValidRangeList(List rangeList) {
        if (rangeList != null && !rangeList.isEmpty()) {
            // Elements must be Long; any other type throws on the cast.
            int count = rangeList.size() / 2;
            for (int i = 0; i < count; i++) {
                int idx = i * 2;
                long start = (Long) rangeList.get(idx);
                long end = (Long) rangeList.get(idx + 1);
                if (start >= 0L && end >= 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Format getVideoFormat(Player player) {
        return getFormat(player, 2);
    }

    public static Format getAudioFormat(Player player) {
        return getFormat(player, 1);
    }

    public static void launchPlayerLater(Context context, Intent intent, Integer requestCode) {
        // On API 24+, a running delegate is stopped first. The launch then waits 1000 ms instead
        // of 100 ms, so the stop has a second before the new activity starts.
        int delay = 100;
        if (Build.VERSION.SDK_INT >= 24 && Player2ActivityDelegate.getInstance().isRunning()) {
            Player2ActivityDelegate.getInstance().stop();
            delay = 1000;
        }
        final Context finalContext = context;
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        new Handler().postDelayed(() -> {
            try {
                intent.setClass(finalContext, Player2Activity.class);
                // The intent is kept in pendingIntent only for launches that pass no request code.
                if (requestCode == null) {
                    pendingIntent = intent;
                }
                cn.valvonex.common.Utils.startIntent(finalContext, intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                cn.valvonex.common.Utils.showShortToastRes(finalContext, R.string.w3);
            }
        }, (long) delay);
    }

    public static BLRenderersFactory createRenderersFactory(Context context, boolean state) {
        return createRenderersFactoryWithStream(context, state, null);
    }

    public static BLRenderersFactory createRenderersFactoryWithStream(Context context, boolean state,
                                                                      AudioPipedOutputStream pipedStream) {
        int format = alwaysTrue() ? (state ? 2 : 1) : 0;
        BLRenderersFactory factory = new BLRenderersFactory(context, pipedStream);
        factory.setExtensionRendererMode(format);
        return factory;
    }

    public static byte[] readBytesWithRetries(Context context, Uri uri, int retryCount) {
        // Uses a fixed 5555 ms spacing between attempts.
        return readBytesRetrying(context, uri, retryCount, 5555);
    }

    /**
     * Tries at most `retries` reads and returns on the first non-null result. retries <= 0 returns
     * null without reading. Attempts are spaced so that each one starts at least timeoutMs after
     * the previous one started. With 5555 ms and a read that fails after 1000 ms, it sleeps 4555
     * ms. There is no sleep after the last attempt.
     */
    public static byte[] readBytesRetrying(Context context, Uri uri, int retries, int timeoutMs) {
        if (uri == null) {
            return null;
        }
        byte[] resultData = null;

        int i = 0;
        while (resultData == null && i < retries) {
            try {
                long startTime = SystemClock.elapsedRealtime();
                resultData = readBytesFromUri(context, uri);
                if (resultData != null) {
                    return resultData;
                }

                i++;
                if (i < retries) {
                    long elapsed = SystemClock.elapsedRealtime() - startTime;
                    if (elapsed < timeoutMs) {
                        Thread.sleep(timeoutMs - elapsed);
                    }
                }
            } catch (Exception exception) {
                // Any exception, including an interrupt during the sleep, ends all retries and
                // returns the last result.
                break;
            }
        }
        return resultData;
    }

    public static void handleIncomingIntent(Activity activity, AlertDialog.Builder builder,
                                            Intent intent, int requestCode, Handler activityLauncherHandler) {
        // The mix intent is tried first. handleMixIntent may replace the intent's data with the
        // first mixed uri even when it returns false, so getData below can see that rewritten uri.
        if (!handleMixIntent(activity, intent, false, activityLauncherHandler)) {
            Uri uri = intent.getData();
            if (uri != null && uri.getScheme() != null) {
                String filename = getDisplayName(activity, uri, "importedFile");
                int stringId = classifyMediaType(filename);
                if (stringId == R.string.file_type_collection) {
                    String jsonContent = readValidJson(activity, uri);
                    if (jsonContent != null) {
                        cn.valvonex.common.Utils.handleSharedLink(activity, jsonContent);
                        return;
                    }
                    // Content that is not a valid collection falls through to the R.string.file_type_other
                    // handling, that is, the dialog below.
                    stringId = R.string.file_type_other;
                }
                if (stringId == R.string.file_type_archive) {
                    downloadSubtitle(activity, builder, uri, filename);
                }
                if (stringId == R.string.file_type_other || stringId == R.string.file_type_media) {
                    DialogInterface.OnClickListener negativeListener = (dialog, which) ->
                            openUriAtPosition(activity, uri, -1);
                    DialogInterface.OnClickListener neutralListener = (dialog, which) ->
                            cn.valvonex.common.Utils.showMessageDialog(activity, activity.getString(R.string.E3), filename,
                                    new Handler(msg -> {
                                        // Only a what == 1 message carrying a String is acted on.
                                        // The (uri, text) pair is sent to activityLauncherHandler
                                        // before the document picker opens. The picker opens only
                                        // on API 19+.
                                        if (msg.what == 1 && msg.obj instanceof String) {
                                            activityLauncherHandler.obtainMessage(1, new Pair(uri, msg.obj)).sendToTarget();
                                            if (Build.VERSION.SDK_INT >= 19) {
                                                cn.valvonex.common.Utils.pickDocument(activity, null, requestCode, activity.getString(R.string.Q2), activityLauncherHandler, false, true);
                                            }
                                        }
                                        return true;
                                    }));
                    newDialogBuilder(activity).setMessage(activity.getString(R.string.n1, filename))
                            .setNegativeButton(R.string.Z1, negativeListener)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNeutralButton(R.string.d, neutralListener)
                            .setCancelable(true)
                            .create().show();
                }
                if (stringId == R.string.file_type_font || stringId == R.string.file_type_mapped) {
                    final int finalStringId = stringId;
                    final File targetDir = (stringId == R.string.file_type_font) ?
                            cn.valvonex.common.Utils.getPrimaryImportDir(activity) : cn.valvonex.common.Utils.getSecondaryImportDir(activity);
                    // The copy runs on a new thread, not the calling one.
                    new Thread(() -> {
                        File savedFile = saveUriToFile(activity, uri, targetDir, false);
                        if (savedFile != null && savedFile.exists()) {
                            cn.valvonex.common.Utils.showToastRes(activity, finalStringId == R.string.file_type_font ?
                                    R.string.v2 : R.string.w2, false);
                        } else {
                            cn.valvonex.common.Utils.showToastRes(activity, R.string.b, false);
                        }
                    }).start();
                }
            }
        }
    }

    public static void openUriAtPosition(Context context, Uri uri, int offset) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A position extra is added only for a positive offset, formatted as "0;<offset>": 30
        // gives "0;30". The -1 passed by the dialog's negative button adds none.
        if (offset > 0) {
            intent.putExtra("position", "0;" + offset);
        }
        openPlayer(context, intent);
    }

    public static void openPlayer(Context context, Intent intent) {
        if (cn.valvonex.common.Utils.playerLauncher.getLaunchMode() == 1) {
            startPlayer(context, intent);
        } else {
            cn.valvonex.common.Utils.playerLauncher.launch(context, intent);
        }
    }

    public static boolean isListed(Context context, String key) {
        List itemList = getTitleIgnoreList(context);
        return itemList != null && itemList.contains(key);
    }

    public interface IPlaybackContext {
        void refresh();
        void notifyChanged();
        void setShuffle(boolean enable);
        void release3();

        long[] getPositions();

        long getPosition();
        long getDuration2();
        boolean hasRange();
        boolean hasSubtitle2();
        boolean hasSubtitle();
        boolean isEditable();
        boolean isLocal();
        boolean isAudioOnly();

        Intent getIntent();
        Context getContext();
        Player getPlayer();
        String getPath2();
        String getTitle();
        String[] getNames();
        int getChannelIndex();
        int[] getChannelIndices();
        Utils_Chapter.ChapterInfo getChapterInfo();

        int[] getCounts();

        int[] getIndices();
        void launch(Intent intent, int sourceIndex, String key, long waitMs);
        Map getExtras();
        String getString(int resId, Object... args);
        BLCollection getCollection();
        void seekTo(Player player, long positionMs);
    }

    private static JSONArray getUrisArray(JSONObject obj) {
        return obj != null ? obj.optJSONArray("uris") : null;
    }

    public static Uri getUri(MediaItem item) {
        MediaItem.LocalConfiguration localConfig = item != null ? item.d : null;
        return localConfig != null ? localConfig.c : null;
    }

    public static String getUriString(MediaItem item) {
        Uri uri = getUri(item);
        return uri != null ? uri.toString() : null;
    }

    public static List getUriList(JSONObject obj, boolean[] indices) {
        JSONArray arr = getUrisArray(obj);
        List result = null;
        if (arr != null) {
            result = new ArrayList(arr.length());
            for (int i = 0; i < arr.length(); ++i) {
                // A null indices array selects every entry. An index past the end of indices
                // counts as unselected. The result holds only the selected entries, so its
                // positions can differ from the JSON indices.
                if (indices == null || i < indices.length && indices[i]) {
                    result.add(cn.valvonex.common.Utils.optStringOrNull(arr, i));
                }
            }
        }
        return result;
    }

    public static String[] getUriStringArray(JSONObject obj) {
        return cn.valvonex.common.Utils.toStringArray(getUrisArray(obj));
    }

    public static String getUriAt(JSONObject obj, int index) {
        JSONArray arr = getUrisArray(obj);
        String result = null;
        if (arr != null) {
            result = cn.valvonex.common.Utils.optStringOrNull(arr, index);
        }
        return result;
    }

    private static JSONArray getArtistsArray(JSONObject obj) {
        return obj != null ? obj.optJSONArray("artists") : null;
    }

    public static List getArtistList(JSONObject obj, int size, boolean[] indices) {
        return getStringList(getArtistsArray(obj), size, indices);
    }

    private static JSONArray getArtsArray(JSONObject obj) {
        return obj != null ? obj.optJSONArray("arts") : null;
    }

    public static List getArtList(JSONObject obj, int size, boolean[] indices) {
        return getStringList(getArtsArray(obj), size, indices);
    }

    public static String getArtUrl(Intent intent, int size) {
        // size is used as an index into art_url_list. A negative or out-of-range value returns
        // null.
        if (size >= 0) {
            String[] urls = intent.getStringArrayExtra("art_url_list");
            if (urls != null && size < urls.length) {
                return urls[size];
            }
        }
        return null;
    }

    public static String getTitleOrFallback(MediaItem item, String fallback) {
        String artist = getArtist(item);
        if (TextUtils.isEmpty(artist)) {
            artist = getSubtitle(item);
        }
        return TextUtils.isEmpty(artist) ? fallback : artist;
    }

    public static String formatTitleWithIndex(String title, int index, int size) {
        // index is 0-based and shown 1-based: index 2 of 5 gives " (3/5)". An empty title returns
        // the suffix alone.
        String suffix = " (" + (index + 1) + "/" + size + ")";
        return TextUtils.isEmpty(title) ? suffix : title + suffix;
    }

    public static String joinStrings(String[] values) {
        return cn.valvonex.common.Utils.join(values);
    }

    public static JSONObject buildSourceFromIntent(String name, Intent intent, List items, int index) {
        String[] names = getSelectedNames(intent, items);
        String[] uris = getSelectedUriStrings(intent, items);
        if (uris != null && uris.length != 0) {
            String[][] headers = null;
            // A per-item list extra wins over a single value.
            if (intent.hasExtra("headers_list") && intent.getSerializableExtra("headers_list") instanceof String[][]) {
                headers = (String[][]) intent.getSerializableExtra("headers_list");
            } else if (intent.hasExtra("headers")) {
                String[] headerArray = intent.getStringArrayExtra("headers");
                if (headerArray != null && headerArray.length > 0) {
                    // The single header array is shared by every uri slot, not copied: with 3
                    // uris, all three slots refer to the same array.
                    headers = new String[uris.length][];
                    Arrays.fill(headers, headerArray);
                }
            }
            byte[][] initSegments = null;
            if (intent.hasExtra("init_segment_list") && intent.getSerializableExtra("init_segment_list") instanceof byte[][]) {
                initSegments = (byte[][]) intent.getSerializableExtra("init_segment_list");
            } else if (intent.hasExtra("init_segment")) {
                byte[] singleSeg = intent.getByteArrayExtra("init_segment");
                if (singleSeg != null && singleSeg.length > 0) {
                    // The one init segment is likewise shared by every uri slot.
                    initSegments = new byte[uris.length][];
                    Arrays.fill(initSegments, singleSeg);
                }
            }
            String[] arts = intent.getStringArrayExtra("art_url_list");
            // range_list is passed on unchecked; hasValidRange decides later whether it is used.
            long[] timeArray = intent.hasExtra("range_list") ? intent.getLongArrayExtra("range_list") : null;
            return buildSourceJsonFromArrays(name, names, uris, arts, headers, initSegments, timeArray, index);
        } else {
            return null;
        }
    }

    public static MediaItem unwrapOriginalItem(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.T;
            if (metadata != null) {
                Bundle extras = metadata.D4;
                if (extras != null) {
                    // An item carrying an "original" bundle in its metadata extras is rebuilt from
                    // that bundle. Any other item is returned as is.
                    Bundle original = extras.getBundle("original");
                    if (original != null) {
                        item = MediaItem.f(original);
                    }
                }
            }
        }
        return item;
    }

    public static void saveScaledBitmap(File targetFile, Bitmap bitmap, int targetWidth, Handler handler, String threadName) {
        new Thread(() -> {
            boolean success = false;
            OutputStream outStream = null;
            int finalWidth = bitmap.getWidth();
            int finalHeight = bitmap.getHeight();
            try {
                Bitmap scaledBitmap;
                // The bitmap is downscaled only when wider than targetWidth, keeping the aspect
                // ratio in integer math: 1920x1080 with target 640 gives 640x360.
                if (finalWidth > targetWidth) {
                    finalHeight = bitmap.getHeight() * targetWidth / bitmap.getWidth();
                    finalWidth = targetWidth;
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
                } else {
                    scaledBitmap = bitmap;
                }
                outStream = new FileOutputStream(targetFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
                // When no scaling happens, this recycles the caller's own bitmap, so the caller
                // must not use it afterwards. When scaling happens, only the scaled copy is
                // recycled.
                scaledBitmap.recycle();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outStream != null) {
                    try {
                        outStream.flush();
                        outStream.close();
                    } catch (IOException es) {}
                }
            }
            if (handler != null) {
                // what is 1 on success and -1 on failure. The final dimensions are sent in both
                // cases.
                handler.obtainMessage(success ? 1 : -1, new Pair<>(finalWidth, finalHeight)).sendToTarget();
            }
        }, threadName).start();
    }

    public static boolean handleMixIntent(Activity activity, Intent intent, boolean uriListSelection, Handler handler) {
        // Both a data string and extras are required. mix_data_uri must be a Uri, otherwise the
        // intent is not treated as a mix.
        if (intent.getDataString() != null && intent.getExtras() != null) {
            List uriList = intent.getStringArrayListExtra("mix.intent.uris");
            if (uriList != null && !uriList.isEmpty()) {
                Object dataUri = intent.getExtras().get("mix_data_uri");
                if (!(dataUri instanceof Uri)) {
                    return false;
                }
                String[] uris = cn.valvonex.common.Utils.buildProxyUrls(dataUri.toString(), uriList);
                if (uris == null) {
                    // When buildProxyUrls gives null, the raw uri list is used as is.
                    uris = (String[])uriList.toArray(new String[0]);
                }
                intent.setData(uris.length >= 1 ? Uri.parse(uris[0]) : null);
                // A single uri returns false after setting the data, so the caller goes on with
                // normal single-uri handling.
                if (uris.length <= 1) {
                    return false;
                } else if (!uriListSelection) {
                    // Without list selection, the uris go to the handler as message 1. With no
                    // handler, the intent counts as unhandled.
                    if (handler != null) {
                        handler.obtainMessage(1, uris).sendToTarget();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Uris are sorted before selection, so the order shown does not follow the
                    // order in the extra.
                    Arrays.sort(uris);
                    return handleSelectedDocuments(activity, intent, uris, handler);
                }
            }
        }
        return false;
    }

    public static String getArtworkUri2(MediaItem item) {
        MediaMetadata metadata = item != null ? item.T : null;
        String result = null;
        if (metadata != null && metadata.h4 != null) {
            result = metadata.h4.toString();
        }
        return result;
    }

    public static int getTrackNumber(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.T;
            if (metadata != null) {
                Integer trackNumber = metadata.i4;
                if (trackNumber != null) {
                    return trackNumber;
                }
            }
        }
        // 0 stands for absent, so a stored 0 cannot be told apart from no value.
        return 0;
    }

    public static int getRecordingYear(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.T;
            if (metadata != null) {
                Integer year = metadata.o4;
                if (year != null) {
                    return year;
                }
            }
        }
        return 0;
    }

    public static int getReleaseYear(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.T;
            if (metadata != null) {
                Integer year = metadata.r4;
                if (year != null) {
                    return year;
                }
            }
        }
        return 0;
    }

    // Returns the content of the uri when it is a valid collection JSON, otherwise null.
    public static String readValidJson(Context context, Uri uri) {
        String content = readUriAsString(context, uri);
        if (content != null) {
            try {
                if (BLCollection.isValidCollection(new JSONObject(content))) {
                    return content;
                }
            } catch (JSONException e) {
                // not JSON
            }
        }
        return null;
    }

    public static String getMimeTypeFromPath(String path) {
        boolean empty = TextUtils.isEmpty(path);
        String mimeType = null;
        if (empty) {
            return null;
        }
        String lowerPath = path.toLowerCase();
        // These extensions are matched before guessMimeType, so they always get these MIME types.
        if (lowerPath.endsWith(".ape")) {
            mimeType = "audio/ape";
        } else if (lowerPath.endsWith(".flac")) {
            mimeType = "audio/flac";
        } else if (lowerPath.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else if (lowerPath.endsWith(".wma")) {
            mimeType = "audio/x-ms-wma";
        }
        return MimeTypes.s(mimeType == null ? cn.valvonex.common.Utils.guessMimeType(lowerPath) : mimeType);
    }
}
