package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import cn.valvonex.common.StorageFile;
import cn.valvonex.player2.tv.ChannelUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    private static List pendingItems;
    public static final Handler mainHandler;

    public interface IPlaybackActivityContext extends IPlaybackContext {
        AdapterView.OnItemLongClickListener getItemLongClickListener();

        DialogInterface.OnClickListener getPositiveListener();

        DialogInterface.OnClickListener getNegativeListener();

        DialogInterface.OnClickListener getNeutralListener();

        DialogInterface.OnCancelListener getCancelListener();

        String getSubtitle();

        View.OnClickListener getClickListener();

        Activity getActivity();

        View.OnLongClickListener getLongClickListener();

        ArrayAdapter getAdapter();

        String getDialogMessage();

        BLProgressBar getProgressBar();
    }

    /**
     * Playback state and actions needed by the helpers here. IPlaybackActivityContext adds dialog,
     * view and adapter callbacks.
     */
    public interface IPlaybackContext {
        long[] getPositions();

        void release3();

        long getPosition();

        int[] getIndices();

        String getPath2();

        Player getPlayer();

        boolean hasRange();

        Utils_Chapter.ChapterInfo getChapterInfo();

        void refresh();

        Context getContext();

        String[] getNames();

        int[] getChannelIndices();

        boolean isEditable();

        boolean isAudioOnly();

        String getTitle();

        long getDuration2();

        boolean isLocal();

        boolean hasSubtitle();

        boolean hasSubtitle2();

        Intent getIntent();

        String getString(int resId, Object... formatArgs);

        void seekTo(Player player, long seek);

        void setShuffle(boolean s);

        void notifyChanged();

        int[] getCounts();

        BLCollection getCollection();

        int getChannelIndex();

        void launch(Intent i, int keyType, String title, long duration);

        Map getExtras();
    }

    public static JSONObject buildPlaybackJson(IPlaybackContext context,
            String title, MediaItem mediaItem2, String uriVariant, long[] ranges) {
        if (mediaItem2 == null) {
            return null;
        }

        long[] finalRanges = ranges;
        // When the context has a range, the caller's ranges are replaced by the current position
        // and duration.
        if (context.hasRange()) {
            long position = context.getPosition();
            long duration = context.getDuration2();
            finalRanges = new long[] { position, duration };
        }

        return buildSourceJson(title,
                androidx.media3.exoplayer.mediacodec.K.a(mediaItem2),
                new String[] { uriVariant },
                finalRanges);
    }

    public static AlertDialog.Builder newDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    public static void showItemSelectionDialog(Activity activity, BLCollection collection, String subtitle,
            boolean editable, Handler handler) {
        // A null subtitle shows no dialog.
        if (subtitle == null) {
            return;
        }
        String title = activity.getString(R.string.q2);
        String[] titles = collection.getTitles(subtitle, "");
        boolean[] checked = new boolean[titles.length];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String okText = activity.getString(android.R.string.ok);
        // The listener writes into the same checked array that positiveListener reads, which is
        // how the choices reach the OK action.
        DialogInterface.OnMultiChoiceClickListener listener =
                (dialog, which, isChecked) -> checked[which] = isChecked;
        ItemSelectionListener positiveListener =
                new ItemSelectionListener(checked, titles, collection, subtitle, activity, editable, handler);
        cn.valvonex.common.Utils.showMultiChoiceDialog(builder, title, titles, checked, okText, null, null, true,
                listener, positiveListener, null);
    }

    private static void copyFileBlocking(final Context context, final Uri uri,
            final String contentType, final Uri storageUri, final DataSource.Factory factory,
            final boolean pushed, final Handler handler) {
        StorageFile file = null;
        try {
            // An exception while creating the target is handled the same as a null result.
            file = StorageFile.fromDocumentChild(context, storageUri, contentType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (file == null) {
            // A failure goes to the handler as what -1 when one is given. Otherwise a toast is
            // shown, but only when pushed is false.
            if (handler != null) {
                handler.obtainMessage(-1).sendToTarget();
            } else if (!pushed) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.C1, true);
            }
        } else {
            copyStream(context, uri, file, factory, null, pushed, handler);
        }
    }

    public static String[] getHeaders(JSONObject json, int index) {
        JSONArray array = getHeadersArray(json);
        if (array != null) {
            String[][] headers = cn.valvonex.common.Utils.toStringMatrix(array);
            // An index past the parsed headers gives null.
            if (headers != null && index < headers.length) {
                return headers[index];
            }
        }
        return null;
    }

    public static JSONObject buildMediaItemJson(String title, MediaItem mediaItem, String uriVariant, long[] ranges) {
        if (mediaItem == null) {
            return null;
        }
        return buildSourceJson(title, androidx.media3.exoplayer.mediacodec.K.a(mediaItem),
                new String[] { uriVariant }, ranges);
    }

    /**
     * Parses a position value; the part after the last ';' is the item index.
     */
    public static Pair parsePosition(String value) {
        // An empty or null value gives index -1 and position -1. Only text after the last ';' is
        // read as the index, so "0;3" gives index 3. The Pair holds the index first and the
        // position second.
        boolean empty = TextUtils.isEmpty(value);
        int index = -1;
        long position;
        if (!empty) {
            position = cn.valvonex.common.Utils.parseLong(value);
            if (value.contains(";")) {
                index = cn.valvonex.common.Utils.parseInt(value.substring(value.lastIndexOf(";") + 1));
            }
        } else {
            position = -1L;
        }
        return new Pair<>(index, position);
    }

    public static void showResumeDialog(final Activity activity, final BLCollection collection,
            final int[] parentIndex, final int[] childrenIndex,
            final boolean isEditable, final boolean deletable, final Handler refresh) {
        Pair<String[], long[]> namePair = collection.getNamesAndIds();
        final String[] names = collection.getNames();
        cn.valvonex.common.Utils.buildSingleChoiceDialog(Utils.newDialogBuilder(activity),
                activity.getString(R.string.S0),
                names, parentIndex[0],
                activity.getString(android.R.string.ok),
                activity.getString(R.string.W0),
                activity.getString(R.string.Y2),
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the entry that is already selected opens its track picker and
                        // closes this dialog. Any other tap only records the new selection in the
                        // shared one-element array.
                        if (which == parentIndex[0]) {
                            showSingleTrackPicker(activity, collection,
                                    names[parentIndex[0]], isEditable, deletable, parentIndex, childrenIndex, refresh);
                            dialog.cancel();
                        } else {
                            parentIndex[0] = which;
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int index = parentIndex[0];
                        if (index == -1) {
                            return;
                        }
                        // -1, -3 and -2 are the DialogInterface BUTTON_POSITIVE, BUTTON_NEUTRAL
                        // and BUTTON_NEGATIVE values. Every button does nothing while no entry is
                        // selected, meaning the index is -1.
                        if (which == -1) {
                            showSingleTrackPicker(activity, collection,
                                    names[parentIndex[0]], isEditable, deletable, parentIndex, childrenIndex, refresh);
                        } else if (which == -3) {
                            showNewNameDialog(activity, collection, parentIndex, childrenIndex, isEditable, deletable, refresh,
                                new Handler(Looper.myLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        showResumeDialog(activity, collection,
                                            parentIndex, childrenIndex,
                                            isEditable, deletable, refresh);
                                        return true;
                                    }
                                }));
                        } else if (which == -2) {
                            if (index < 0 || index >= names.length) {
                                cn.valvonex.common.Utils.showToastRes(activity, R.string.b, true);
                                return;
                            }
                            // Ids come from getNamesAndIds but the index was chosen from getNames,
                            // so both must list entries in the same order.
                            List ids = cn.valvonex.common.Utils.selectLongsByIndex((long[])namePair.second, new int[] { index });
                            List selectedNames = cn.valvonex.common.Utils.selectByIndices((String[])namePair.first, new int[] { parentIndex[0] });
                            startQueuedProcessing(activity, collection, parentIndex, childrenIndex, isEditable, deletable, refresh, ids, selectedNames);
                        }
                    }
                },
                null
                );
    }

    public static boolean loadInBackground(final Context context, final Uri uri,
            final String contentType, final File outputDir, final DataSource.Factory factory,
            final boolean pushed, final Handler handler) {
        // On the main thread the load runs on a new worker thread and this returns false at once,
        // so false here does not mean the load failed; the outcome is reported through the handler
        // or a toast. On any other thread the load runs inline and its real result is returned.
        boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (mainThread) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    loadFileSync(context, uri, contentType, outputDir, factory, pushed, handler);
                }
            })).start();
            return false;
        } else {
            return loadFileSync(context, uri, contentType, outputDir, factory, pushed, handler);
        }
    }

    private static JSONArray getHeadersArray(JSONObject json) {
        if (json != null) {
            return json.optJSONArray("headers_list");
        }
        return null;
    }

    public static long[] getRange(JSONObject json, int index) {
        long[] range = {-1L, 0L};
        if (json != null && index >= 0) {
            JSONArray array = getRangesArray(json);
            if (array != null) {
                int length = array.length();
                // Ranges are stored flat, two entries per item: item 2 reads entries 4 and 5 and
                // needs at least 6 entries. A pair is used only if begin is at least 0 and
                // duration is above 0; otherwise the default {-1, 0} is returned.
                int start = index * 2;
                if (length >= start + 2) {
                    long begin = array.optLong(start, -1L);
                    long duration = array.optLong(start + 1, 0L);
                    if (begin >= 0L && duration > 0L) {
                        range[0] = begin;
                        range[1] = duration;
                    }
                }
            }
        }
        return range;
    }

    public static boolean exitPipMode(final Activity activity) {
        // isInPictureInPictureMode exists only from API 24 (N). Earlier devices and activities not
        // in picture-in-picture return false and schedule nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInPictureInPictureMode()) {
            return false;
        }
        // Both steps are delayed 100 ms. First the player is stopped, then the activity finishes.
        // After a further 100 ms the same activity class is started again with ACTION_MAIN. new
        // Handler() binds to the calling thread's looper, so this must run on a looper thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Player2ActivityDelegate d = Player2ActivityDelegate.getInstance();
                d.stop();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName(activity.getPackageName(), activity.getClass().getName());
                        cn.valvonex.common.Utils.startIntent(activity, intent, null);
                    }
                }, 100);
                activity.finish();
            }
        }, 100);
        return true;
    }

    public static void showRenameDialog(Activity activity, BLCollection collection, String folderName,
            long collectionId, int[] idx0, int[] idx1, boolean bool, boolean bool2, Handler handler) {
        showRenameDialog(activity, collection, folderName, collectionId, idx0, idx1, bool, bool2, handler, null);
    }

    public static boolean loadFile(final Context context, final Uri uri, final String contentType,
            final File outputDir, boolean pushed, final Handler handler) {
        return loadInBackground(context, uri, contentType, outputDir, null, pushed, handler);
    }

    public static List getHeaderList(JSONObject json, int count,
                                     boolean[] mediaIndices) {
        JSONArray arts = getHeadersArray(json);
        // A headers array whose length differs from count cannot be matched to items, so the
        // result is null. With no array at all, a null placeholder is added for each selected item
        // so positions still line up.
        if (arts != null && arts.length() != count) {
            return null;
        }
        List out = new ArrayList(count);
        if (arts != null) {
            String[][] headers = cn.valvonex.common.Utils.toStringMatrix(arts);
            for (int i = 0; i < headers.length; ++i) {
                // A null mediaIndices selects every item. Items past the end of mediaIndices are
                // left out.
                if (mediaIndices == null || i < mediaIndices.length && mediaIndices[i]) {
                    out.add(headers[i]);
                }
            }
        } else {
            for (int i = 0; i < count; ++i) {
                if (mediaIndices == null || i < mediaIndices.length && mediaIndices[i]) {
                    out.add(null);
                }
            }
        }
        return out;
    }

    public static List getRangeList(JSONObject json, int count, boolean[] mediaIndices) {
        // The max guards against a negative count, since ArrayList rejects a negative capacity.
        // Each selected item adds two Longs, begin then duration.
        List out = new ArrayList(Math.max(0, count) * 2);
        for (int i = 0; i < count; i++) {
            if (mediaIndices == null || i < mediaIndices.length && mediaIndices[i]) {
                long[] range = getRange(json, i);
                out.add(Long.valueOf(range[0]));
                out.add(Long.valueOf(range[1]));
            }
        }
        return out;
    }

    public static void openExternalPlayer(final Context context, BLCollection collection,
            String subtitle, final int position, final int groupPosition) {
        if (position == -1) {
            return;
        }
        final long collectionId = collection.getIdByName(subtitle);
        // An id of 0 is treated as no collection with that name, and nothing is opened.
        if (collectionId == 0) {
            return;
        }
        final Uri collectionUri = BLCollection.buildUri(collectionId, position);
        // Launcher mode 1 opens the URI directly at groupPosition. Other modes send an ACTION_VIEW
        // intent instead.
        if (cn.valvonex.common.Utils.launcher.getMode() == 1) {
            openUriAtPosition(context, collectionUri, groupPosition);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, collectionUri);
            if (groupPosition >= 0) {
                // Uses the same "position;index" form that parsePosition reads back, with position
                // 0 and groupPosition as the index.
                intent.putExtra("position", "0;" + groupPosition);
            }
            cn.valvonex.common.Utils.launcher.start(context, intent);
        }
    }

    public static void showRenameDialog(final Activity activity,
                                         final BLCollection mCollection,
                                         final String folderName,
                                         final long collectionId,
                                         final int[] idx0,
                                         final int[] idx1,
                                         final boolean bool,
                                         final boolean bool2,
                                         final Handler handler,
                                         final Handler mh) {
        cn.valvonex.common.Utils.showSimpleInputDialog(activity,
                activity.getString(folderName == null ? R.string.W0 : R.string.X2),
                folderName != null ? activity.getString(R.string.L1) : null, folderName, true,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1) {
                            if (msg.obj instanceof String) {
                                String updatedLabel = (String) msg.obj;
                                boolean ok;
                                // A collectionId of 0 means create rather than rename;
                                // showNewNameDialog passes 0. On create, mh receives 1 on success
                                // or 2 on failure, and the queue is not continued.
                                if (collectionId == 0) {
                                    ok = mCollection.createCollection(updatedLabel);
                                    Toast.makeText(activity, ok ? R.string.e : R.string.b, Toast.LENGTH_LONG).show();
                                    if (mh != null) {
                                        mh.obtainMessage(ok ? 1 : 2).sendToTarget();
                                    }
                                } else {
                                    ok = mCollection.renameCollectionById(collectionId, updatedLabel);
                                    if (ok) {
                                        // A rename to an empty label removes the channel; any
                                        // other label updates it.
                                        if (TextUtils.isEmpty(updatedLabel)) {
                                            ChannelUtils.removeChannel(activity, collectionId);
                                        } else {
                                            ChannelUtils.updateChannel(activity, updatedLabel, collectionId, R.drawable.f);
                                        }
                                    }

                                    Toast.makeText(activity, ok ? R.string.e : R.string.b, Toast.LENGTH_LONG).show();

                                    // The next queued item is processed 100 ms later on
                                    // mainHandler, not inside this callback.
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            processNextQueuedItem(activity, mCollection,
                                                    idx0, idx1, bool, bool2, handler);
                                        }
                                    }, 100);
                                }
                            }
                        } else if (msg.what == 2 && mh != null) {
                            mh.obtainMessage(2).sendToTarget();
                        }
                        return true;
                    }
                }));
    }

    private static boolean loadFileSync(Context context, Uri uri, String contentType,
            File outputDir, DataSource.Factory factory, boolean pushed, Handler handler) {
        StorageFile file = StorageFile.fromFileChild(outputDir, contentType);
        // Failure here sends no handler message; it only toasts when pushed is false and returns
        // false.
        if (file == null) {
            if (!pushed) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.A1, true);
            }
            return false;
        } else {
            return copyStream(context, uri, file, factory,
                    context.getString(R.string.y1, context.getString(R.string.k)),
                    pushed, handler);
        }
    }

    public static List getTitleIgnoreList(Context context) {
        String value = cn.valvonex.common.Utils.getPrefString(context, "pref_player_title_ignore_list", null);
        if (value != null) {
            // One entry per line. The list is a new ArrayList, so callers can change it. If the
            // preference is unset, the result is null.
            return new ArrayList<>(Arrays.asList(value.split("\n")));
        }
        return null;
    }

    private static List getStringList(JSONArray array, int count,
                                      boolean[] mediaIndices) {
        // Same alignment rule as getHeaderList: a length mismatch gives null, and a missing array
        // gives one null per selected item.
        if (array != null && array.length() != count) {
            return null;
        }
        List out = new ArrayList(count);
        for (int i = 0; i < count; ++i) {
            if (mediaIndices == null || i < mediaIndices.length && mediaIndices[i]) {
                out.add(array != null
                        ? cn.valvonex.common.Utils.optStringOrNull(array, i)
                        : null);
            }
        }
        return out;
    }

    public static void openCollectionIntent(final Context context, final BLCollection collection,
            final String subtitle, final int position, final boolean[] uris) {
        Intent intent = buildChannelIntent(collection, subtitle, position, uris);
        if (intent != null) {
            openPlayer(context, intent);
        }
    }

    public static void showNewNameDialog(Activity activity,
                                          BLCollection mCollection,
                                          int[] idx0, int[] idx1,
                                          boolean bool, boolean bool2, Handler handler,
                                          Handler mh) {
        showRenameDialog(activity, mCollection, (String)null,
                0, idx0, idx1, bool, bool2, handler, mh);
    }

    public static void loadStorageAsync(final Context context, final Uri uri, final String ref,
            final String name, final DataSource.Factory factory,
            final boolean pushed, final Handler handler) {
        // Same threading rule as loadInBackground, but no result is returned in either case.
        final boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        if (mainThread) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    loadStorageFile(context, uri, ref, factory, name, pushed, handler);
                }
            })).start();
        } else {
            loadStorageFile(context, uri, ref, factory, name, pushed, handler);
        }
    }

    public static byte[] getInitSegment(Intent intent, int index) {
        if (index >= 0) {
            // The per-index list is used only when index is at least 0 and within the list.
            // Otherwise the single "init_segment" extra is returned.
            Serializable serializableExtra = intent.getSerializableExtra("init_segment_list");
            if (serializableExtra instanceof byte[][]) {
                byte[][] segments = (byte[][]) serializableExtra;
                if (index < segments.length) {
                    return segments[index];
                }
            }
        }
        if (intent != null) {
            return intent.getByteArrayExtra("init_segment");
        }
        return null;
    }

    public static String guessSubtitleMimeType(String path) {
        if (path != null && !path.isEmpty()) {
            // Only the trailing letters are compared, ignoring case. Any other non-empty path
            // gives "text/x-unknown", and a null or empty path gives null.
            String lower = path.toLowerCase();
            if (lower.endsWith("ass")) {
                return "text/x-ssa";
            }
            if (lower.endsWith("sup")) {
                return "application/pgs";
            }
            if (lower.endsWith("srt")) {
                return "application/x-subrip";
            }
            if (lower.endsWith("sub")) {
                return "application/vobsub";
            }
            return "text/x-unknown";
        }
        return null;
    }

    public static void openEpisode(Context context, int groupIndex) {
        // Maps groupIndex to a negative value: 0 gives -1 and 2 gives -3.
        Intent intent = cn.valvonex.common.Utils.getPendingIntent(context, -1 - groupIndex, true);
        if (intent != null) {
            openPlayer(context, intent);
        }
    }

    public static void showRenameItemDialog(Activity activity, BLCollection collection, String subtitle,
            boolean isPlayer, boolean switchToResume, int[] collectionIndex, int[] itemIndex, String itemTitle,
            boolean addMode, Handler resultHandler, Handler refreshHandler) {
        cn.valvonex.common.Utils.showSimpleInputDialog(activity, activity.getString(R.string.K1, subtitle),
                activity.getString(R.string.L1), itemTitle, true, new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj instanceof String) {
                    String newTitle = (String) obj;
                    // A non-empty title renames the item. An empty one deletes it.
                    if (!TextUtils.isEmpty(newTitle)) {
                        if (collection.renameItem(subtitle, itemIndex[0], newTitle)) {
                            // resultHandler codes: 1 renamed, -1 rename failed, 2 deleted, -2
                            // delete failed. Without a resultHandler, a success reopens the track
                            // picker instead.
                            if (resultHandler != null) {
                                resultHandler.obtainMessage(1).sendToTarget();
                                return true;
                            }
                            showTrackPicker(activity, collection, subtitle, isPlayer, addMode, switchToResume,
                                    collectionIndex, itemIndex, refreshHandler, null);
                            return true;
                        }
                        Toast.makeText(activity, R.string.b, Toast.LENGTH_LONG).show();
                        if (resultHandler != null) {
                            resultHandler.obtainMessage(-1).sendToTarget();
                            return true;
                        }
                    } else {
                        // an empty title removes the item
                        if (collection.deleteItem(subtitle, itemIndex[0])) {
                            // The selection steps back one place after a delete, so deleting item
                            // 0 leaves -1.
                            itemIndex[0]--;
                            if (resultHandler != null) {
                                resultHandler.obtainMessage(2).sendToTarget();
                                return true;
                            }
                            showTrackPicker(activity, collection, subtitle, isPlayer, addMode, switchToResume,
                                    collectionIndex, itemIndex, refreshHandler, null);
                            return true;
                        }
                        Toast.makeText(activity, R.string.b, Toast.LENGTH_LONG).show();
                        if (resultHandler != null) {
                            resultHandler.obtainMessage(-2).sendToTarget();
                        }
                    }
                }
            }
            return true;
        }));
    }

    public static void loadStorage(final Context context, final Uri uri, final String ref,
            final String name, boolean pushed, final Handler handler) {
        loadStorageAsync(context, uri, ref, name, null, pushed, handler);
    }

    public static byte[] getInitSegmentFromItem(MediaItem mediaItem) {
        if (mediaItem != null) {
            MediaMetadata metadata = mediaItem.mediaMetadata;
            if (metadata != null) {
                Bundle bundle = metadata.extras;
                if (bundle != null && bundle.containsKey("initSegments")
                        && bundle.getStringArray("initSegments") != null
                        && bundle.getStringArray("initSegments").length > 0) {
                    // Only the first entry of "initSegments" is decoded. Flag 0 is Base64.DEFAULT.
                    return Base64.decode(bundle.getStringArray("initSegments")[0], 0);
                }
            }
        }
        return null;
    }

    public static int getSubtitleFormat(String mimeType, int fallback) {
        // Formats are grouped: 1 is SSA/ASS, 2 is text-based (SubRip, WebVTT, CEA-608/708), and 3
        // is image-based (PGS, DVB, VobSub). Any other type gives 0, and null gives the fallback.
        if (mimeType == null) {
            return fallback;
        }
        if (mimeType.equals("text/x-ssa")) {
            return 1;
        }
        if (mimeType.equals("application/x-subrip")) {
            return 2;
        }
        if (mimeType.equals("text/vtt")) {
            return 2;
        }
        if (mimeType.equals("application/x-mp4-vtt")) {
            return 2;
        }
        if (mimeType.equals("application/cea-608")) {
            return 2;
        }
        if (mimeType.equals("application/cea-708")) {
            return 2;
        }
        if (!mimeType.equals("application/pgs") && !mimeType.equals("application/dvbsubs")) {
            if (mimeType.equals("application/vobsub")) {
                return 3;
            }
            return 0;
        }
        return 3;
    }

    public static boolean addToPlaylist(IPlaybackActivityContext d, List mediaItems, int position) {
        Player player = d.getPlayer();
        if (player == null || mediaItems == null || mediaItems.isEmpty()) {
            return false;
        }
        // Position -1 uses a separate call instead of inserting at an index. A null or empty list
        // changes nothing and returns false.
        if (position == -1) {
            player.C0(mediaItems);
        }else {
            player.addMediaItems(position, mediaItems);
        }
        d.notifyChanged();
        return true;
    }

    public static void renameMediaItem(final IPlaybackActivityContext d, final int position) {
        final Player player = d.getPlayer();
        // getMediaItemAt needs the timeline command, so without it no dialog is shown.
        if (player == null || !player.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
            return;
        }
        MediaMetadata metadata = player.getMediaItemAt(position).mediaMetadata;
        String title = null;
        // The prefilled title is taken from T, else from c, else left null.
        if (!TextUtils.isEmpty(metadata.T)) {
            title = metadata.T.toString();
        } else if (!TextUtils.isEmpty(metadata.c)) {
            title = metadata.c.toString();
        }
        cn.valvonex.common.Utils.showSimpleInputDialog(d.getActivity(),
            d.getString(R.string.H3), d.getString(R.string.L1), title, true,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1 && msg.obj instanceof String) {
                            String title = (String) msg.obj;
                            // Empty input does not rename; it calls moveItem with 1 instead.
                            if (!TextUtils.isEmpty(title)) {
                                if (setItemTitle(player, position, title)) {
                                    // The intent's list name is updated only when the activity has
                                    // an intent.
                                    if (d.getIntent() != null)
                                        setVideoListName(d.getIntent(), position,
                                            player.O0(), title);
                                    showChannelMenu(d);
                                } else {
                                    cn.valvonex.common.Utils.showShortToastRes(d.getContext(), R.string.b);
                                }
                                return true;
                            }
                            moveItem(d, position, 1, d.getIndices());
                            showChannelMenu(d);
                        }
                        return true;
                    }
                }));
    }

    private static void loadStorageFile(Context context, Uri uri, String ref,
            DataSource.Factory factory, String name, boolean pushed, Handler handler) {
        StorageFile file = StorageFile.createDownload(context, ref, name);
        if (file == null) {
            // Same failure reporting as copyFileBlocking: handler what -1 first, else a toast when
            // pushed is false.
            if (handler != null) {
                handler.obtainMessage(-1).sendToTarget();
            } else if (!pushed) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.C1, true);
            }
        } else {
            copyStream(context, uri, file, factory,
                    context.getString(R.string.y1, context.getString(R.string.k)),
                    pushed, handler);
        }
    }

    public static byte[] decodeInitSegment(JSONObject json, int index) {
        JSONArray array = getInitsArray(json);
        if (array != null) {
            String encoded = cn.valvonex.common.Utils.optStringOrNull(array, index);
            if (encoded != null) {
                // Flag 0 is Base64.DEFAULT. A missing array or a missing entry at index gives
                // null.
                return Base64.decode(encoded, 0);
            }
        }
        return null;
    }

    public static String extractTrailingLabel(String name) {
        if (name == null) {
            return null;
        }
        String[] separators = new String[3];
        int i = 0;
        separators[0] = "-";
        separators[1] = "_";
        separators[2] = " ";
        // Separators are tried in this order and the first hit wins, so "-" takes precedence over
        // "_" and space.
        for (; i < 3; i++) {
            String label = extractLastSegment(name, separators[i]);
            if (label != null) {
                return label;
            }
        }
        String[] parts = name.split("\\.");
        // Without a separator hit, at least three dot-separated parts are needed: "a.b.c" gives
        // "b.c", while "movie.mkv" gives null.
        if (parts.length <= 2) {
            return null;
        }
        return parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    public static void showPlaybackDialog(final IPlaybackActivityContext d) {
        resolveAndPlay(d, null, null);
    }

    public static void showSaveAsDialog(IPlaybackActivityContext context, String defaultTitle,
            String collectionName, boolean saveCurrent, boolean[] selected) {
        cn.valvonex.common.Utils.showSimpleInputDialog(context.getActivity(),
                context.getString(R.string.K1, collectionName), null, defaultTitle, true,
                new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj instanceof String) {
                    String title = (String) obj;
                    // An empty entry falls back to the default title.
                    if (TextUtils.isEmpty(title)) {
                        title = defaultTitle;
                    }
                    // saveCurrent saves the item now playing. Otherwise only the items checked in
                    // selected are saved.
                    if (saveCurrent) {
                        saveCurrentToCollection(context, title, title, collectionName, false, true);
                        return true;
                    }
                    List indices = cn.valvonex.common.Utils.toIndexList(selected);
                    JSONObject json = buildSourceForPlayback(context, title,
                            getPlayerItems(context.getPlayer(), indices, true), null);
                    saveToCollection(context.getActivity(), context.getCollection(), json, title, collectionName,
                            false, true);
                }
            }
            return true;
        }));
    }

    public static void exportCollection(Activity activity, BLCollection collection) {
        collection.chooseItems(activity, new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj instanceof Pair) {
                    Pair pair = (Pair) obj;
                    boolean[] checked = (boolean[]) pair.first;
                    String name = (String) pair.second;
                    // Any failure while building the export shows the error toast instead of
                    // copying.
                    try {
                        cn.valvonex.common.Utils.copyText(activity, collection.buildExport(name, checked).toString());
                        cn.valvonex.common.Utils.showToastRes(activity, R.string.e, false);
                        return true;
                    } catch (Exception e) {
                        cn.valvonex.common.Utils.showToastRes(activity, R.string.b, false);
                        return true;
                    }
                }
            }
            return true;
        }));
    }

    private static JSONArray getInitsArray(JSONObject json) {
        if (json != null) {
            return json.optJSONArray("inits");
        }
        return null;
    }
}
