package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import cn.valvonex.common.Constants;
import cn.valvonex.common.DocUri;
import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.StorageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Playback context that also supplies the activity, adapter, dialog listeners and progress bar
     * the dialogs here use.
     */
    public interface IPlaybackActivityContext extends IPlaybackContext {
        View.OnClickListener getClickListener();

        AdapterView.OnItemLongClickListener getItemLongClickListener();

        View.OnLongClickListener getLongClickListener();

        DialogInterface.OnClickListener getPositiveListener();

        DialogInterface.OnClickListener getNegativeListener();

        DialogInterface.OnClickListener getNeutralListener();

        DialogInterface.OnCancelListener getCancelListener();

        String getDialogMessage();

        String getSubtitle();

        Activity getActivity();

        ArrayAdapter getAdapter();

        BLProgressBar getProgressBar();
    }
    public static final Handler mainHandler;
    private static List pendingItems;
    private static final String logTag;

    static boolean hasItems(List items) {
        return hasValidRange(items);
    }

    /**
     * Playback states 2 and 3 are buffering and ready. Either one counts as playing only while
     * play-when-ready is set.
     */
    public static boolean isPlayingState(Player player) {
        if (player == null) {
            return false;
        }
        int state = player.getPlaybackState();
        return (state == 2 || state == 3) && player.getPlayWhenReady();
    }

    public static void showSimpleDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onClickListener) {
        showDialog(activity, title, message, null, onClickListener, null);
    }

    /**
     * An id of -1 leaves out that title or message.
     */
    public static void showConfirmDialog(Activity activity, int titleId, int msgId, DialogInterface.OnClickListener onClickListener) {
        showDialog(activity, titleId == -1 ? null : activity.getString(titleId), msgId == -1 ? null : activity.getString(msgId), null, onClickListener, null);
    }

    /**
     * The cancel button gets a label only when there is a click listener. The same listener serves
     * all three buttons.
     */
    public static void showDialog(Activity activity, String title, String message, String neutralButton, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        newDialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(onClickListener != null ? activity.getString(android.R.string.cancel) : null, onClickListener).setNeutralButton(neutralButton, onClickListener).setCancelable(true).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns null when uriArray's length differs from itemCount. Only indices marked in selection
     * are kept, and indices past its end count as unselected; a null selection keeps every index.
     * Without uriArray, every kept entry is null, and missing ints read as 0.
     */
    private static List buildList(JSONArray uriArray, int itemCount, boolean[] selection) {
        if (uriArray != null && uriArray.length() != itemCount) {
            return null;
        }
        List result = new ArrayList(itemCount);
        for (int i = 0; i < itemCount; i++) {
            if (selection == null || (i < selection.length && selection[i])) {
                result.add(uriArray != null ? Integer.valueOf(uriArray.optInt(i, 0)) : null);
            }
        }
        return result;
    }

    /**
     * When one title is given for several items, the first item gets an empty string instead of
     * that title.
     */
    private static String getTitleAt(JSONArray titles, int index, int total) {
        if (titles != null) {
            if (index == 0 && titles.length() == 1 && total > 1) {
                return "";
            }
            return cn.valvonex.common.Utils.optStringOrNull(titles, index);
        }
        return null;
    }

    private static JSONArray getTitlesArray(JSONObject json) {
        if (json != null) {
            return json.optJSONArray("titles");
        }
        return null;
    }

    public static String getTitleFromObject(JSONObject json, int index, int total) {
        return getTitleAt(getTitlesArray(json), index, total);
    }

    /**
     * Returns null when the array's length differs from itemCount. With no array, each selected
     * index gets null. Selection works as in buildList.
     */
    public static List buildTitleList(JSONObject json, int itemCount, boolean[] selection) {
        JSONArray titlesArray = getInitsArray(json);
        if (titlesArray != null && titlesArray.length() != itemCount) {
            return null;
        }
        List result = new ArrayList(itemCount);
        if (titlesArray != null) {
            for (int i = 0; i < itemCount; i++) {
                if (selection == null || (i < selection.length && selection[i])) {
                    result.add(cn.valvonex.common.Utils.optStringOrNull(titlesArray, i));
                }
            }
        } else {
            for (int i2 = 0; i2 < itemCount; i2++) {
                if (selection == null || (i2 < selection.length && selection[i2])) {
                    result.add(null);
                }
            }
        }
        return result;
    }

    /**
     * Accepts either one title for all items or one title per item; any other count gives null.
     */
    public static List buildTitleListFromObject(JSONObject json, int itemCount, boolean[] selection) {
        JSONArray titlesArray = getTitlesArray(json);
        if (titlesArray != null && titlesArray.length() != 1 && titlesArray.length() != itemCount) {
            return null;
        }
        List result = new ArrayList(itemCount);
        for (int i = 0; i < itemCount; i++) {
            if (selection == null || (i < selection.length && selection[i])) {
                result.add(getTitleAt(titlesArray, i, itemCount));
            }
        }
        return result;
    }

    /**
     * Returns the first index whose boundary is above position, or the last index once position is
     * past every boundary. With {100, 250, 400}, 120 gives 1 and 500 gives 2. Null gives 0, and an
     * empty array gives -1.
     */
    public static int findIndexForPosition(long position, int[] boundaries) {
        if (boundaries == null) {
            return 0;
        }
        for (int i = 0; i < boundaries.length; i++) {
            if (position < boundaries[i]) {
                return i;
            }
        }
        return boundaries.length - 1;
    }

    /**
     * The last entry of durations is taken as the total, so the entries are running totals and
     * must not be empty. Without durations, the player's duration is used when command 16 allows
     * it, and 0 otherwise.
     */
    public static long getTotalDuration(Player player, int[] durations) {
        if (durations == null) {
            if (player != null && player.isCommandAvailable(16)) {
                return player.getDuration();
            }
            return 0L;
        }
        return durations[durations.length - 1];
    }

    /**
     * Writes the player's playlist into intent extras. Returns false and leaves the intent
     * unchanged when there is no intent or player, the item list can't be read (command 17), the
     * list is empty, or any item lacks a URI. Nothing is written to the intent before the loop has
     * finished.
     */
    public static boolean putPlaylistExtras(Intent intent, Player player, String src, int selected) {
        if (intent == null || player == null || !player.isCommandAvailable(17)) {
            return false;
        }
        int size = player.getMediaItemCount();
        if (size == 0) {
            return false;
        }
        String[] arts = new String[size];
        String[] names = new String[size];
        Uri[] uris = new Uri[size];
        String[][] headers = new String[size][];
        byte[][] initSegments = new byte[size][];
        // Each item takes two longs: item i's clipping range goes to 2i and 2i+1, so three items
        // take six entries.
        long[] ranges = new long[size * 2];
        for (int i = 0; i < size; i++) {
            MediaItem mediaItem = unwrapOriginal(player.getMediaItemAt(i));
            Uri uri = getUri(mediaItem);
            if (uri == null) {
                return false;
            }
            uris[i] = uri;
            arts[i] = getArtworkUri2(mediaItem);
            headers[i] = getHeaders(mediaItem);
            initSegments[i] = getInitSegmentFromMetadata(mediaItem);
            if (mediaItem.mediaMetadata != null && !TextUtils.isEmpty(mediaItem.mediaMetadata.title)) {
                names[i] = mediaItem.mediaMetadata.title.toString();
            }
            long[] ranges2 = getClippingRange(mediaItem);
            int index = i * 2;
            ranges[index] = ranges2[0];
            ranges[index + 1] = ranges2[1];
        }
        intent.setData(uris[0]);
        // The items are carried in video_list or in the single-item extras below instead.
        intent.removeExtra("uri_list");
        intent.putExtra("edited", true);
        if (src != null) {
            intent.putExtra("collectionSelected", src);
            intent.putExtra("channelIndex", selected);
        }
        // One item uses the singular keys. Several items use the parallel list keys, where index i
        // in every array belongs to item i. Empty values are left out.
        if (size == 1) {
            if (!TextUtils.isEmpty(names[0])) {
                intent.putExtra("title", names[0]);
            }
            if (!cn.valvonex.common.Utils.isAllEmpty(headers[0])) {
                intent.putExtra("headers", headers[0]);
            }
            if (initSegments[0] != null && initSegments[0].length > 0) {
                intent.putExtra("init_segment", initSegments[0]);
            }
        } else {
            intent.putExtra("video_list", uris);
            if (!cn.valvonex.common.Utils.isAllEmpty(arts)) {
                intent.putExtra("art_url_list", arts);
            }
            if (!cn.valvonex.common.Utils.isAllEmpty(names)) {
                intent.putExtra("video_list.name", names);
            }
            if (!cn.valvonex.common.Utils.isAllEmpty(headers)) {
                intent.putExtra("headers_list", headers);
            }
            if (!cn.valvonex.common.Utils.isAllEmpty(initSegments)) {
                intent.putExtra("init_segment_list", initSegments);
            }
        }
        if (hasValidRanges(ranges)) {
            intent.putExtra("range_list", ranges);
        }
        return true;
    }

    /**
     * Reorders the player's items in place and rewrites selectedItems to match. It acts only when
     * there are at least two items, the selection covers every playlist item one for one, the
     * player allows changing and reading the item list (commands 20 and 17), and targetIndex is
     * below the item count.
     */
    public static void moveItems(Player player, boolean[] selectedItems, int targetIndex) {
        if (player == null || selectedItems == null || selectedItems.length <= 1 || !player.isCommandAvailable(20) || !player.isCommandAvailable(17) || player.getMediaItemCount() != selectedItems.length || targetIndex >= selectedItems.length) {
            return;
        }
        int firstSelected = -1;
        int selectedCount = 0;
        boolean contiguous = true;
        // Gather the selected items into one block right after the first selected one
        for (int i = 0; i < selectedItems.length; i++) {
            if (selectedItems[i]) {
                if (firstSelected == -1) {
                    firstSelected = i;
                } else {
                    // Earlier selected items already sit from firstSelected onward, so item i goes
                    // right after them. For {F,T,F,T,T}, item 3 moves to 2 and item 4 to 3, giving
                    // a block at 1..3.
                    player.moveMediaItem(i, firstSelected + selectedCount);
                }
                // selectedItems is not changed inside this loop, so this tests the original
                // selection. contiguous stays true only if every selected item after the first
                // directly followed another selected one.
                if (contiguous && i != firstSelected) {
                    contiguous = selectedItems[i - 1];
                }
                selectedCount++;
            }
        }
        if (firstSelected >= 0) {
            Arrays.fill(selectedItems, false);
            for (int i = 0; i < selectedCount; i++) {
                selectedItems[firstSelected + i] = true;
            }
        }
        // Only a selection that was already one block is moved to the target. A scattered
        // selection is just gathered next to its first item.
        if (contiguous && targetIndex >= 0) {
            // The block lands right after the target item. For example, a block at 4..5 with
            // target 1 ends up at 2..3. The one exception is a block starting at 1 with target 0,
            // which moves to the very front. A target just before the block, or inside it, leaves
            // the order unchanged.
            if (targetIndex < firstSelected - 1 || (firstSelected == 1 && targetIndex == 0)) {
                // Shift selection before target index
                int offset = (firstSelected == 1 && targetIndex == 0) ? 0 : 1;
                for (int i = 0; i < selectedCount; i++) {
                    player.moveMediaItem(firstSelected + i, targetIndex + i + offset);
                }
                Arrays.fill(selectedItems, false);
                for (int i = 0; i < selectedCount; i++) {
                    selectedItems[targetIndex + i + offset] = true;
                }
            }
            // Moving from the back keeps the indices below the target stable. For a block at 1..2
            // with target 4, item 2 goes to 4 and then item 1 goes to 3, so the block ends at the
            // target.
            if (targetIndex >= firstSelected + selectedCount) {
                // Shift selection after target index
                int targetPos = targetIndex;
                for (int i = selectedCount - 1; i >= 0; i--) {
                    player.moveMediaItem(firstSelected + i, targetPos--);
                }
                Arrays.fill(selectedItems, false);
                for (int i = 0; i < selectedCount; i++) {
                    selectedItems[targetIndex - selectedCount + 1 + i] = true;
                }
            }
        }
    }

    /**
     * The index is added only when the player has more than one item.
     */
    public static String formatWithItemIndex(String title, Player player, int[] ints) {
        if (getPlayerItemCount(player) > 1) {
            int itemCount = getPlayerItemCount(player);
            title = formatTitleWithIndex(title, getPlaybackIndex(player, ints), itemCount);
        }
        return title;
    }

    /**
     * separator is a regular expression, as String.split takes it. Trailing empty parts are
     * dropped, so "a/b/" with "/" yields "b". Returns null when text has no separator or the last
     * part fails isFileNameLike.
     */
    public static String extractLastPart(String text, String separator) {
        String[] parts = text.split(separator);
        if (parts.length > 1) {
            String last = parts[parts.length - 1];
            if (isFileNameLike(last)) {
                return last;
            }
        }
        return null;
    }

    /**
     * Must run on a thread with a Looper, since the reply handler is bound to Looper.myLooper().
     * Any reply other than a four-element Object[] reopens the previous menu unchanged.
     */
    public static void addFromCollection(IPlaybackActivityContext context, String[] names, boolean[] selection) {
        BLCollection collection = context.getCollection();
        Player player = context.getPlayer();
        collection.pickItems(context.getActivity(), null, new Handler(Looper.myLooper(), message -> {
            Object obj = message.obj;
            if (obj instanceof Object[]) {
                Object[] args = (Object[]) obj;
                if (args.length == 4) {
                    String name = (String) args[0];
                    int index = (Integer) args[1];
                    boolean[] pickedFlags = (boolean[]) args[2];
                    String[] pickedNames = (String[]) args[3];
                    // The items are built off the calling thread, while adding them and reopening
                    // the menus go back through mainHandler.
                    new Thread(() -> {
                        List items = buildMediaItems(collection, name, index, pickedNames, pickedFlags);
                        mainHandler.post(() -> {
                            if (items != null && !items.isEmpty()) {
                                addToPlaylist(context, items, -1);
                            }
                            // Keep the previous selection and select the newly added items
                            boolean[] newSelection = new boolean[player.getMediaItemCount()];
                            Arrays.fill(newSelection, true);
                            if (selection != null) {
                                System.arraycopy(selection, 0, newSelection, 0, selection.length);
                            }
                            if (selection != null) {
                                showTrackMenu(context, getAdapterItemTexts(context.getAdapter(), true), newSelection);
                                return;
                            }
                            showChannelDialog(context);
                        });
                    }).start();
                    return true;
                }
            }
            if (selection != null) {
                showTrackMenu(context, names, selection);
                return true;
            }
            showChannelMenu(context);
            return true;
        }));
    }

    /**
     * checked is a one-element array so the click lambdas can update it. The neutral and negative
     * buttons appear only when at least one collection exists.
     */
    public static void showCollectionsDialog(Activity activity, String title) {
        String[] names = cn.valvonex.common.Utils.getCollectionNames(activity);
        int[] checked = {-1};
        String neutral = names.length == 0 ? null : activity.getString(R.string.v0);
        String negative = names.length != 0 ? activity.getString(R.string.l2) : null;
        cn.valvonex.common.Utils.showSingleChoiceDialog(new AlertDialog.Builder(activity, R.style.a), title, names, checked[0],
                activity.getString(android.R.string.ok), neutral, negative, false, (dialog, which) -> {
            // Tapping the checked item a second time opens it
            int previous = checked[0];
            if (previous != which) {
                checked[0] = which;
                return;
            }
            openCollection(activity, previous);
            dialog.cancel();
        }, (dialog, which) -> {
            // -1, -3 and -2 are the positive, neutral and negative buttons. Each clearing action
            // runs only after its confirm dialog returns positive.
            if (which == -1) {
                openCollection(activity, checked[0]);
            }
            if (which == -3) {
                showConfirmDialog(activity, R.string.v0, R.string.V2, (confirmDialog, button) -> {
                    if (button == -1) {
                        cn.valvonex.common.Utils.putPreferenceString(activity, "pref_to_be_continued", null);
                    }
                });
                return;
            }
            if (which == -2) {
                showConfirmDialog(activity, R.string.l2, R.string.V2, (confirmDialog, button) -> {
                    if (button == -1) {
                        cn.valvonex.common.Utils.clearCollections(activity);
                    }
                });
            }
        }, null);
    }

    /**
     * A first tap on an item only selects it; tapping the selected item again closes the dialog
     * and acts on it. The buttons are set up only on the first selection, while nothing is checked
     * yet.
     */
    public static void onChannelChoiceClick(int[] checked, boolean compact, Activity activity, int[] lastChecked, boolean openDirectly, Handler resultHandler,
            BLCollection collection, String name, Handler doneHandler, boolean merged, int[] indices, DialogInterface dialog, int which) {
        int previous = checked[0];
        if (previous != which) {
            if (previous < 0 && dialog instanceof AlertDialog) {
                // First selection: set up the dialog's buttons
                if (!compact) {
                    cn.valvonex.common.Utils.setDialogButton(dialog, -3, activity.getString(R.string.V0), true);
                    cn.valvonex.common.Utils.setDialogButton(dialog, -1, activity.getString(android.R.string.ok), true);
                }
                cn.valvonex.common.Utils.setDialogButton(dialog, -2, null, true);
            }
            checked[0] = which;
            lastChecked[0] = which;
            return;
        }
        dialog.cancel();
        // A resultHandler receives the index as message 1 instead of the channel being opened
        // here.
        if (openDirectly) {
            if (resultHandler != null) {
                resultHandler.obtainMessage(1, Integer.valueOf(checked[0])).sendToTarget();
                return;
            }
            openChannel(activity, collection, name, checked[0], -1);
            if (doneHandler != null) {
                doneHandler.obtainMessage(1).sendToTarget();
            }
            return;
        }
        // The handler passed along reopens the picker, and lastChecked keeps the choice for it.
        showChoiceDialog(activity, collection, name, checked, merged, resultHandler, doneHandler, new Handler(message -> {
            showChannelPicker(activity, collection, name, merged, false, compact, indices, lastChecked, resultHandler, doneHandler);
            return false;
        }));
    }

    public static void showExportDialog(Activity activity, BLCollection collection) {
        newDialogBuilder(activity).setTitle(R.string.i1).setMessage(R.string.m1)
                .setNeutralButton(R.string.k1, (dialog, which) -> exportSelectedCollections(activity))
                .setPositiveButton(R.string.j1, (dialog, which) -> exportCollection(activity, collection)).setCancelable(true).create().show();
    }

    /**
     * Expects message 1 with a Pair whose first value is the boolean[] of picked collections. Any
     * error while building or copying shows an error toast instead. The handler always reports the
     * message as handled.
     */
    public static void exportSelectedCollections(Activity activity) {
        Handler handler = new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj != null && obj instanceof Pair) {
                    boolean[] checked = (boolean[]) ((Pair) obj).first;
                    cn.valvonex.common.Utils.normalizeSelection(checked);
                    JSONArray array = buildCollectionJson(activity, checked);
                    try {
                        cn.valvonex.common.Utils.copyToClipboard(activity, BLCollection.fromJson(array).toString());
                        cn.valvonex.common.Utils.showToast(activity, R.string.e, false);
                        return true;
                    } catch (Exception e) {
                        cn.valvonex.common.Utils.showToast(activity, R.string.b, false);
                        return true;
                    }
                }
            }
            return true;
        });
        String[] names = cn.valvonex.common.Utils.getCollectionNames(activity);
        boolean[] selection = new boolean[names.length];
        cn.valvonex.common.Utils.showMultiChoiceDialog(activity, newDialogBuilder(activity), handler, false, names, selection, null);
    }

    /**
     * Each archive is saved and unpacked into its own numbered folder under the unzipped dir, and
     * other entries pass through unchanged. A lone .sub inside an archive is paired afterwards
     * with a matching .idx from the list. Partial results are still returned, and any save or
     * unpack failure shows one toast at the end.
     */
    public static List extractSubtitleFiles(Context context, List uris) {
        List result = new ArrayList<>();
        // Base names of lone .sub files with the folders they were unpacked to
        List subFolders = new ArrayList<>();
        // Duplicates are dropped and the rest sorted, so the same input always maps archives to
        // the same folder numbers.
        HashSet unique = new HashSet<>(uris);
        List sorted = new ArrayList<>(unique);
        Collections.sort(sorted);
        int folderIndex = 0;
        boolean failed = false;
        for (DocUri uri : (List<DocUri>) sorted) {
            String name = uri.getName(context);
            if (cn.valvonex.common.Utils.isArchiveName(name)) {
                // The number is used up even when saving fails, so later archives keep their
                // folders.
                int nextIndex = folderIndex + 1;
                File folder = new File(getUnzippedDir(context), String.valueOf(folderIndex));
                File saved = trySaveUriWithRetries(context, uri.getUri(), name, folder, false, 5, 3333);
                if (saved != null) {
                    if (!extractNestedArchives(context, saved, folder)) {
                        failed = true;
                    }
                    List files = listStorageFiles(new StorageFile(folder));
                    if (files.size() == 1 && ((Uri) files.get(0)).toString().endsWith(".sub")) {
                        // Name the .sub after the archive so its .idx can be matched
                        String baseName = cn.valvonex.common.Utils.getBaseName(name);
                        String subName = baseName + ".sub";
                        File subFile = new File(folder, subName);
                        // An existing file with the target name is used as is.
                        if (!subFile.exists() && ((Uri) files.get(0)).getPath() != null) {
                            new File(((Uri) files.get(0)).getPath()).renameTo(subFile);
                        }
                        files.remove(0);
                        files.add(Uri.fromFile(subFile));
                        subFolders.add(new Pair(baseName, folder));
                    }
                    result.addAll(DocUri.fromUris(files));
                } else {
                    Log.w(logTag, "extractSubtitleFiles: " + saved + " save and unpack failed.");
                    failed = true;
                }
                folderIndex = nextIndex;
                continue;
            }
            result.add(uri);
        }
        // Runs after the first pass, so every plain entry is already in result to be searched.
        for (Pair pair : (List<Pair>) subFolders) {
            String idxName = pair.first + ".idx";
            File folder = (File) pair.second;
            DocUri idxUri = findDocUriByName(context, result, idxName);
            if (idxUri != null) {
                // The .idx is copied into the .sub's folder, so both files sit together under the
                // same base name.
                File saved = trySaveUriWithRetries(context, idxUri.getUri(), idxName, folder, false, 5, 3333);
                if (saved != null && saved.exists()) {
                    result.remove(idxUri);
                    result.add(DocUri.fromFile(saved));
                    continue;
                }
                Log.w(logTag, "extractSubtitleFiles: " + saved + " save failed.");
                failed = true;
                continue;
            }
            // A missing .idx is only logged and does not count as a failure.
            Log.w(logTag, "extractSubtitleFiles: " + idxName + " not found in subtitleUris.");
        }
        if (failed) {
            cn.valvonex.common.Utils.showToast(context, R.string.E1, true);
        }
        return result;
    }

    public static String getCurrentItemDisplayName(IPlaybackActivityContext context, boolean full) {
        return getItemDisplayName(context, -1, false, full);
    }

    /**
     * Combines the intent's URI list with its data string.
     */
    public static int getIntentPlaylistHash(Intent intent) {
        return hashOf(cn.valvonex.common.Utils.toStringArray(getIntentUris(intent)), intent.getDataString());
    }

    /**
     * Returns false without touching the player when the selection array is null or shorter than
     * two, nothing is selected, or the only selected item already is the target.
     */
    public static boolean moveSelectedItems(IPlaybackActivityContext context, boolean[] selection, int target) {
        if (selection != null && selection.length > 1) {
            List indices = cn.valvonex.common.Utils.trueIndices(selection);
            if (!indices.isEmpty() && (indices.size() != 1 || ((Integer) indices.get(0)).intValue() != target)) {
                moveItems(context.getPlayer(), selection, target);
                context.notifyChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * accepted is read once when the dialog is built. The positive button's label shows that
     * value, and pressing it flips the value.
     */
    public static void showWifiPushDialog(Activity activity, BLCollection collection, boolean useAltMessage) {
        String url = cn.valvonex.common.Utils.getWifiPushUrl(activity);
        AlertDialog.Builder builder = newDialogBuilder(activity).setTitle(R.string.r1)
                .setMessage(activity.getString(R.string.o1, url, activity.getString(useAltMessage ? R.string.q1 : R.string.p1)));
        boolean accepted = cn.valvonex.common.Utils.isWifiPushAccepted();
        builder.setPositiveButton(accepted ? R.string.g1 : R.string.h1, (dialogInterface, which) -> {
            if (accepted) {
                cn.valvonex.common.Utils.putPreferenceBoolean(activity, "pref_accept_wifi_push", false);
                SessionConfig.update(new String[]{Constants.WIFI_PUSH_OFF});
                return;
            }
            cn.valvonex.common.Utils.putPreferenceBoolean(activity, "pref_accept_wifi_push", true);
            SessionConfig.update(new String[]{Constants.WIFI_PUSH_ON});
        });
        builder.setNegativeButton(R.string.y, (dialogInterface, which) -> {
            boolean acceptedNow = cn.valvonex.common.Utils.isWifiPushAccepted();
            showLinkDialog(activity, activity.getString(R.string.u1), activity.getString(R.string.t1), url, null,
                    activity.getString(R.string.G), !acceptedNow ? activity.getString(R.string.h1) : null, true, true,
                    (linkDialog, button) -> {
                if (button == -3) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    cn.valvonex.common.Utils.startActivitySafely(activity, viewIntent, null);
                    return;
                }
                // Enabling push from the link dialog also hides that button, 8 being View.GONE.
                if (button == -2) {
                    cn.valvonex.common.Utils.putPreferenceBoolean(activity, "pref_accept_wifi_push", true);
                    SessionConfig.update(new String[]{Constants.WIFI_PUSH_ON});
                    ((AlertDialog) linkDialog).getButton(-2).setVisibility(8);
                }
            });
        });
        builder.setNeutralButton(R.string.i1, (dialogInterface, which) -> showExportDialog(activity, collection));
        Dialog dialog = builder.create();
        dialog.show();
        // Tapping the message text opens the push URL too.
        View view = (TextView) dialog.findViewById(android.R.id.message);
        if (view != null) {
            view.setOnClickListener(clicked -> {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                cn.valvonex.common.Utils.startActivitySafely(activity, viewIntent, null);
            });
        }
    }

    /**
     * Returns null when wrapMessage gives null or building the payload throws.
     */
    public static String buildShareMessageUri(String alert, String title, JSONObject source, Object position) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("src", source);
            payload.put("position", position);
            JSONObject message = cn.valvonex.common.Utils.wrapMessage("valvonex.sharing.media", "1.0", payload);
            if (message != null) {
                return "valvonex://message/?alert=" + cn.valvonex.common.Utils.urlEncode(alert) + "&title="
                        + cn.valvonex.common.Utils.urlEncode(title) + "&json64=" + cn.valvonex.common.Utils.base64Encode(message.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ranges join the hash only when there are exactly two per URI. A pair is appended only when
     * its first value is at least 0 and its second above 0, so "a" with 1000 and 5000 hashes as
     * "a#range=1000+5000". Returns 0 when there are no URIs.
     */
    public static int getJsonPlaylistHash(JSONObject object) {
        String[] uris = getUriStringArray(object);
        if (uris != null && uris.length > 0) {
            long[] ranges = cn.valvonex.common.Utils.toLongArray(getRangesArray(object));
            if (ranges != null && ranges.length == uris.length * 2) {
                for (int i = 0; i < uris.length; i++) {
                    int start = i * 2;
                    if (ranges[start] >= 0L) {
                        int length = start + 1;
                        if (ranges[length] > 0L) {
                            uris[i] = uris[i] + "#range=" + ranges[start] + "+" + ranges[length];
                        }
                    }
                }
            }
            return hashOf(uris, null);
        }
        return 0;
    }

    public static boolean removeItems(IPlaybackActivityContext context, int from, int count, int[] boundaries) {
        Player player = context.getPlayer();
        if (from >= 0 && player != null && player.isCommandAvailable(20) && player.isCommandAvailable(17) && from < player.getMediaItemCount()) {
            // The last remaining item is never removed; a message is shown instead.
            if (player.getMediaItemCount() <= 1) {
                cn.valvonex.common.Utils.showMessage(context.getContext(), R.string.b);
                return false;
            }
            // Removing the playing last item: step back to the previous one first
            if (from == player.getCurrentMediaItemIndex() && from == player.getMediaItemCount() - 1) {
                seekToIndex(player, from - 1, 0L, boundaries);
            }
            // removeMediaItems takes an exclusive end index, so from 2 with count 3 removes items
            // 2 to 4. A negative count removes everything from from to the end.
            player.removeMediaItems(from, count >= 0 ? count + from : player.getMediaItemCount());
            context.notifyChanged();
            return true;
        }
        return false;
    }
}
