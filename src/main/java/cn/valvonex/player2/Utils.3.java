package cn.valvonex.player2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Assertions;
import androidx.media3.datasource.DataSource;
import androidx.media3.ui.CaptionStyleCompat;
import cn.valvonex.common.StorageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.json.JSONObject;

public class Utils {
    // Queue of collection entries (ids and names, kept the same size) shown one dialog after another.
    private static List pendingItems;
    private static List itemList;
    private static final String TAG;
    public static final Handler HANDLER;

    /**
     * This adapts a DataSource to InputStream. length is only reported and never limits reads. End
     * of input from the DataSource is -1, which matches InputStream.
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
            // The byte is returned as 0..255, so 0xFF is not mistaken for end of stream. Any
            // result other than 1 is treated as the end.
            if (dataSource.read(singleByte, 0, 1) == 1) {
                return singleByte[0] & 0xff;
            }
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return dataSource.read(buffer, offset, length);
        }
    }

    public static interface IPlaybackActivityContext extends IPlaybackContext {
        Activity getActivity();

        AdapterView.OnItemLongClickListener getItemLongClickListener();

        BLProgressBar getProgressBar();

        DialogInterface.OnClickListener getNeutralListener();

        DialogInterface.OnCancelListener getCancelListener();

        ArrayAdapter getAdapter();

        View.OnLongClickListener getLongClickListener();

        View.OnClickListener getClickListener();

        String getSubtitle();

        String getDialogMessage();

        DialogInterface.OnClickListener getNegativeListener();

        DialogInterface.OnClickListener getPositiveListener();
    }

    public static CaptionStyleCompat createCaptionStyle(int colorFg) {
        // Background and window are 0 (transparent), and edge type 2 is EDGE_TYPE_DROP_SHADOW.
        // Integer.MIN_VALUE is ARGB 0x80000000, black at half alpha.
        return new CaptionStyleCompat(colorFg, 0, 0, 2, Integer.MIN_VALUE, null);
    }

    public static String getUriTypeLabel(String uriString, String defaultLabel) {
        String mimeTypeFromUri = getMimeTypeFromName(uriString);
        if (TextUtils.isEmpty(mimeTypeFromUri)) {
            return defaultLabel;
        }
        return mimeTypeFromUri;
    }

    public static String getUriSourceString(Uri media) {
        Uri uriSimplifyHttpUri = cn.valvonex.common.Utils.simplifyHttpUri(media);
        if (uriSimplifyHttpUri != null) {
            return cn.valvonex.common.Utils.hashString(uriSimplifyHttpUri.toString(), true);
        }
        return null;
    }

    public static void addFilesAsync(final Context context, final BLCollection blCollection, final String[] sourceUris) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                importUris(context, blCollection, sourceUris);
            }
        }).start();
    }

    public static File trySaveUriWithRetries(Context context, Uri mediaUri, String fileName, File targetDir, boolean overwrite, int maxRetries, int retryIntervalMs) {
        // The loop sleeps between attempts, so this method is meant for a worker thread.
        Assertions.i(Looper.myLooper() != Looper.getMainLooper());
        File fileCopyUriToFolder = null;
        if (mediaUri == null || targetDir == null) {
            return null;
        }
        long startTimeMillis = System.currentTimeMillis();
        // The time budget is retryIntervalMs * maxRetries, computed in int, so a very large
        // product wraps around. Example: 500 ms and 10 retries give a 5000 ms budget, about ten
        // attempts when each copy returns quickly.
        while (System.currentTimeMillis() - startTimeMillis < retryIntervalMs * maxRetries) {
            try {
                fileCopyUriToFolder = copyUriToFolder(context, mediaUri, fileName, targetDir, overwrite);
                // A null or missing result sleeps and tries again. An exception, including an
                // interrupt during the sleep, leaves the loop at once with whatever the last
                // successful call returned.
                if (fileCopyUriToFolder == null || !fileCopyUriToFolder.exists()) {
                    Thread.sleep(retryIntervalMs);
                    continue;
                }
            } catch (Exception e) {
            }
            break;
        }
        Log.d(TAG, String.format("trySaveUriContentToFolder() takes %d ms for %s", Long.valueOf(System.currentTimeMillis() - startTimeMillis), fileCopyUriToFolder != null ? fileCopyUriToFolder.toString() : fileName));
        return fileCopyUriToFolder;
    }

    public static boolean hasOverlayPermission(Context context) {
        // Before API 23 the overlay permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static CaptionStyleCompat parseCaptionStyle(String colorName) {
        try {
            return createCaptionStyle(Color.parseColor(colorName));
        } catch (Exception e) {
            e.printStackTrace();
            return getDefaultCaptionStyle();
        }
    }

    public static int getIntentItemCount(Intent watchingIntent) {
        // "uri_list" takes precedence over "video_list". If neither is present, the count is 0.
        Parcelable[] parcelableArrayExtra = watchingIntent.getParcelableArrayExtra("uri_list");
        if (parcelableArrayExtra == null) {
            parcelableArrayExtra = watchingIntent.getParcelableArrayExtra("video_list");
        }
        return parcelableArrayExtra != null ? parcelableArrayExtra.length : 0;
    }

    public static String getItemDisplayName(Context context, MediaItem mediaItem, boolean useUriName, boolean removeExt, String originalFallbackTitle) {
        String title;
        if (mediaItem != null) {
            if (mediaItem.T != null) {
                title = getTitleOrFallback(mediaItem, "");
                // Metadata titles lose only extensions recognised by stripExtensionIfKnown, while
                // URI names always lose theirs.
                if (removeExt) {
                    title = cn.valvonex.common.Utils.stripExtensionIfKnown(title);
                }
            } else {
                title = null;
            }
            if (TextUtils.isEmpty(title) && useUriName) {
                title = getDisplayName(context, getUri(mediaItem), null);
                if (removeExt) {
                    title = cn.valvonex.common.Utils.stripExtension(title);
                }
            }
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return originalFallbackTitle;
    }

    private static void importUris(Context context, BLCollection collection, String[] sourceUris) {
        if (sourceUris != null && sourceUris.length != 0) {
            File filesDir = cn.valvonex.common.Utils.getFilesDir(context);
            int failedCount = 0;
            int addedCount = 0;
            boolean archiveToastShown = false;
            boolean mediaToastShown = false;
            boolean fontToastShown = false;
            boolean mappedToastShown = false;
            boolean collectionToastShown = false;
            for (String uriString : sourceUris) {
                Uri uri = Uri.parse(uriString);
                String uriName = cn.valvonex.common.Utils.getUriName(context, uri);
                int fileTypeString = classifyMediaType(uriName);
                // The checks run in sequence on one variable, so a text file that fails to import
                // as a collection is counted as failed once and then still saved as a plain file
                // by the file_type_other branch.
                if (fileTypeString == R.string.file_type_collection) {
                    String collectionName = collection.importFromText(readStringFromUri(context, uri));
                    if (collectionName == null) {
                        // Not a collection after all: fall through to a plain file copy below.
                        fileTypeString = R.string.file_type_other;
                        failedCount++;
                    } else {
                        if (!collectionToastShown) {
                            cn.valvonex.common.Utils.showToastRes(context, R.string.collection_imported, true);
                            collectionToastShown = true;
                        }
                        addedCount++;
                    }
                }
                if (fileTypeString == R.string.file_type_archive) {
                    // Only the first archive in a call is allowed to report its own progress.
                    if (unpackUri(context, uri, getUnzippedDir(context), !archiveToastShown, null, true)) {
                        if (!archiveToastShown) {
                            cn.valvonex.common.Utils.showToastRes(context, R.string.archive_imported, true);
                            archiveToastShown = true;
                        }
                        addedCount++;
                    } else {
                        failedCount++;
                    }
                }
                if (fileTypeString == R.string.file_type_font || fileTypeString == R.string.file_type_mapped) {
                    File uriToFile = saveUriToFile(context, uri, fileTypeString == R.string.file_type_font ? cn.valvonex.common.Utils.getFontsDir(context) : cn.valvonex.common.Utils.getMappedDir(context), false);
                    if (uriToFile != null && uriToFile.exists()) {
                        addedCount++;
                        if (fileTypeString == R.string.file_type_font) {
                            if (!fontToastShown) {
                                cn.valvonex.common.Utils.showToastRes(context, R.string.font_imported, true);
                                fontToastShown = true;
                            }
                        } else if (!mappedToastShown) {
                            cn.valvonex.common.Utils.showToastRes(context, R.string.mapped_file_imported, true);
                            mappedToastShown = true;
                        }
                    } else {
                        failedCount++;
                    }
                }
                if (fileTypeString == R.string.file_type_other) {
                    if (loadFile(context, uri, uriName, filesDir, true, null)) {
                        addedCount++;
                        cn.valvonex.common.Utils.showToastMessage(context, context.getString(R.string.file_saved_to, uriName, context.getString(R.string.files_folder)), true);
                    } else {
                        failedCount++;
                    }
                }
                // Media files are neither added nor failed. They only produce a single notice per
                // call.
                if (fileTypeString == R.string.file_type_media && !mediaToastShown) {
                    cn.valvonex.common.Utils.showToastRes(context, R.string.media_file_not_imported, true);
                    mediaToastShown = true;
                }
            }
            // A summary appears only when something failed: "failed" when nothing was added,
            // otherwise the added and failed counts.
            if (failedCount != 0) {
                if (addedCount == 0) {
                    cn.valvonex.common.Utils.showToastRes(context, R.string.failed, true);
                } else {
                    cn.valvonex.common.Utils.showToastMessage(context, context.getString(R.string.partially_imported, Integer.valueOf(addedCount), Integer.valueOf(failedCount)), true);
                }
            }
        }
    }

    /**
     * Returns true only when every entry was read through to the end. Any exception while opening
     * or reading makes the result false, and files already written stay in outputDir.
     */
    public static boolean extract7zFile(File archiveFile, File outputDir, String password) {
        boolean extracted = false;
        // The password bytes use the platform default charset, which is UTF-8 on Android.
        byte[] bytes = password != null ? password.getBytes() : null;
        try {
            SevenZFile sevenZFile = new SevenZFile(archiveFile, bytes);
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    SevenZArchiveEntry entry = sevenZFile.getNextEntry();
                    if (entry == null) {
                        sevenZFile.close();
                        break;
                    }
                    if (!entry.isDirectory()) {
                        // Separators in the entry name are replaced, so every file lands directly
                        // in outputDir. Example: "a/b.txt" becomes "a" + pathReplaceChar +
                        // "b.txt". Entries that flatten to the same name overwrite the earlier
                        // file.
                        File file = new File(outputDir, entry.getName().replace('/', cn.valvonex.common.Utils.pathReplaceChar).replace('\\', cn.valvonex.common.Utils.pathReplaceChar));
                        OutputStream outputStream = new FileOutputStream(file);
                        while (true) {
                            int read = sevenZFile.read(buffer);
                            if (read > 0) {
                                outputStream.write(buffer, 0, read);
                            } else {
                                outputStream.flush();
                                outputStream.close();
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                try {
                    sevenZFile.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            extracted = true;
            sevenZFile.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return extracted;
        }
    }

    /**
     * Returning true only means the copy was requested. The real outcome arrives later on
     * mainHandler, either as what -1 or as the message forwarded from saveScaledBitmap.
     */
    public static boolean captureSurfaceFrame(SurfaceView surfaceView, File outputFile, int maxWidth, Handler mainHandler, String s) {
        if (surfaceView == null || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return false;
        }
        // The bitmap matches the surface size, so 1920x1080 in ARGB_8888 takes 1920*1080*4 =
        // 8,294,400 bytes until it is recycled.
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(surfaceView, bitmapCreateBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int i) {
                if (i != 0) {
                    mainHandler.obtainMessage(-1).sendToTarget();
                    bitmapCreateBitmap.recycle();
                    return;
                }
                saveScaledBitmap(outputFile, bitmapCreateBitmap, maxWidth, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The bitmap is recycled only after saveScaledBitmap reports back, so it
                        // must stay untouched until then.
                        bitmapCreateBitmap.recycle();
                        mainHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
                        return true;
                    }
                }), s);
            }
        }, mainHandler);
        return true;
    }

    /**
     * The first match wins, so the order matters. A name that is both a font and an archive is
     * classified as a font, and text files become collections before the mapped-path test runs.
     */
    public static int classifyMediaType(String fileName) {
        if (cn.valvonex.common.Utils.isFontFile(fileName)) {
            return R.string.file_type_font;
        }
        if (cn.valvonex.common.Utils.isMediaFile(fileName, null)) {
            return R.string.file_type_media;
        }
        if (cn.valvonex.common.Utils.isTextFile(fileName)) {
            return R.string.file_type_collection;
        }
        if (cn.valvonex.common.Utils.hasMappedPath(fileName)) {
            return R.string.file_type_mapped;
        }
        return cn.valvonex.common.Utils.isArchiveFile(fileName) ? R.string.file_type_archive : R.string.file_type_other;
    }

    /**
     * The URI falls back in order: the player's item, then the intent's list at the same index,
     * then the intent data, which only stands for index 0.
     */
    public static Uri getUriAt(Player player, Intent watchingIntent, int index) {
        if (index < 0) {
            return null;
        }
        MediaItem mediaItemAt = getMediaItemAt(player, index);
        Uri uri = getUri(mediaItemAt);
        if (uri != null) {
            return uri;
        }
        if (watchingIntent != null && hasMultipleSources(watchingIntent)) {
            Uri[] uriArrayIntentUris = getIntentUris(watchingIntent);
            if (uriArrayIntentUris != null && index < uriArrayIntentUris.length) {
                return uriArrayIntentUris[index];
            }
        }
        if (index == 0 && watchingIntent != null) {
            return watchingIntent.getData();
        }
        return null;
    }

    /**
     * The title falls back in order: the player item, then the intent's names, then the collection
     * entry as "collection/title", then the URI's display name, and finally "Unknown".
     */
    public static String getPlaybackItemTitle(IPlaybackActivityContext playbackActivityContext, int position, boolean withIndex, boolean removeExt) {
        String itemDisplayName;
        Intent intent = playbackActivityContext.getIntent();
        // The player is only touched from the main thread.
        Player player = Looper.getMainLooper().equals(Looper.myLooper()) ? playbackActivityContext.getPlayer() : null;
        MediaItem mediaItemAt = getMediaItemAt(player, position);
        if (mediaItemAt != null) {
            itemDisplayName = getItemDisplayName(playbackActivityContext.getContext(), mediaItemAt, false, removeExt, null);
        } else {
            itemDisplayName = null;
        }
        if (TextUtils.isEmpty(itemDisplayName)) {
            itemDisplayName = getIntentTitle(intent, position);
            if (TextUtils.isEmpty(itemDisplayName) && position >= 0) {
                Uri uriAt = getUriAt(player, intent, position);
                Pair<String, Integer> pairParseCollectionUri = BLCollection.parseCollectionUri(uriAt);
                if (pairParseCollectionUri != null) {
                    BLCollection collection = playbackActivityContext.getCollection();
                    String strResolveName = collection.resolveName((String) pairParseCollectionUri.first);
                    itemDisplayName = strResolveName + "/" + collection.getTitleAtIn(strResolveName, ((Integer) pairParseCollectionUri.second).intValue());
                } else {
                    itemDisplayName = getDisplayName(playbackActivityContext.getContext(), uriAt, "");
                    if (removeExt) {
                        itemDisplayName = cn.valvonex.common.Utils.stripExtension(itemDisplayName);
                    }
                }
            }
            if (TextUtils.isEmpty(itemDisplayName)) {
                itemDisplayName = "Unknown";
            }
        }
        return withIndex ? formatWithItemIndex(itemDisplayName, player, playbackActivityContext.getIndices()) : itemDisplayName;
    }

    public static void showEditDialog(final IPlaybackActivityContext playbackActivityContext, final String collectionName, final int index, boolean replace) {
        final Player player = playbackActivityContext.getPlayer();
        if (player == null) {
            return;
        }
        String titleAtIn = playbackActivityContext.getCollection().getTitleAtIn(collectionName, index);
        if (titleAtIn != null && replace) {
            String str = playbackActivityContext.getString(R.string.confirm_replace, titleAtIn);
            showSimpleDialog(playbackActivityContext.getActivity(), null, str, (dialog, which) -> {
                // -1 is DialogInterface.BUTTON_POSITIVE. The whole current playlist replaces the
                // item, and the "edited" marker is cleared only when the replacement succeeded.
                if (which == -1) {
                    List list = getPlayerItems(player, null, true);
                    JSONObject object = buildJson(playbackActivityContext.getTitle(), list, null, null);
                    boolean replaced = playbackActivityContext.getCollection().replaceItem(collectionName, index, object);
                    if (replaced && playbackActivityContext.getIntent() != null) {
                        playbackActivityContext.getIntent().removeExtra("edited");
                    }
                    cn.valvonex.common.Utils.showShortToastRes(playbackActivityContext.getActivity(), replaced ? R.string.done : R.string.failed);
                }
            });
            return;
        }
        // With no item at the index, the user picks a target first. This method then runs again
        // with that choice and replace still true.
        if (replace) {
            playbackActivityContext.getCollection().chooseForPlay(playbackActivityContext.getActivity(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.obj instanceof Pair) {
                        Pair pair = (Pair) msg.obj;
                        if ((pair.first instanceof String) && (pair.second instanceof Integer)) {
                            showEditDialog(playbackActivityContext, (String) pair.first, ((Integer) pair.second).intValue(), true);
                            return true;
                        }
                    }
                    cn.valvonex.common.Utils.showShortToastRes(playbackActivityContext.getActivity(), R.string.failed);
                    return true;
                }
            }));
            return;
        }
        BLCollection collection = playbackActivityContext.getCollection();
        // Choosing a collection stores its index in getCounts()[0] and resets
        // getChannelIndices()[0] to -1 before the save dialog opens.
        showSelectionDialog(playbackActivityContext.getActivity(), collection, null, new int[]{-1}, new int[]{-1}, true, false, null, (dialog, indexFinal) -> {
            playbackActivityContext.getCounts()[0] = indexFinal;
            playbackActivityContext.getChannelIndices()[0] = -1;
            String collectionName2 = collection.getNames()[indexFinal];
            showSaveDialog(playbackActivityContext, playbackActivityContext.getTitle(), collectionName2, false, null);
        });
    }

    public static boolean extractArchive(Context context, File archiveFile, File outputDir, String password) {
        boolean z = true;
        // The in-progress flag is cleared only after all items have been visited. If opening or
        // listing the archive throws, this returns false with the flag still set.
        setUnpackInProgress(context, true);
        try {
            for (ISimpleInArchiveItem iSimpleInArchiveItem : SevenZip.openInArchive(null, new RandomAccessFileInStream(new RandomAccessFile(archiveFile, "r")), password).getSimpleInterface().getArchiveItems()) {
                // Folders and hidden names are skipped. An error inside one item is printed and
                // does not change the result.
                if (!iSimpleInArchiveItem.isFolder() && !cn.valvonex.common.Utils.isHiddenFileName(iSimpleInArchiveItem.getPath())) {
                    File file = new File(outputDir, iSimpleInArchiveItem.getPath().replace('/', cn.valvonex.common.Utils.pathReplaceChar).replace('\\', cn.valvonex.common.Utils.pathReplaceChar));
                    RandomAccessFileOutStream randomAccessFileOutStream = new RandomAccessFileOutStream(new RandomAccessFile(file, "rw"));
                    try {
                        try {
                            iSimpleInArchiveItem.extractSlow(randomAccessFileOutStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        randomAccessFileOutStream.close();
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            z = false;
            return z;
        }
        try {
            setUnpackInProgress(context, false);
            if (!isUnpackOnceSucceeded(context)) {
                markUnpackOnceSucceeded(context);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return z;
    }

    /**
     * ids and names must have the same size, or nothing is shown. The lists are kept by reference
     * and emptied from the front as dialogs are shown, so callers see them shrink.
     */
    public static void showQueuedCollectionDialogs(Activity activity, BLCollection collection, int[] initialChannelIndex, int[] uriIndex, boolean showChannelListOnly, boolean createNew, Handler settingsHandler, List ids, List names) {
        if (ids != null && names != null && ids.size() == names.size()) {
            Utils.pendingItems = ids;
            Utils.itemList = names;
            processNextQueuedItem(activity, collection, initialChannelIndex, uriIndex, showChannelListOnly, createNew, settingsHandler);
        }
    }

    public static String getCueSheetName(Context context, Uri cueSheetUri) {
        return cn.valvonex.common.Utils.buildPathLabel(context, cueSheetUri, cn.valvonex.common.Utils.separator, ".cue", "UNKNOWN");
    }

    public static String[] getUriStrings(Intent intent, int index) {
        Uri[] uriArrayIntentUris = getIntentUris(intent);
        if (uriArrayIntentUris == null || uriArrayIntentUris.length <= 0) {
            // Without a URI list, only index 0 or below maps to the intent data.
            if (index > 0 || intent.getDataString() == null) {
                return null;
            }
            return new String[]{intent.getDataString()};
        }
        // A negative index selects every URI. An index past the end gives null.
        if (index < 0) {
            return cn.valvonex.common.Utils.uriArrayToStrings(uriArrayIntentUris);
        }
        if (index < uriArrayIntentUris.length) {
            return new String[]{uriArrayIntentUris[index].toString()};
        }
        return null;
    }

    public static String getIntentTitle(Intent watchingIntent, int index) {
        if (watchingIntent == null) {
            return null;
        }
        if (index < 0) {
            return watchingIntent.getStringExtra("title");
        }
        String[] stringArrayExtra = watchingIntent.getStringArrayExtra("video_list.name");
        int i = getIntentItemCount(watchingIntent);
        // Names are used only when their count equals the URI list count. With no list at all,
        // "title" describes index 0.
        if (stringArrayExtra == null || stringArrayExtra.length != i || index >= stringArrayExtra.length) {
            if (index == 0 && i == 0) {
                return watchingIntent.getStringExtra("title");
            }
            return null;
        }
        return stringArrayExtra[index];
    }

    public static void saveEditedIntent(final IPlaybackActivityContext playbackActivityContext) {
        Intent intent;
        if (playbackActivityContext.getIntent() != null) {
            // The intent is copied so the running activity's own intent is left unchanged. It is
            // relaunched with request code 3 at the current index.
            intent = new Intent(playbackActivityContext.getIntent());
        } else {
            intent = new Intent();
        }
        if (putPlaylistExtras(intent, playbackActivityContext.getPlayer(), playbackActivityContext.getPath2(), playbackActivityContext.getChannelIndex())) {
            playbackActivityContext.launch(intent, 3, "" + findCurrentIndex(intent), 0L);
            cn.valvonex.common.Utils.showShortToastRes(playbackActivityContext.getContext(), R.string.done);
            return;
        }
        cn.valvonex.common.Utils.showShortToastRes(playbackActivityContext.getContext(), R.string.failed);
    }

    public static boolean extractNestedArchives(Context context, File archiveFile, File outputDir) {
        boolean zUnpackArchive = true;
        // Keep unpacking while the output folder still contains an archive.
        while (archiveFile != null) {
            // Every archive is deleted after unpacking, including the one passed in. The loop then
            // picks any archive-named file left in outputDir, so archives nested inside archives
            // are unpacked level by level. The result is false if any level failed.
            if (!unpackArchive(context, archiveFile, outputDir, null, false)) {
                zUnpackArchive = false;
            }
            archiveFile.delete();
            File[] fileArrListFiles = outputDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return cn.valvonex.common.Utils.isArchiveFile(name);
                }
            });
            if (fileArrListFiles == null || fileArrListFiles.length <= 0) {
                archiveFile = null;
            } else {
                archiveFile = fileArrListFiles[0];
            }
        }
        return zUnpackArchive;
    }

    private static void processNextQueuedItem(Activity activity, BLCollection collection, int[] initialChannelIndex, int[] uriIndex, boolean showChannelListOnly, boolean createNew, Handler settingsHandler) {
        // Once the queue is empty, the resume dialog follows the last collection dialog.
        if (pendingItems == null || pendingItems.isEmpty()) {
            showResumeDialog(activity, collection, initialChannelIndex, uriIndex, showChannelListOnly, createNew, settingsHandler);
        } else {
            // ids must hold Long values, because the cast fails for anything else. ids and names
            // are removed together to stay aligned.
            long jLongValue = ((Long) pendingItems.remove(0)).longValue();
            showCollectionDialog(activity, collection, (String) itemList.remove(0), jLongValue, initialChannelIndex, uriIndex, showChannelListOnly, createNew, settingsHandler);
        }
    }

    public static Uri[] getCueSheetUris(Intent intent) {
        return cn.valvonex.common.Utils.getUriArrayExtra(intent, "cue_sheet_list");
    }

    public static String[] getSelectedUriStrings(Intent intent, List indices) {
        if (intent == null) {
            return null;
        }
        Uri[] uris = getIntentUris(intent);
        if (indices == null) {
            if (uris != null) {
                return cn.valvonex.common.Utils.uriArrayToStrings(uris);
            }
            return new String[]{intent.getDataString()};
        }
        List<String> uriStrings = new ArrayList<>(indices.size());
        // Out-of-range indices are skipped. Without a URI list, every index of 0 or below adds the
        // data string, which may be null.
        for (Integer index : (List<Integer>) indices) {
            int intValue = index;
            if (uris != null && uris.length > 0) {
                if (intValue >= 0 && intValue < uris.length) {
                    uriStrings.add(uris[intValue].toString());
                }
                continue;
            }
            if (intValue <= 0) {
                uriStrings.add(intent.getDataString());
            }
        }
        return uriStrings.toArray(new String[0]);
    }

    public static String[] getIntentTitles(Intent intent) {
        String[] stringArrayExtra = intent.getStringArrayExtra("video_list.name");
        if (stringArrayExtra == null || stringArrayExtra.length == 0) {
            String stringExtra = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(stringExtra)) {
                stringArrayExtra = new String[]{stringExtra};
            }
        }
        return stringArrayExtra;
    }

    public static File saveUriToFile(Context context, Uri uri, File targetDir, boolean overwrite) {
        return copyUriToFolder(context, uri, getDisplayName(context, uri, "Unknown").toLowerCase(), targetDir, overwrite);
    }

    public static boolean checkUnpackInProgress(Context context) {
        return hasUnpackInProgress(context);
    }

    public static List listStorageFileItems(StorageFile file) {
        return listStorageFileUris(null, file, false);
    }

    public static MediaItem getCurrentMediaItem(Player player) {
        // 16 is Player.COMMAND_GET_CURRENT_MEDIA_ITEM. Without it the item is reported as null.
        if (player != null && player.isCommandAvailable(16)) {
            return player.getCurrentMediaItem();
        }
        return null;
    }

    public static Uri[] getIntentUris(Intent intent) {
        Uri[] uris = cn.valvonex.common.Utils.getUriArrayExtra(intent, "uri_list");
        if (uris == null) {
            return cn.valvonex.common.Utils.getUriArrayExtra(intent, "video_list");
        }
        return uris;
    }

    public static String[] getSelectedTitles(Intent intent, List indices) {
        if (intent == null) {
            return null;
        }
        String[] titles = getIntentTitles(intent);
        if (indices == null) {
            return titles;
        }
        String stringExtra = intent.getStringExtra("title");
        List<String> selected = new ArrayList<>(indices.size());
        // Out-of-range indices are skipped. Without a title list, only index 0 maps to the "title"
        // extra.
        for (Integer index : (List<Integer>) indices) {
            int intValue = index;
            if (titles != null) {
                if (intValue >= 0 && intValue < titles.length) {
                    selected.add(titles[intValue]);
                }
                continue;
            }
            if (intValue == 0 && !TextUtils.isEmpty(stringExtra)) {
                selected.add(stringExtra);
            }
        }
        return selected.toArray(new String[0]);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that a folder "/data/files" does not accept "/data/files2/x", which a bare prefix test
     * would.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public static File copyUriToFolder(Context context, Uri uri, String fileName, File targetDir, boolean overwrite) {
        if (context != null && uri != null && targetDir != null) {
            // The source is opened before the directory is touched, so a URI that cannot be read
            // leaves targetDir as it was.
            DataSourceInputStream stream = openStream(context, uri);
            if (stream == null) {
                return null;
            }
            if (overwrite) {
                cn.valvonex.common.Utils.recreateDirectory(targetDir);
            } else {
                cn.valvonex.common.Utils.ensureDirectory(targetDir);
            }
            if (targetDir.exists() && targetDir.isDirectory()) {
                // A generated name is lowercased, but a name the caller passes is used as given.
                String name = TextUtils.isEmpty(fileName) ? getDisplayName(context, uri, "Unknown").toLowerCase() : fileName;
                File outputFile;
                try {
                    outputFile = new File(targetDir, name);
                    // A name such as "../x" would resolve outside targetDir, so it is refused with
                    // null and nothing is written. The return still passes through the finally
                    // block, so the source stream is closed.
                    if (!isInsideFolder(targetDir, outputFile)) {
                        return null;
                    }
                    cn.valvonex.common.Utils.copyStream(stream, new FileOutputStream(outputFile));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                return outputFile;
            }
        }
        return null;
    }
}
