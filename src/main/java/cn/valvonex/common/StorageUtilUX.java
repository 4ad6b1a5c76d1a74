/*
 * Browses folder adapters in a multi-choice AlertDialog and reports chosen entries to a caller's
 * Handler. showStorageList and showContentRoot reuse an adapter, restore one from prefs or build
 * one, then pass it to showFolderAdapter. showFolderAdapter reads names and a suggested
 * preselection on a worker thread and builds the dialog on the UI thread. Checking a row opens the
 * child or parent adapter and loops back, and a static stack of clicked rows lets a return
 * reselect the row left. Buttons rerun selection heuristics by rebuilding the dialog, with shared
 * one-element arrays as state, while static accessingCount blocks new listings and drives a
 * repeating waiting toast.
 */
package cn.valvonex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class StorageUtilUX {
    public static void showStorageList(final Activity context, boolean useCache, final Handler handler) {
        if (useCache) {
            if (currentAdapter == null) {
                final String uriStr = Utils.getStringPref(context, "currentAdapter");
                if (!TextUtils.isEmpty(uriStr) && (uriStr.startsWith("file://") || uriStr.startsWith("/"))) {
                    currentAdapter = FolderAdapter.FolderAdapterFactory.restoreFileAdapter(context, uriStr,
                            Utils.getStringPref(context, "currentTitle"), getExternalStoragePaths(context));
                }
            }
            // Reads the static once, so the type check and the call below see the same adapter
            // even if a worker thread replaces it.
            final FolderAdapter currAdapter = currentAdapter;
            if (currAdapter instanceof FileFolderAdapter || currAdapter instanceof WebFolderAdapter ||
                    currAdapter instanceof MixedFolderAdapter) {
                // Passes the remembered title; when it is null, buildSelectionDialog derives one
                // from the adapter.
                showFolderAdapter(context, currentTitle, currAdapter, -1, handler, null);
                return;
            }
        }
        new Thread(() -> {
            try {
                // Failures are only logged, so the handler receives no message in that case.
                final FolderAdapter list = getRootAdapter(context);
                showFolderAdapter(context, null, list, -1, handler, null);
            } catch (final Exception e) {
                Utils.logException(context, e, "StorageUtilUX", "Thread@showExternalStorageList()");
            }
        }).start();
    }

    /**
     * The mixed list of storage roots plus extra adapters. Lists storage, so call it off the UI
     * thread.
     */
    public static FolderAdapter getRootAdapter(Activity context) {
        // Each storage path becomes a file adapter titled with the fixed prefix plus the path.
        // Adapters the factory returns as null are dropped, and a null or empty path array yields
        // only the extra adapters.
        final String[] fileRoots = StorageUtil.getStoragePaths(context);
        final List adapters = new ArrayList();
        if (fileRoots != null && fileRoots.length > 0) {
            for (final String path : fileRoots) {
                final FolderAdapter adapter = FolderAdapter.FolderAdapterFactory.createFileAdapter(
                        new File(path), "\uD83D\uDCE6  " + path, getExternalStoragePaths(context), context);
                if (adapter != null) {
                    adapters.add(adapter);
                }
            }
        }
        // Extra adapters from setAdapters come after the storage roots. The badge provider is
        // applied to the combined list, so setDefaultBadgeProvider affects lists built later.
        if (extraAdapters != null) {
            adapters.addAll(extraAdapters);
        }
        final FolderAdapter list = FolderAdapter.FolderAdapterFactory.createMixedAdapter(adapters, context);
        list.applyBadgeProvider(FolderAdapter.FolderAdapterFactory.badgeProvider);
        return list;
    }

    /**
     * Returns silently while a listing runs (accessingCount above zero), when there is no handler,
     * or when contextDialog is not a two-slot array; a given contextDialog receives the title and
     * adapter. Only adapters with a URI become the current one and are saved to prefs, which
     * showStorageList and showContentRoot read back. showIndex preselects one row, e.g. the index
     * popped when returning to a parent; -1 or an out-of-range value preselects nothing.
     */
    public static void showFolderAdapter(Activity context, String title, FolderAdapter adapter, int showIndex,
                                         final Handler handler, Object[] contextDialog) {
        if (accessingCount > 0 || handler == null) {
            return;
        }

        if (contextDialog != null && contextDialog.length != 2) {
            return;
        }

        // Message 2 reports that there is nothing to list.
        if (adapter == null) {  // empty case, don't remember it
            currentAdapter = null;
            handler.obtainMessage(2).sendToTarget();
            return;
        }

        if (contextDialog != null) {
            contextDialog[0] = title;
            contextDialog[1] = adapter;
        }

        final Uri uri = adapter.getUri();
        if (uri != null) {    // current window, save current uridir to sp
            currentAdapter = adapter;
            currentTitle = title;
            Utils.putStringPref(context, "currentAdapter", uri.toString());
            Utils.putStringPref(context, "currentTitle", currentTitle);
        }
        new Thread(() -> {
            try {
                // The timer starts before the count rises and first checks 1.5 s later, so a
                // listing that finishes sooner shows no waiting toast.
                startAccessingToastTimer(context, "StorageAccessingToastTimer");
                // While the count is raised, further showFolderAdapter calls return early and the
                // timer keeps showing the waiting toast.
                ++accessingCount;
                final String[] names = adapter.getItemNames();
                final int n = names.length;
                final boolean[] selection = new boolean[n];
                if (showIndex >= 0 && showIndex < n) {
                    selection[showIndex] = true;
                }
                // selectFilesLimited rewrites every row whose name lacks the prefix, so showIndex
                // survives only on prefixed rows. It clears all rows when more than three media
                // files are found. Its result, true when one to three files were picked, later
                // serves as the dialog's nonEmpty flag.
                final boolean[] disabled = new boolean[]{selectFilesLimited(selection, names)};
                // The dialog has to be built on the UI thread. The count drops as soon as that
                // work is posted, not when the dialog appears.
                context.runOnUiThread(() -> showFileSelectionDialog(context, title, adapter, selection, handler, contextDialog, disabled));
                --accessingCount;
            } catch (final Exception e) {
                --accessingCount;
                Utils.logException(context, e, "StorageUtilUX", "Thread@showFolderAdapterFileList()");
            }
        }, Utils.getCallerMethodName()).start();
    }

    /**
     * Wraps navigation around the common dialog: checking a row opens another adapter on a worker
     * thread, and unchecking does nothing. In mode-1 adapters row 0 leads to the parent; other
     * rows are mapped to entry indexes with toEntryIndex before getChildAdapter.
     */
    private static void showFileSelectionDialog(Activity context, String title, FolderAdapter adapter, boolean[] selection,
                                                Handler handler, Object[] contextDialog, boolean[] disabled) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final DialogInterface.OnMultiChoiceClickListener itemListener = (di, index, isChecked) -> {   // clicked item
            if (isChecked) {
                new Thread(() -> {
                    showAccessingToast(context);
                    ++accessingCount;
                    FolderAdapter newAdapter = null;
                    boolean go2Parent = false;
                    if (index == 0 && adapter.mode == 1) {
                        newAdapter = adapter.getParentAdapter();
                        go2Parent = true;
                    } else {
                        int j = adapter.toEntryIndex(index);
                        try {
                            newAdapter = adapter.getChildAdapter(j);
                        } catch (FolderAdapter.IllegalDocumentProviderException e) {
                            final Uri uu = Uri.parse(e.getMessage());
                            Utils.showToast(context, context.getString(R.string.common_t, uu.getAuthority()));
                            context.runOnUiThread(() -> ((AlertDialog) di).getListView().setItemChecked(index, false));
                            selection[index] = false;
                        } catch (FolderAdapter.IllegalDocumentNotExistException e) {
                            final Uri uu = Uri.parse(e.getMessage());
                            Utils.showToast(context, context.getString(R.string.s, uu.getAuthority()));
                            context.runOnUiThread(() -> ((AlertDialog) di).getListView().setItemChecked(index, false));
                            selection[index] = false;
                        }
                    }
                    // The count has to drop before showFolderAdapter; otherwise its guard would
                    // return at once and the next folder would never open.
                    --accessingCount;
                    // Row 0 always closes this dialog, even when no parent exists;
                    // showFolderAdapter then gets null and sends message 2. Any other row whose
                    // child failed keeps the dialog open.
                    if (index == 0 || newAdapter != null) {  // valid
                        di.dismiss();
                        int kk = -1;
                        // Going up pops the row pushed when this folder was entered, so that row
                        // is preselected in the parent, and entering a child pushes the clicked
                        // row. An empty stack leaves kk at -1, so nothing is preselected.
                        if (go2Parent) {
                            if (!historyStack.empty()) {
                                kk = (Integer) historyStack.pop();
                            }
                        } else {
                            historyStack.push(index);
                        }
                        showFolderAdapter(context, null, newAdapter, kk, handler, contextDialog);
                    }
                }, Utils.getCallerMethodName()).start();
            }
        };
        // The heuristic's result is passed as nonEmpty: the positive button sends the selection
        // only when one to three files were preselected, and otherwise it clicks row 0. disabled
        // starts true, so the first negative press extends the checks through updateSelection.
        buildSelectionDialog(context, builder, handler, title, adapter, selection, new boolean[]{true}, disabled, itemListener);
    }

    /**
     * Last adapter that had a URI, with its title; both are mirrored in the prefs keys
     * currentAdapter and currentTitle.
     */
    private static String currentTitle;
    private static FolderAdapter currentAdapter;
    /**
     * Number of listings in progress. Above zero it blocks showFolderAdapter and keeps the toast
     * timer showing its toast.
     */
    private static int accessingCount;
    /**
     * Null whenever no waiting-toast timer is scheduled; the timer task clears it when it stops.
     */
    private static Timer toastTimer;

    /**
     * Last result of StorageUtil.getStoragePaths, together with the elapsedRealtime in ms at which
     * it was fetched.
     */
    private static String[] cachedStoragePaths;
    private static long cachedStorageTime;

    /**
     * Only a sizeable pick is reported: at least three checked rows in a list of six or more. E.g.
     * 3 checked of 10 rows shows a toast with the count 3, while 3 of 5 rows shows nothing.
     */
    private static void showSelectionCount(final Context context, final boolean[] allSelections) {
        if (allSelections != null) {
            final int selectionCount = getCheckedIndexes(allSelections).size();
            if (selectionCount >= 3 && allSelections.length >= 6) {
                Toast.makeText(context, "✔ x " + selectionCount, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Read lazily from the docRootUri pref by showContentRoot.
     */
    private static Uri docRootUri;

    /**
     * Restores a saved adapter only when none is in memory and the saved URI uses the content
     * scheme. The local currentTitle shadows the static field and stays null when an adapter is
     * already in memory, so the dialog then takes its title from the adapter. Unlike
     * showStorageList, this calls showFolderAdapter on the caller's thread, and a null adapter
     * yields message 2.
     */
    public static void showContentRoot(final Activity context, final Handler handler) {
        if (docRootUri == null) {
            final String docRootStr = Utils.getStringPref(context, "docRootUri");
            if (!TextUtils.isEmpty(docRootStr)) {
                docRootUri = Uri.parse(docRootStr);
            }
        }
        String currentTitle = null;
        if (currentAdapter == null) {
            final String uriStr = Utils.getStringPref(context, "currentAdapter");
            if (!TextUtils.isEmpty(uriStr)) {
                if (uriStr.startsWith("content://")) {
                    currentTitle = Utils.getStringPref(context, "currentTitle");
                    currentAdapter = FolderAdapter.FolderAdapterFactory.restoreContentAdapter(context, uriStr, currentTitle);
                }
            }
        }
        showFolderAdapter(context, currentTitle, currentAdapter, -1, handler, null);
    }

    /**
     * Shares the timer and thread name used by showFolderAdapter; a running timer is reused.
     */
    private static void showAccessingToast(Activity context) {
        startAccessingToastTimer(context, "StorageAccessingToastTimer");
    }

    /**
     * 启动提示计时器
     **/
    private static void startAccessingToastTimer(final Context context, final String threadName) {
        // A running timer is reused. The first check comes after 1500 ms and then every 4000 ms.
        // While listings are in progress it shows the waiting toast; otherwise it cancels itself
        // and nulls the field, so the next call schedules a fresh timer.
        if (toastTimer == null) {
            toastTimer = new Timer(threadName);
            toastTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (accessingCount > 0) {
                        Utils.showWaitingToast(context);
                    } else {
                        if (toastTimer != null) {
                            toastTimer.cancel();
                        }
                        toastTimer = null;
                    }
                }
            }, 1500, 4000);
        }
    }

    /**
     * Package-level accessors to the timer and counter that the worker threads share.
     */
    static Timer getToastTimer() {
        return toastTimer;
    }

    static void setToastTimer(Timer timer) {
        StorageUtilUX.toastTimer = timer;
    }

    static int getAccessingCount() {
        return accessingCount;
    }

    /**
     * Returns the storage paths, cached for 60 seconds.
     */
    public static String[] getExternalStoragePaths(Context context) {
        // A null path array counts as not cached and is fetched again on the next call.
        // elapsedRealtime counts from boot, including sleep, and ignores wall-clock changes, so
        // setting the clock cannot stretch or cut the 60 s window.
        if (cachedStoragePaths == null
                || SystemClock.elapsedRealtime() - cachedStorageTime > 60_000) {
            cachedStoragePaths = StorageUtil.getStoragePaths(context);
            cachedStorageTime = SystemClock.elapsedRealtime();
        }
        return cachedStoragePaths;
    }

    /**
     * Returns boxed row indexes of true flags, e.g. {false, true, true} gives [1, 2]; null input
     * gives null.
     */
    private static List getCheckedIndexes(boolean[] allSelections) {
        if (allSelections == null) {
            return null;
        }
        final List checkedIndexes = new ArrayList();
        for (int i = 0; i < allSelections.length; i++) {
            if (allSelections[i]) {
                checkedIndexes.add(i);
            }
        }
        return checkedIndexes;
    }

    /**
     * Holds one Integer row per folder level entered from a dialog; a row is popped when row 0
     * leads back to the parent.
     */
    private static final Stack historyStack = new Stack();

    /**
     * Returns entry indexes whose names look related to s; a count of -1 or 0, or an empty s,
     * gives an empty list. When s is a media file name, only media entries are compared. An entry
     * matches if s is wholly its prefix, if they share five leading chars, or if they share two
     * and the entry's second char is above 255. E.g. IMG_0012.jpg matches IMG_0099.jpg through the
     * six shared chars IMG_00.
     */
    private static List findMatchingIndexes(String s, FolderAdapter adapter) {
        final List indexes = new ArrayList();
        final int count = adapter.count;
        if (count == -1 || count == 0 || s.isEmpty()) {
            return indexes;
        }
        final boolean isAudioVideo = Utils.isMediaFile(s, null);
        for (int i = 0; i < adapter.count; ++i) {
            String sj = adapter.getEntryName(i, false);
            if (isAudioVideo) {
                if (!Utils.isMediaFile(sj, null)) {
                    continue;
                }
            }
            int len = Utils.commonPrefixLength(sj, s);
            if (len == s.length() ||
                    (len >= 2 && sj.charAt(1) > 255) || (len >= 5)) {
                indexes.add(i);
            }
        }
        // 后缀相同的
        if (indexes.size() <= 1) {
            String sub = Utils.getFileExtension(s);
            if (sub != null) {
                sub = sub.toLowerCase();
                for (int i = 0; i < adapter.count; ++i) {
                    if (adapter.getEntryName(i, false).toLowerCase().endsWith(sub)) {
                        indexes.add(i);
                    }
                }
            }
        }
        return indexes;
    }

    /**
     * Returns entry indexes to suggest from the current checks. It returns null when the count is
     * unknown, the row count is not count + 1, or nothing is checked. Checked names sharing at
     * least three leading chars are replaced by that prefix as the single probe. E.g. track01.mp3
     * and track02.mp3 give track0, which findMatchingIndexes matches in every name starting with
     * it.
     */
    private static Set computeSelectionSet(FolderAdapter adapter, boolean[] allSelections) {
        Set sel = null;
        if (adapter.count != -1 && allSelections != null &&
                adapter.count + 1 == allSelections.length) {
            final List checkedIndexes = getCheckedIndexes(allSelections);
            if (checkedIndexes != null && !checkedIndexes.isEmpty()) {
                final List checked = adapter.getEntryNames(checkedIndexes);
                int n = Utils.getCommonPrefixLength(checked);
                if (n >= 3) {
                    String commonPrefix = ((String) checked.get(0)).substring(0, n);
                    checked.clear();
                    checked.add(commonPrefix);
                }
                sel = new HashSet();
                for (Object obj : checked) {
                    final List indexes = findMatchingIndexes((String) obj, adapter);
                    for (int i = 0; i < indexes.size(); ++i) {
                        sel.add(indexes.get(i));
                    }
                }
            }
        }
        return sel;
    }

    /**
     * Neutral-button action outside root mode. Rows in the suggested set toggle: each becomes
     * checked only if it lacks the prefix, is not hidden and was unchecked, while rows outside the
     * set keep their state. Without a set, or when the toggle leaves nothing checked, every row
     * becomes checked exactly when it is an unprefixed, visible media file that was not already
     * checked.
     */
    private static void refreshSelection(Activity context, AlertDialog.Builder builder, Handler handler, String title,
                                         FolderAdapter adapter, boolean[] selection, boolean[] disabled, boolean[] nonEmpty,
                                         DialogInterface.OnMultiChoiceClickListener itemListener) {
        final Set selectionSet = computeSelectionSet(adapter, selection);
        final int nn = selection.length;
        boolean[] selectedNew = Arrays.copyOf(selection, nn);
        if (selectionSet == null) {
            for (int ii = 0; ii < nn; ++ii) {
                String name = adapter.getItemName(ii);
                selectedNew[ii] = !name.startsWith("\uD83D\uDCC1  ") && !Utils.isHiddenFileName(name) &&
                        Utils.isMediaFile(name, null) && !selection[ii];
            }
        } else {
            for (Object indexObj : selectionSet) {
                final int index = (Integer) indexObj;
                // Set members are entry indexes, so one is added to reach the dialog row.
                String name = adapter.getItemName(index + 1);
                selectedNew[index + 1] = !name.startsWith("\uD83D\uDCC1  ") &&
                        !Utils.isHiddenFileName(name) && !selection[index + 1];
            }
            if (getCheckedIndexes(selectedNew).isEmpty()) {
                for (int ii = 0; ii < nn; ++ii) {
                    String name = adapter.getItemName(ii);
                    selectedNew[ii] = !name.startsWith("\uD83D\uDCC1  ") && !Utils.isHiddenFileName(name) &&
                            Utils.isMediaFile(name, null) && !selection[ii];
                }
            }
        }
        // Copied back into the same array because the listeners and button handlers captured it.
        System.arraycopy(selectedNew, 0, selection, 0, selectedNew.length);
        // Marks the list as nonempty, so the positive button sends the result.
        nonEmpty[0] = true;
        buildSelectionDialog(context, builder, handler, title, adapter, selection, disabled, nonEmpty, itemListener);
        showSelectionCount(context, selection);
    }

    /**
     * 选择一组文件中适量的媒体文件，最多为3个
     * 如果所有文件超过这个数量，则取消所有选择
     * 如果选择无效，则不进行任何选择
     **/
    private static boolean selectFilesLimited(boolean[] selection, String[] names) {
        // Prefixed rows keep their value; every other row is set to whether it is a visible media
        // file. The fourth such file clears all rows, prefixed ones too, and stops the scan. E.g.
        // two media names among the unprefixed rows are checked and true is returned; with four,
        // all rows end unchecked and false is returned.
        final int N = 3;
        int count = 0;
        boolean notSelect = false;
        for (int i = 0; i < selection.length; ++i) {
            if (!names[i].startsWith("\uD83D\uDCC1  ")) {
                final boolean important = !names[i].startsWith("\uD83D\uDCC1  ") &&
                        !Utils.isHiddenFileName(names[i]) && Utils.isMediaFile(names[i], null);
                selection[i] = important;
                count += important ? 1 : 0;
                if (count > N) {    // many files, even not selected
                    notSelect = true;
                    Arrays.fill(selection, false);
                    break;
                }
            }
        }
        return count > 0 && !notSelect;
    }

    /**
     * Negative-button action while disabled[0] is set. It adds the suggested rows to the current
     * checks without clearing any, and sets nonEmpty only when a suggestion exists. Clearing
     * disabled[0] makes the next negative press uncheck every row instead.
     */
    private static void updateSelection(Activity context, AlertDialog.Builder builder, Handler handler, String title,
                                        FolderAdapter adapter, boolean[] allSelections, boolean[] disabled, boolean[] nonEmpty,
                                        DialogInterface.OnMultiChoiceClickListener itemListener) {
        if (allSelections.length == adapter.count + 1) {
            final Set sel = computeSelectionSet(adapter, allSelections);
            if (sel != null) {
                if (!sel.isEmpty()) {
                    nonEmpty[0] = true;
                }
                for (Object obj : sel) {
                    allSelections[(Integer) obj + 1] = true;
                }
            }
        }
        disabled[0] = false;
        buildSelectionDialog(context, builder, handler, title, adapter, allSelections, disabled, nonEmpty, itemListener);
        showSelectionCount(context, allSelections);
    }

    /**
     * Sends message 1 with a Pair of the selected entries and the adapter's root URI. A row count
     * other than count + 1 sends nothing.
     */
    private static void sendSelectionResult(boolean[] selection, FolderAdapter adapter,
                                            Handler handler) {
        if (selection.length == adapter.count + 1) {
            final List sel = adapter.getSelectedEntries(selection);
            handler.obtainMessage(1, new Pair(sel, adapter.getRootUri())).sendToTarget();
        }
    }

    /**
     * Applied by getRootAdapter to root lists built after this call.
     */
    public static void setDefaultBadgeProvider(FolderAdapter.IBadgeProvider provider) {
        FolderAdapter.FolderAdapterFactory.badgeProvider = provider;
    }

    private static List extraAdapters = null;

    /**
     * Appended after the storage roots by later getRootAdapter calls; null adds none.
     */
    public static void setAdapters(List extra) {
        extraAdapters = extra;
    }

    /**
     * Builds and shows a fresh dialog from the shared builder each time, setting the key listener
     * on that builder again before every create. State lives in the caller's arrays: selection
     * holds one flag per row, nonEmpty decides whether positive sends or opens row 0, and disabled
     * decides whether negative extends or clears the checks. In root mode, with no title from the
     * caller or the adapter, neutral sends message 5, negative sends 6 and a negative long press
     * sends 7.
     */
    private static void buildSelectionDialog(Activity context, AlertDialog.Builder builder,
                                             final Handler handler, String title, FolderAdapter adapter, boolean[] selection,
                                             boolean[] disabled, boolean[] nonEmpty,
                                             DialogInterface.OnMultiChoiceClickListener itemListener) {
        builder.setOnKeyListener((DialogInterface.OnKeyListener) (di, keyCode, event) -> {
            // D-pad left moves focus to the buttons. D-pad right cancels and sends the current
            // selection whatever nonEmpty holds. Other keys fall through to the default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && di instanceof AlertDialog) {
                AlertDialog dlg = (AlertDialog) di;
                if (dlg.getListView() != null && dlg.getListView().hasFocus() &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        Utils.focusDialogButton(dlg);
                    } else {
                        di.cancel();
                        sendSelectionResult(selection, adapter, handler);
                    }
                    return true;
                }
            }
            return false;
        });
        String titleStr = title;
        boolean isRootMode = false;
        // Title fallback: the caller's title, then the adapter's dialog title. If both are null,
        // the fixed title is used and the dialog runs in root mode.
        if (titleStr == null) {
            titleStr = adapter.getDialogTitle(context.getString(R.string.common_A), true);
        }
        if (titleStr == null) {
            titleStr = context.getString(R.string.common_F);
            isRootMode = true;
        }
        final String title1 = titleStr;
        final String[] names = adapter.getItemNames();
        // The positive label reads OK only when the selection counts as nonempty.
        String okText = context.getString(nonEmpty[0] ? android.R.string.ok : R.string.common_g) + " >";
        String noText = null;
        String titleSuffix = null;
        if (isRootMode) {
            noText = context.getString(R.string.l);
            titleSuffix = "\uD83C\uDF1F";
        } else {
            // Outside root mode, the negative button appears only when the adapter has a root URI,
            // and so does the title suffix, whose text follows disabled[0].
            noText = adapter.getRootUri() == null? null: context.getString(R.string.common_o);
            if (adapter.getRootUri() != null) {
                titleSuffix = context.getString(disabled[0] ? R.string.common_p : R.string.m);
            }
        }
        final boolean[] rootMode = new boolean[]{isRootMode};
        // Records the check before forwarding, then marks the state as touched. nonEmpty and
        // disabled become true and the buttons are relabelled to match, without rebuilding the
        // dialog.
        final DialogInterface.OnMultiChoiceClickListener itemListener1 = (di, index, on) -> {
            selection[index] = on;
            itemListener.onClick(di, index, on);
            nonEmpty[0] = true;
            disabled[0] = true;
            AlertDialog dlg = (AlertDialog) di;
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.common_p);
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getString(android.R.string.ok) + " >");
        };
        final AlertDialog dlg = Utils.createMultiChoiceDialog(builder, title1, names, selection, okText, noText, titleSuffix,
                false, itemListener1, (DialogInterface.OnClickListener)
                        (d, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (nonEmpty[0]) {      // ok
                                    sendSelectionResult(selection, adapter, handler);
                                } else {                // '>'
                                    // With nothing chosen, positive acts as a forward step: row 0
                                    // is checked and the item listener runs as if it had been
                                    // clicked.
                                    selection[0] = true;
                                    itemListener.onClick(d, 0, true);
                                }
                            }
                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                if (rootMode[0]) { // root mode
                                    handler.obtainMessage(5).sendToTarget();
                                } else {    // 更新选择状态
                                    refreshSelection(context, builder, handler, title1, adapter, selection, disabled, nonEmpty, itemListener);
                                }
                            }
                            // Outside root mode the negative button alternates. While disabled it
                            // extends the checks through updateSelection, which clears disabled;
                            // otherwise it unchecks every row, sets disabled and rebuilds the
                            // dialog.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                if (rootMode[0]) { // root mode
                                    handler.obtainMessage(6).sendToTarget();
                                } else if (disabled[0]){
                                    updateSelection(context, builder, handler, title1, adapter, selection, disabled, nonEmpty, itemListener);
                                } else {
                                    Arrays.fill(selection, false);
                                    disabled[0] = true;
                                    buildSelectionDialog(context, builder, handler, title1, adapter, selection, disabled, nonEmpty, itemListener);
                                }
                            }
                        }, null
        );
        // Holds the negative button. Its long press is consumed in every mode but sends message 7
        // only in root mode.
        final Button neutralButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        neutralButton.setOnLongClickListener(v -> {
            if (rootMode[0]) { // root mode
                handler.obtainMessage(7).sendToTarget();
            }
            return true;
        });
        // Looks up the platform's alertTitle view id by name. getIdentifier returns 0 when the id
        // is absent, and then the title gets no click action.
        final int id = context.getResources().getIdentifier("alertTitle", "id", "android");
        if (id > 0) {
            final TextView titleView = (TextView) dlg.findViewById(id);
            if (titleView != null) {
                titleView.setOnClickListener(v -> {
                    // Title taps toggle the two-char suffix: adding it sends message 3 with the
                    // adapter, and removing it sends 4. Adapters without a URI ignore taps. Two
                    // spaces are ensured before a newly added suffix.
                    if (adapter.getUri() == null) {
                        return;
                    }
                    final String titleStr1 = titleView.getText().toString();
                    final boolean isFolder;
                    String newTitle;
                    if (titleStr1.endsWith("\uD83C\uDF1F")) {
                        isFolder = false;
                        newTitle = titleStr1.substring(0, titleStr1.length() - 2);
                    } else {
                        isFolder = true;
                        newTitle = titleStr1;
                        if (!newTitle.endsWith("  ")) {
                            newTitle += "  ";
                        }
                        newTitle += "\uD83C\uDF1F";
                    }
                    titleView.setText(newTitle);
                    final int label = isFolder ? 3 : 4;
                    handler.obtainMessage(label, adapter).sendToTarget();
                });
                titleView.setClickable(true);
            }
        }

        dlg.getListView().requestFocus();   // to handle key events for dialog

        // Reports the initial checks under the same three-of-six rule.
        showSelectionCount(context, selection);
    }
}
