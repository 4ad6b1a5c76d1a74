package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.ui.CaptionStyleCompat;
import cn.valvonex.common.LiveHandler;
import cn.valvonex.common.StorageFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class Utils {
    private static final String logTag;
    public static final Handler mainHandler;
    private static List itemList;
    private static List pendingItems;
    public static Intent pendingIntent;

    /**
     * Adapts a DataSource that is already open to InputStream. length is the value open reported,
     * -1 when unknown, and close closes the source.
     */
    public static class DataSourceInputStream extends InputStream {
        DataSource dataSource;
        long length;
        byte[] singleByte = new byte[1];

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
            int read = dataSource.read(singleByte, 0, 1);
            // The mask turns the signed byte into 0..255, as InputStream.read requires. Without it
            // a byte of 0xFF would come back as -1 and be read as end of stream.
            return read == 1 ? (singleByte[0] & 0xFF) : -1;
        }

        @Override
        public int read(byte[] bArr, int i, int i2) throws IOException {
            // Media3 signals end of input with C.RESULT_END_OF_INPUT, which is -1, so the result
            // already has InputStream's meaning.
            return dataSource.read(bArr, i, i2);
        }
    }

    public static void copyFileAsync(Context activity, Uri srcUri, String destDirUrl, Uri destFileUri, DataSource.Factory factory, Handler handler) {
        // On the main thread the copy moves to a new thread. From any other thread it runs inline
        // and blocks the caller until it is done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> copyFileBlocking(activity, srcUri, destDirUrl, destFileUri, factory, false, handler)).start();
        } else {
            copyFileBlocking(activity, srcUri, destDirUrl, destFileUri, factory, false, handler);
        }
    }

    public static void copyFile(Context activity, Uri srcUri, String destDirUrl, Uri destFileUri, Handler handler) {
        copyFileAsync(activity, srcUri, destDirUrl, destFileUri, null, handler);
    }

    private static boolean copyStream(Context context, Uri srcUri, StorageFile destFile, DataSource.Factory factory, String notice, boolean silent, Handler handler) {
        if (srcUri == null) {
            if (!silent) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.A1, true);
            }
            return false;
        }
        long size = destFile.getSize();
        boolean success = false;
        boolean interrupt = false;
        OutputStream outputStream = null;
        DataSourceInputStream dsInputStream = null;
        try {
            dsInputStream = openStream(context, srcUri, factory, 59999999999L);
            if (dsInputStream == null) {
                if (!silent) {
                    cn.valvonex.common.Utils.showToast(context, R.string.A1);
                }
            } else {
                // A destination of the same known size counts as already copied
                if (dsInputStream.length != -1 && size == dsInputStream.length) {
                    success = true;
                } else {
                    outputStream = destFile.openOutputStream2(context);
                }
                if (outputStream == null && !success && !silent) {
                    cn.valvonex.common.Utils.showToastRes(context, R.string.A1, true);
                }
            }
            // Progress reaches the handler as what 1 with the total length (-1 when unknown), then
            // what 2 with the bytes copied so far, and finally 3 on success or 4 on failure.
            if (dsInputStream != null && outputStream != null) {
                if (handler != null) {
                    handler.obtainMessage(1, Long.valueOf(dsInputStream.length)).sendToTarget();
                }
                long lastTime = System.currentTimeMillis();
                byte[] buffer = new byte[65536];
                long readLength = 0;
                while (!interrupt) {
                    int read = dsInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    readLength += read;
                    // Progress and the stop check run at most once a second. A stop request
                    // therefore takes effect only at the next report, after up to about a second
                    // of further copying.
                    if (handler != null && System.currentTimeMillis() - lastTime > 1000) {
                        lastTime = System.currentTimeMillis();
                        handler.obtainMessage(2, Long.valueOf(readLength)).sendToTarget();
                        // A live handler reports a stop request through a non-null value
                        if ((handler instanceof LiveHandler) && ((LiveHandler) handler).getStopRequest() != null) {
                            interrupt = true;
                        }
                    }
                }
                // An interrupted copy leaves a partial destination and counts as a failure.
                success = !interrupt;
                outputStream.flush();
            }
            if (interrupt && !silent) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.w1, true);
            }
            if (success && !silent) {
                cn.valvonex.common.Utils.showToastMessage(context, notice != null ? notice : context.getString(R.string.x1), true);
            }
        } catch (Exception e) {
            if (!silent) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.z1, true);
            }
        } finally {
            // Each stream is closed in its own try, so a failing close of one still closes the
            // other.
            if (dsInputStream != null) {
                try {
                    dsInputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The final message is sent only after both streams are closed, including when an
        // exception was caught.
        if (handler != null) {
            handler.obtainMessage(success ? 3 : 4).sendToTarget();
        }
        return success;
    }

    public static long[] getRangeFromJson(org.json.JSONObject playList, int position) {
        long[] range = getRangeAt(playList, position);
        // Both values are scaled by 1000, so {5, 30} gives {5000, 30000}. A negative start or a
        // second value of 0 or less yields {-1, 0}, meaning no range.
        if (range != null && range.length == 2 && range[0] >= 0 && range[1] > 0) {
            return new long[]{range[0] * 1000, range[1] * 1000};
        }
        return new long[]{-1, 0};
    }

    public static long[] getRangeExtra(Intent intent, int position) {
        long[] range = {-1, 0};
        if (intent != null && intent.hasExtra("range_list")) {
            long[] ranges = intent.getLongArrayExtra("range_list");
            // range_list holds flat pairs, so entry n uses indices 2n and 2n+1. For position 2 the
            // array needs at least 6 values, and {10, 40} at indices 4 and 5 gives {10000, 40000}.
            // A start of -1 marks an entry without a range.
            if (ranges != null && ranges.length >= (position * 2) + 2 && ranges[position * 2] != -1) {
                range = new long[]{ranges[position * 2] * 1000, ranges[(position * 2) + 1] * 1000};
            }
        }
        return range;
    }

    /**
     * headers_list gives headers per position. The single headers extra is a fallback only for
     * position 0 and for negative positions, and a negative position skips headers_list entirely.
     * An empty array is returned as null, and intent must not be null.
     */
    public static String[] getHeadersExtra(Intent intent, int position) {
        if (position >= 0) {
            Object headersList = intent.getSerializableExtra("headers_list");
            if ((headersList instanceof String[][]) && position < ((String[][]) headersList).length) {
                return ((String[][]) headersList)[position];
            }
        }
        if (position >= 0 && position != 0) {
            return null;
        }
        String[] headers = intent.getStringArrayExtra("headers");
        return headers != null && headers.length > 0 ? headers : null;
    }

    public static String[] getHeaders(MediaItem mediaItem) {
        String[] headers;
        if (mediaItem != null
                && mediaItem.mediaMetadata != null
                && mediaItem.mediaMetadata.extras != null
                && mediaItem.mediaMetadata.extras.containsKey("headers")
                && (headers = mediaItem.mediaMetadata.extras.getStringArray("headers")) != null
                && headers.length > 0) {
            return headers;
        }
        return null;
    }

    public static DataSourceInputStream openStreamWithHeaders(Context context, Uri uri, String[] headers, long position, long byteSize, long expectedLength) {
        return openDataSource(context, createDataSourceFactory(context, uri, headers, null), uri, position, byteSize, expectedLength);
    }

    public static DataSourceInputStream openDataSource(Context context, DataSource.Factory factory, Uri uri, long position, long byteSize, long expectedLength) {
        try {
            DataSource source;
            if (factory == null) {
                // The second argument allows redirects between http and https.
                source = new DefaultDataSource(context, true);
            } else {
                source = factory.createDataSource();
            }
            // byteSize is the number of bytes to read from position, and C.LENGTH_UNSET (-1) reads
            // to the end. open returns the resolved length, or -1 when it is unknown.
            long length = source.open(new DataSpec(uri, position, byteSize));
            // An expectedLength of -1 disables the check. Otherwise an unknown length, or one
            // above the limit, is refused and the source is closed before null is returned.
            if (expectedLength != -1 && (length == -1 || length > expectedLength)) {
                source.close();
                Log.w(logTag, uri + " length is " + length);
                return null;
            }
            return new DataSourceInputStream(source, length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long[] getClippingRange(MediaItem mediaItem) {
        long[] range = {-1, 0};
        if (!hasClipping(mediaItem)) {
            return range;
        }
        // The result is {start, end - start} in the clipping configuration's own units. It is {-1,
        // 0} when hasClipping is false.
        long start = mediaItem.clippingConfiguration.c;
        long duration = mediaItem.clippingConfiguration.x - start;
        range[0] = start;
        range[1] = duration;
        return range;
    }

    public static long[] getClippingRangeMs(MediaItem mediaItem) {
        return scaleToMillis(getClippingRange(mediaItem));
    }

    public static boolean isClipped(MediaItem mediaItem) {
        // True only when a clipping configuration exists and its Y, X and T flags are all set.
        return (mediaItem == null
                || mediaItem.clippingConfiguration == null
                || !mediaItem.clippingConfiguration.Y
                || !mediaItem.clippingConfiguration.X
                || !mediaItem.clippingConfiguration.T) ? false : true;
    }

    public static boolean isCurrentItemClipped(Player player) {
        return hasClipping(getCurrentMediaItem(player));
    }

    public static boolean isLauncherIntent(Intent intent) {
        // Requires the MAIN action plus at least one of three launcher categories. An intent with
        // no categories never counts.
        return intent != null && "android.intent.action.MAIN".equals(intent.getAction())
                && intent.getCategories() != null
                && (intent.getCategories().contains("android.intent.category.LAUNCHER")
                || intent.getCategories().contains("android.intent.category.LEANBACK_LAUNCHER")
                || intent.getCategories().contains("android.intent.category.MULTIWINDOW_LAUNCHER"));
    }

    /**
     * Runs on a new thread and answers with one message to handler. what is -1 when no URI was
     * found, 1 when URIs were found, and 2 when every name has the extension cue. Only type 2 sets
     * obj, to a Pair of the URI and name arrays.
     */
    public static void resolveUrisAsync(Context context, Intent intent, Handler handler) {
        new Thread(() -> {
            Uri[] uris;
            String[] names;
            int type = -1;
            Object params = null;
            if (intent != null) {
                uris = getIntentUris(intent);
                // The intent data is used only when getIntentUris returns null, not when it
                // returns an empty array.
                if (uris == null && intent.getData() != null) {
                    uris = new Uri[]{intent.getData()};
                }
                if (uris != null && uris.length > 0) {
                    type = 1;
                    names = new String[uris.length];
                    String[] exts = new String[uris.length];
                    int index = 0;
                    for (Uri uri : uris) {
                        names[index] = getDisplayName(context, uri, null);
                        String ext = cn.valvonex.common.Utils.getUrlFileExtension(names[index]).toLowerCase();
                        exts[index] = ext;
                        index++;
                    }
                    if (cn.valvonex.common.Utils.allEqualTo(exts, "cue")) {
                        params = new Pair(uris, names);
                        type = 2;
                    }
                }
            }
            handler.obtainMessage(type, params).sendToTarget();
        }).start();
    }

    public static void downloadSubtitle(Activity activity, AlertDialog.Builder builder, Uri fileUri, String initialName) {
        cn.valvonex.common.Utils.showSimpleInputDialog(activity, shouldSkipUnpack(activity) ? null : activity.getString(R.string.D2), activity.getString(R.string.s1), null, false, new Handler(msg -> {
            if (msg.what == 1) {
                new Thread(() -> {
                    Object obj = msg.obj;
                    String folderName = obj instanceof String ? (String) obj : null;
                    // An empty folder name is passed on as null.
                    boolean result = unpackUri(activity, fileUri, Utils.getUnzippedDir(activity), true, folderName != null && folderName.isEmpty() ? null : folderName, true);
                    if (result) {
                        // Opening the folder is posted to the main looper because unpacking runs
                        // on a worker thread.
                        new Handler(Looper.getMainLooper()).post(() -> openSubtitleFolder(activity));
                        cn.valvonex.common.Utils.showToastRes(activity, R.string.B2, true);
                        cn.valvonex.common.Utils.showToastRes(activity, R.string.C2, true);
                    } else {
                        cn.valvonex.common.Utils.showToastRes(activity, R.string.z2, false);
                    }
                }).start();
            }
            return true;
        }));
    }

    public static CaptionStyleCompat createCaptionStyle() {
        // Integer.MIN_VALUE as the edge colour is 0x80000000, which is black at half opacity. The
        // null typeface keeps the default.
        return new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Integer.MIN_VALUE, null);
    }

    private static void showSingleTrackPicker(Activity activity, BLCollection playList, String groupKey, boolean byName, boolean byTitle, int[] currentIndex, int[] readIndex, Handler handler) {
        showTrackPicker(activity, playList, groupKey, byName, byTitle, false, currentIndex, readIndex, null, handler);
    }

    private static void showCollectionNotice(Activity activity, BLCollection playList, String groupKey) {
        showSingleTrackPicker(activity, playList, groupKey, true, false, new int[]{-1}, new int[]{-1}, null);
    }

    public static void showChoiceDialog(Activity activity, BLCollection playList, String groupKey, int[] currentIndex, boolean showMore, Handler handler, Handler handler2, Handler handler3) {
        // currentIndex is a one-element holder read at [0]. When there are no track names, nothing
        // is shown.
        String[] trackNames = playList.getTrackNames(activity, groupKey, currentIndex[0]);
        if (trackNames == null) {
            return;
        }
        // Null names become empty strings, so the dialog gets no null items.
        String[] items = cn.valvonex.common.Utils.fillNullElements(trackNames, "");
        String message = groupKey + "/" + playList.getTitleAtIn(groupKey, currentIndex[0]);
        String negativeText = showMore ? null : activity.getString(R.string.x);
        String positiveText = activity.getString(R.string.o);
        if (showMore) {
            cn.valvonex.common.Utils.showConfirmChoiceDialog(activity, newDialogBuilder(activity), new Handler(msg -> {
                Object obj;
                if (msg.what == 1 && (obj = msg.obj) instanceof Pair) {
                    boolean[] checked = (boolean[]) ((Pair) obj).first;
                    // With a handler, the choice goes to it as Pair(index, checked flags). Without
                    // one, the collection is opened here and handler2 is notified.
                    if (handler != null) {
                        handler.obtainMessage(1, new Pair(Integer.valueOf(currentIndex[0]), checked)).sendToTarget();
                    } else {
                        openCollectionIntent(activity, playList, groupKey, currentIndex[0], checked);
                        if (handler2 != null) {
                            handler2.obtainMessage(1).sendToTarget();
                        }
                    }
                }
                return true;
            }), true, message, null, null, items, new boolean[items.length], null);
        } else {
            cn.valvonex.common.Utils.showSingleChoiceDialog(newDialogBuilder(activity), activity.getString(R.string.s3, message), items, -1, true, positiveText, negativeText, (dialogInterface, i) -> {
                // -3 is DialogInterface.BUTTON_NEUTRAL and reopens the dialog with showMore
                // flipped. -1 is BUTTON_POSITIVE.
                if (i == -3) {
                    showChoiceDialog(activity, playList, groupKey, currentIndex, !showMore, handler, handler2, handler3);
                } else {
                    if (i == -1 && handler3 != null) {
                        handler3.obtainMessage(1).sendToTarget();
                    }
                }
            }, (dialogInterface, i) -> {
                if (handler != null) {
                    handler.obtainMessage(1, i).sendToTarget();
                } else {
                    openExternalPlayer(activity, playList, groupKey, currentIndex[0], i);
                    if (handler2 != null) {
                        handler2.obtainMessage(1).sendToTarget();
                    }
                }
            }, null);
        }
    }

    public static void showSelectionDialog(Activity activity, BLCollection playList, String groupKey, int[] currentIndex, int[] readIndex, boolean byName, boolean byTitle, Handler handler, cn.valvonex.common.Utils.DialogSelectCallbackInterface dialogSelectCallbackInterface) {
        String[] groupNames = cn.valvonex.common.Utils.prefixItemsEqualTo(playList.getNames(), groupKey, "\u25b6\ufe0f ");
        cn.valvonex.common.Utils.showSingleChoiceDialog(newDialogBuilder(activity), activity.getString(R.string.W), groupNames, -1, true, null, activity.getString(R.string.W0), new SelectionClickListener(activity, playList, currentIndex, readIndex, byName, byTitle, handler, groupKey, dialogSelectCallbackInterface), dialogSelectCallbackInterface, null);
    }

    public static void onSelectionDialogClick(Activity activity, BLCollection playList, int[] currentIndex, int[] readIndex, boolean byName, boolean byTitle, Handler handler, String groupKey, cn.valvonex.common.Utils.DialogSelectCallbackInterface dialogSelectCallbackInterface, DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Reopen the selection dialog once the new-name dialog is done
            showNewNameDialog(activity, playList, currentIndex, readIndex, byName, byTitle, handler, new Handler(Looper.myLooper(), msg -> {
                showSelectionDialog(activity, playList, groupKey, currentIndex, readIndex, byName, byTitle, handler, dialogSelectCallbackInterface);
                return true;
            }));
        }
    }

    public static void showTrackPicker(Activity activity, BLCollection playList, String groupKey, boolean byName, boolean byTitle, boolean isGroups, int[] currentIndex, int[] readIndex, Handler handler, Handler handler2) {
        // readIndex must be a one-element array, or nothing is shown.
        if (readIndex == null || readIndex.length != 1) {
            return;
        }
        String[] names = playList.getTitles(groupKey, "");
        // With a handler and no titles, what 0 is posted instead of showing a dialog.
        if (handler != null && names.length == 0) {
            handler.obtainMessage(0).sendToTarget();
            return;
        }
        // The dialog works on a copy of the start index, so its listeners read the index it opened
        // with. readIndex[0] is only changed just before reopening on a neighbour.
        int[] iArr = new int[]{readIndex[0]};
        AlertDialog.Builder builder = newDialogBuilder(activity);
        String label = names.length == 0 && !isGroups ? null : activity.getString(isGroups
                ? R.string.z
                : iArr[0] >= 0 ? R.string.V0 : R.string.p2);
        // OK is offered only when the start index lies inside the titles.
        String positive = activity.getString((iArr[0] >= 0 && iArr[0] < names.length) ? android.R.string.ok : R.string.o);
        String negative = activity.getString(R.string.Y2);
        final AlertDialog dialog = cn.valvonex.common.Utils.buildSingleChoiceDialog(builder, groupKey, names, iArr[0], positive, label, negative, false,
                new TrackChoiceListener(iArr, isGroups, activity, readIndex, byTitle, handler, playList, groupKey, handler2, byName, currentIndex),
                new TrackCancelListener(byTitle, handler, iArr, activity, playList, groupKey, handler2, names, readIndex, currentIndex, byName, isGroups),
                null);
        // The negative button is enabled only when the start index is 0 or more.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(iArr[0] >= 0);
        // Left/right on the checked item moves to the neighbouring entry
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Only key-up is handled. Returning true consumes the key so the list does not also
            // move. A key on an unchecked row just moves focus to the buttons.
            if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (dialogInterface instanceof AlertDialog)) {
                AlertDialog altDialog = (AlertDialog) dialogInterface;
                ListView list = altDialog.getListView();
                if (list != null && list.hasFocus()) {
                    if (list.isItemChecked(list.getSelectedItemPosition())) {
                        dialogInterface.cancel();
                        int nextIndex = playList.findNextIndex(groupKey, iArr[0], keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
                        // When there is no neighbour, the dialog stays cancelled and the key is
                        // still consumed.
                        if (nextIndex >= 0) {
                            readIndex[0] = nextIndex;
                            showTrackPicker(activity, playList, groupKey, byName, byTitle, isGroups, currentIndex, readIndex, handler, handler2);
                            return true;
                        }
                    } else {
                        cn.valvonex.common.Utils.focusDialogButton(altDialog);
                    }
                    return true;
                }
            }
            return false;
        });
        if (names.length > 0) {
            View titleView = cn.valvonex.common.Utils.getAlertTitleView(dialog);
            if (titleView instanceof TextView) {
                String str = activity.getString(R.string.R0, groupKey);
                if (Util.R0(activity)) {
                    str += "  ( \u21fd \u21fe : \u2195 )";
                } else {
                    str += "  (\ud83d\udc48\ud83d\udc49: \u2195 )";
                }
                ((TextView) titleView).setText(str);
            }
            // Touching the left or right half of the title moves to the neighbouring entry
            cn.valvonex.common.Utils.setDialogListeners(dialog, null, null, (v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN && iArr[0] >= 0) {
                    int halfWidth = titleView.getWidth() / 2;
                    dialog.cancel();
                    // A touch on the left half passes true, as the left key does.
                    int nextIndex = playList.findNextIndex(groupKey, iArr[0], event.getX() < halfWidth);
                    if (nextIndex >= 0) {
                        readIndex[0] = nextIndex;
                        showTrackPicker(activity, playList, groupKey, byName, byTitle, isGroups, currentIndex, readIndex, handler, null);
                    }
                    return true;
                }
                return false;
            });
        }
    }

    public static Uri getDefaultArtworkUri(Context context) {
        return Uri.parse("android.resource://" + (context.getPackageName() + "/" + R.drawable.g));
    }

    public static boolean isFileNameLike(String str) {
        // A match needs a dot, no space, separator or slash, and at most 12 characters. "ep01.srt"
        // passes, "my movie.srt" fails on the space, and any 13-character name fails on length.
        return str.contains(".")
                && !str.contains(" ")
                && !str.contains(cn.valvonex.common.Utils.separator)
                && !str.contains("\\")
                && !str.contains("/")
                && str.length() <= 12;
    }

    public static String getDisplayName(Context context, Uri uri, String str) {
        String uriName = cn.valvonex.common.Utils.getUriName(context, uri);
        // str is returned when the URI name is null or empty.
        return TextUtils.isEmpty(uriName) ? str : uriName;
    }

    public static void openSubtitleFolder(Activity activity) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".subtitles/"), "vnd.android.document/directory");
        List<ResolveInfo> queryIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // When no activity matches, or starting one fails, a toast is shown instead.
        if (!queryIntentActivities.isEmpty()) {
            ActivityInfo resolveActivityInfo = queryIntentActivities.get(0).activityInfo;
            // For a resolver whose package starts with com.google.android., its activity is
            // started by explicit class with MAIN, which drops the folder URI.
            if (resolveActivityInfo.packageName.startsWith("com.google.android.")) {
                Intent startIntent = new Intent("android.intent.action.MAIN");
                startIntent.setClassName(resolveActivityInfo.packageName, resolveActivityInfo.name);
                intent = startIntent;
            }
            try {
                cn.valvonex.common.Utils.startIntent(activity, intent, null);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.U1, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.U1, Toast.LENGTH_LONG).show();
        }
    }
}
