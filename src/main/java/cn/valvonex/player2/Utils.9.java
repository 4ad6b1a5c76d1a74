package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import cn.valvonex.common.HttpHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Utility methods shared by the playback components.
 */
@SuppressWarnings("all")
public class Utils {

    public static final Handler mainHandler;
    private static final String logTag;
    public static IMediaItemOnErrorResolver errorResolver;
    public static Intent pendingIntent;
    private static List itemList;
    private static List pendingItems;

    /**
     * Shows a confirm-choice dialog for the given items and applies the confirmed selection to the
     * playing queue.
     */
    public static void showTrackMenu(final IPlaybackActivityContext cx, String[] items, boolean[] checked) {
        final Player p = cx.getPlayer();
        // Must be called on a thread with a Looper, since the dialog's results are delivered to
        // this Handler on that looper. Messages whose obj is not a Pair are ignored.
        final Handler h = new Handler(Looper.myLooper(), msg -> {
            if (msg.obj instanceof Pair) {
                final boolean[] checked2 = (boolean[]) ((Pair) msg.obj).first;
                try {
                    if (msg.what == 1 && checked2 != null && checked2.length > 0) {
                        final int index = p.x0();
                        int first = cn.valvonex.common.Utils.findCheckedIndex(checked2, index, true);
                        // With no usable checked entry, nothing is applied and the same menu
                        // reopens with the original items and checks.
                        if (first == -1) {
                            cn.valvonex.common.Utils.showToast(cx.getContext(), R.string.R);
                            showTrackMenu(cx, items, checked);
                            return true;
                        }
                        final int[] indices = cx.getIndices();
                        if (first != index) {     // selection has been changed
                            seekToIndex(p, first, 0, indices);
                        }
                        for (int n = checked2.length - 1; n >= 0; n--) {
                            if (!checked2[n]) {
                                moveItem(cx, n, 1, indices);
                            }
                        }

                        final ArrayAdapter adapter = cx.getAdapter();
                        boolean[] current = new boolean[adapter.getCount()];
                        // The follow-up dialog opens with a single entry marked at p.x0(). The
                        // array is sized from the adapter, so that index must be below the adapter
                        // count.
                        current[p.x0()] = true;

                        Utils.showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, true), current, false, new int[][]{null});
                    }

                    if (msg.what == 2) {
                        resolveAndPlay(cx, items, checked);
                    }

                } catch (Exception e) {
                    // Any failure while applying shows a toast, and the message is still reported
                    // as handled.
                    cn.valvonex.common.Utils.showToastRes(cx.getContext(), R.string.b, false);
                }
            }

            return true;
        });

        String dialogTitle = cx.getString(R.string.V);
        String positiveButton = cx.getString(R.string.t);
        String negativeButton = cx.getString(R.string.U);

        cn.valvonex.common.Utils.showConfirmChoiceDialog(cx.getActivity(), createAlertDialogBuilder(cx), h, true, dialogTitle, positiveButton, negativeButton, items, checked, null);
    }

    public static MediaItem.ClippingConfiguration buildClipping(long start, long end, boolean hasRange) {
        MediaItem.ClippingConfiguration clip =
                new MediaItem.ClippingConfiguration.Builder()
                        .m(start)
                        .i(end)
                        .n(hasRange)
                        .j(hasRange)
                        .k(hasRange)
                        .f();

        return clip;
    }

    public static Format getFormat(Player p, int n) {
        if (p != null && p.isCommandAvailable(Player.COMMAND_GET_TRACKS)) {

            return getSelectedFormat(p.getCurrentTracks(), n);

        }

        return null;
    }

    /**
     * Hashes the concatenation of strings when the array is non-empty, otherwise string; null
     * gives 0. No separator is added, so {"ab","c"} and {"a","bc"} hash alike.
     */
    public static int hashOf(String[] strings, String string) {
        if (strings != null && strings.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (final String string2 : strings) {
                sb.append(string2);
            }
            string = sb.toString();
        }
        return string == null ? 0 : string.hashCode();
    }

    /**
     * Returns getTotalDuration for the player and the context's indices.
     */
    public static long getSeekPosition(final IPlaybackContext cx) {
        Player p = cx.getPlayer();
        int[] indices = cx.getIndices();
        return getTotalDuration(p, indices);
    }

    /**
     * reverse selected items
     */
    public static boolean reverseOrder(IPlaybackActivityContext cx, boolean[] checked) {

        if (checked == null || checked.length <= 1) {
            return false;
        }

        final Player player = cx.getPlayer();

        // Nothing changes unless the player allows both commands and its O0() equals
        // checked.length.
        if (player == null || !player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS) || !player.isCommandAvailable(Player.COMMAND_GET_TIMELINE) || player.O0() != checked.length) {
            cn.valvonex.common.Utils.showToast(cx.getContext(), R.string.b);
            return false;
        }

        final List<Integer> l = cn.valvonex.common.Utils.getCheckedIndices(checked);
        // With fewer than two checked items the whole list is the range. Otherwise the range runs
        // from the first to the last checked index, unchecked items between them included. For
        // example, checked at 1 and 4 of 6 gives start 1 and end 4.
        int start = 0, end = checked.length - 1;

        if (l.size() >= 2) {
            start = l.get(0);
            end = l.get(l.size() - 1);
        }

        for (int i = 0; i <= end - start; i++) {
            player.A0(start, end - i);

            // Only the first half of the range swaps flags, so each mirrored pair is swapped once.
            // For start 1 and end 4 that is (1,4) then (2,3).
            if (i < (end + 1 - start) / 2) {
                boolean b = checked[i + start];
                checked[i + start] = checked[end - i];
                checked[end - i] = b;
            }
        }

        cx.notifyChanged();

        return true;
    }

    /**
     * Every action reopens this dialog with fresh item texts. In deleteOnly mode a tap picks a
     * target position. indicesHolder is a one-slot holder handed unchanged to every reopened
     * dialog, so its slot decides the neutral action across reopenings.
     */
    public static void showSelectDialog(final IPlaybackActivityContext cx, String[] items, boolean[] checked, boolean deleteOnly, final int[][] indicesHolder) {
        final Player p = cx.getPlayer();

        if (p == null || !p.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
            return;
        }

        // _checked tracks the live choices, and the caller's array only gives the initial state.
        final boolean[] _checked = checked.clone();
        List<Integer> _selectedIndex = cn.valvonex.common.Utils.getCheckedIndices(_checked);

        // These labels must match the ones recomputed in the item listener below. Neutral shows F
        // or A (by indicesHolder[0]) when nothing is selected, otherwise H2. Negative shows r3 for
        // exactly two selected, h3 for more, and g3 otherwise.
        cn.valvonex.common.Utils.showMultiChoiceDialog(Utils.createAlertDialogBuilder(cx), cx.getString(deleteOnly ? R.string.n2 : R.string.o2),
                items,
                cx.getString(deleteOnly ? R.string.f2 : android.R.string.ok),
                deleteOnly ? null : cx.getString(_selectedIndex.size() == 0 ? (indicesHolder[0] != null ? R.string.F : R.string.A) : R.string.H2),
                deleteOnly ? null : cx.getString(_selectedIndex.size() == 2 ? R.string.r3 : (_selectedIndex.size() > 2 ? R.string.h3 : R.string.g3)),

                checked,
                false,
                !deleteOnly, (dialog, which, isChecked) -> {

                    if (deleteOnly) {

                        // In deleteOnly mode a tap moves the checked items to position which, then
                        // the normal dialog returns.
                        dialog.cancel();

                        moveItemsAndRefresh(cx, _checked, which);

                        final ArrayAdapter adapter = cx.getAdapter();

                        showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, false, indicesHolder);
                        return;

                    }

                    _checked[which] = isChecked;

                    //get the selected item count
                    final int selectedCount = cn.valvonex.common.Utils.getCheckedIndices(_checked).size();

                    if (dialog instanceof AlertDialog) {
                        AlertDialog d = (AlertDialog) dialog;
                        final Button b1 = d.getButton(DialogInterface.BUTTON_NEGATIVE);

                        if (b1 != null) {
                            b1.setText(selectedCount == 2 ? R.string.r3 : (selectedCount > 2 ? R.string.h3 : R.string.g3));
                        }

                        final Button b2 = d.getButton(DialogInterface.BUTTON_NEUTRAL);

                        if (b2 != null) {
                            b2.setText(selectedCount == 0 ? (indicesHolder[0] != null ? R.string.F : R.string.A) : R.string.H2);
                        }
                    }


                }, (dialog, which) -> {

                    final ArrayAdapter adapter = cx.getAdapter();

                    if (which == DialogInterface.BUTTON_NEGATIVE && !deleteOnly) {
                        final List<Integer> l = cn.valvonex.common.Utils.getCheckedIndices(_checked);

                        // Exactly two checked items go to moveSelectedItems. Any other count goes
                        // to reverseOrder, which reverses the whole list when fewer than two are
                        // checked.
                        if (l.size() == 2) {
                            moveSelectedItems(cx, _checked);
                        }
                        else {
                            reverseOrder(cx, _checked);
                        }

                        showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, false, indicesHolder);
                    }

                    if (which == DialogInterface.BUTTON_NEUTRAL && !deleteOnly) {
                        List<Integer> l = cn.valvonex.common.Utils.getCheckedIndices(_checked);
                        if (l.size() == 0) {
                            // A null slot picks shuffleQueue, otherwise reverseQueue.
                            if (indicesHolder[0] == null) {
                                shuffleQueue(cx, indicesHolder);
                            }
                            else {
                                reverseQueue(cx, indicesHolder);
                            }
                            showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, false, indicesHolder);
                            return;
                        }
                        else {
                            // moveItemsAndRefresh is given -1 here, then the dialog reopens in
                            // deleteOnly mode so the next tap picks the position.
                            moveItemsAndRefresh(cx, _checked, -1);
                            showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, true, indicesHolder);
                        }
                    }
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (deleteOnly) {
                            showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, false, indicesHolder);
                            return;
                        }
                        showChannelDialog(cx);
                    }
                }, (dialog, which2, isFirstItem) -> {

                    final ArrayAdapter adapter = cx.getAdapter();
                    final List<Integer> l = cn.valvonex.common.Utils.getCheckedIndices(_checked);

                    if (!l.isEmpty()) {
                        final int position = l.get(0);
                        int to;

                        // Moves the checked block to two before its first item, or one past its
                        // last, clamped to the list. For example, with 3 and 5 checked in 8 items,
                        // up gives 1 and down gives 6.
                        if (isFirstItem) {
                            to = position - 2;
                            to = Math.max(0, to);
                        }
                        else {
                            to = Math.min(_checked.length - 1, l.get(l.size() - 1) + 1);
                        }

                        moveItemsAndRefresh(cx, _checked, to);
                    }

                    showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, false, indicesHolder);

                    return -1;
                }, null);
    }

    public interface IPlaybackContext {
        boolean isAudioOnly();

        String getPath2();

        String getTitle();

        boolean hasSubtitle();

        boolean hasSubtitle2();

        Intent getIntent();

        Player getPlayer();

        void release3();

        void seekTo(Player player, long position);

        void setShuffle(boolean shuffleModeEnabled);

        int[] getIndices();

        long[] getPositions();

        boolean isEditable();

        int[] getCounts();

        BLCollection getCollection();

        int getChannelIndex();

        boolean hasRange();

        long getPosition();

        int[] getChannelIndices();

        boolean isLocal();

        String getString(int resId, Object... args);

        String[] getNames();

        void launch(Intent intent, int what, String title, long fileLength);

        long getDuration2();

        void refresh();

        Context getContext();

        Map getExtras();

        void notifyChanged();

        Utils_Chapter.ChapterInfo getChapterInfo();
    }

    public interface IPlaybackActivityContext extends IPlaybackContext {
        String getSubtitle();

        View.OnClickListener getClickListener();

        View.OnLongClickListener getLongClickListener();

        AdapterView.OnItemLongClickListener getItemLongClickListener();

        ArrayAdapter getAdapter();

        DialogInterface.OnClickListener getPositiveListener();

        DialogInterface.OnClickListener getNegativeListener();

        DialogInterface.OnClickListener getNeutralListener();

        DialogInterface.OnCancelListener getCancelListener();

        String getDialogMessage();

        Activity getActivity();

        BLProgressBar getProgressBar();
    }

    /**
     * InputStream that reads straight from a DataSource.
     */
    public static class DataSourceInputStream extends InputStream {
        DataSource dataSource;
        /**
         * Only reported by getLength; reads are not limited by it.
         */
        long length;
        byte[] singleByte = new byte[1];

        public DataSourceInputStream(DataSource dataSource2, long length2) {
            dataSource = dataSource2;
            length = length2;
        }

        @Override
        public void close() throws IOException {
            dataSource.close();
        }

        public Map getResponseHeaders() {
            return dataSource.getResponseHeaders();
        }

        public long getLength() {
            return length;
        }

        @Override
        public int read() throws IOException {
            // Masking to 0..255 keeps a byte 0xFF from being read as end of stream. Any result
            // other than one byte read, including end of input, gives -1.
            if (dataSource.read(singleByte, 0, 1) == 1) {
                return singleByte[0] & 255;
            }
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // DataSource marks end of input with C.RESULT_END_OF_INPUT, which is -1 like
            // InputStream.
            return dataSource.read(buffer, offset, length);
        }
    }

    /**
     * Collects items as parallel lists, one entry per item in each, and two in ranges (start then
     * end), and writes them to a JSONObject. With init=false the lists stay null, so addItem and
     * addFromJsonFiltered need init=true.
     */
    public static class MediaSourceBuilder {
        private List uris;
        private List albums;
        private List artists;
        private List arts;
        private List titles;
        private List years, years2;
        private List nos;
        private List headers;
        private List inits;
        private List ranges;
        private int index = -1;

        public MediaSourceBuilder(final boolean init) {
            uris = init ? new ArrayList<>() : null;
            albums = init ? new ArrayList<>() : null;
            artists = init ? new ArrayList<>() : null;
            arts = init ? new ArrayList<>() : null;
            titles = init ? new ArrayList<>() : null;

            nos = init ? new ArrayList() : null;
            years = init ? new ArrayList() : null;
            years2 = init ? new ArrayList() : null;
            headers = init ? new ArrayList() : null;
            inits = init ? new ArrayList() : null;
            ranges = init ? new ArrayList() : null;
        }

        public boolean addFromJson(final JSONObject o) {
            return addFromJsonFiltered(o, null);
        }

        public boolean addFromJsonFiltered(final JSONObject o, final boolean[] filterItems) {
            if (o == null) {
                return false;
            } else {
                List<String> uris = Utils.getUriList(o, null);

                if (uris == null) {
                    return false;
                }

                int capacity = uris.size();

                for (int i = 0; i < capacity; i++) {

                    // An index is kept only if filterItems is null or holds true at that index, so
                    // indices past the filter's end are dropped. The other list getters receive
                    // the same filter.
                    if (filterItems == null || i < filterItems.length && filterItems[i]) {
                        this.uris.add(uris.get(i));
                    }

                }

                // The first missing list returns false, and lists already extended in this call
                // keep their new entries.
                List albums = Utils.getAlbumList(o, capacity, filterItems);
                if (albums == null) {
                    return false;
                }
                this.albums.addAll(albums);

                List artists = Utils.getArtistList(o, capacity, filterItems);
                if (artists == null) {
                    return false;
                }
                this.artists.addAll(artists);

                List arts = Utils.getArtList(o, capacity, filterItems);
                if (arts == null) {
                    return false;
                }
                this.arts.addAll(arts);

                List titles = Utils.buildTitleListFromObject(o, capacity, filterItems);
                if (titles == null) {
                    return false;
                }
                this.titles.addAll(titles);

                List nos = Utils.getNosList(o, capacity, filterItems);
                if (nos == null) {
                    return false;
                }
                this.nos.addAll(nos);

                List years = Utils.getYearsList(o, capacity, filterItems);
                if (years == null) {
                    return false;
                }
                this.years.addAll(years);

                List years2 = Utils.getYears2List(o, capacity, filterItems);
                if (years2 == null) {
                    return false;
                }
                this.years2.addAll(years2);

                List headers = Utils.getHeaderList(o, capacity, filterItems);
                if (headers == null) {
                    return false;
                }
                this.headers.addAll(headers);

                List inits = Utils.buildTitleList(o, capacity, filterItems);
                if (inits == null) {
                    return false;
                }
                this.inits.addAll(inits);

                this.ranges.addAll(Utils.getRangeList(o, capacity, filterItems));

                return true;
            }

        }

        public JSONObject toJson(boolean flush) {

            // Returns null with no uris; in that case the builder is not cleared, even with flush.
            if (uris == null || uris.isEmpty()) {
                return null;
            }

            JSONObject result = null;
            JSONObject jo = new JSONObject();

            try {
                // -1 means unset, and then no "i" key is written.
                if (index != -1) {
                    jo.put("i", index);
                }
                if (!cn.valvonex.common.Utils.isEmptyList(uris)) {
                    jo.put("uris", cn.valvonex.common.Utils.toJsonArray((String[]) uris.toArray(new String[0])));
                }
                if (!cn.valvonex.common.Utils.isEmptyList(albums)) {
                    // Albums, artists and arts are written with repeats collapsed, while the other
                    // lists keep one entry per item.
                    jo.put("albums", cn.valvonex.common.Utils.toJsonArrayCollapsingRepeats((String[]) albums.toArray(new String[0])));
                }
                if (!cn.valvonex.common.Utils.isEmptyList(artists)) {
                    jo.put("artists", cn.valvonex.common.Utils.toJsonArrayCollapsingRepeats((String[]) artists.toArray(new String[0])));
                }
                if (!cn.valvonex.common.Utils.isEmptyList(arts)) {
                    jo.put("arts", cn.valvonex.common.Utils.toJsonArrayCollapsingRepeats((String[]) arts.toArray(new String[0])));
                }
                if (!cn.valvonex.common.Utils.isEmptyList(titles)) {
                    jo.put("titles", cn.valvonex.common.Utils.toJsonArray((String[]) titles.toArray(new String[0])));
                } else if (uris.size() == 1) {
                    // A single item with no titles still gets a titles array holding one empty
                    // string.
                    jo.put("titles", cn.valvonex.common.Utils.toJsonArray(new String[]{""}));
                }
                if (!cn.valvonex.common.Utils.isListBlank(nos)) {
                    jo.put("nos", cn.valvonex.common.Utils.listToJsonArray(nos));
                }
                if (!cn.valvonex.common.Utils.isListBlank(years)) {
                    jo.put("years", cn.valvonex.common.Utils.listToJsonArray(years));
                }
                if (!cn.valvonex.common.Utils.isListBlank(years2)) {
                    jo.put("years2", cn.valvonex.common.Utils.listToJsonArray(years2));
                }
                if (!cn.valvonex.common.Utils.isEmptyList(headers)) {
                    jo.put("headers_list", cn.valvonex.common.Utils.toNestedJsonArray((String[][]) headers.toArray(new String[0][])));
                }
                if (!cn.valvonex.common.Utils.isEmptyList(inits)) {
                    jo.put("inits", cn.valvonex.common.Utils.toJsonArray((String[]) inits.toArray(new String[0])));
                }
                if (ranges != null && hasItems(ranges)) {
                    jo.put("ranges", cn.valvonex.common.Utils.toJsonLongArray(ranges));
                }

                result = jo;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // flush clears and nulls every list even if building failed, so addItem cannot be used
            // on this builder afterwards.
            if (flush) {
                clear();
            }

            return result;
        }

        public void clear() {
            if (uris != null) {
                uris.clear();
                uris = null;
            }
            if (albums != null) {
                albums.clear();
                albums = null;
            }
            if (artists != null) {
                artists.clear();
                artists = null;
            }
            if (arts != null) {
                arts.clear();
                arts = null;
            }
            if (titles != null) {
                titles.clear();
                titles = null;
            }
            if (nos != null) {
                nos.clear();
                nos = null;
            }
            if (years != null) {
                years.clear();
                years = null;
            }
            if (years2 != null) {
                years2.clear();
                years2 = null;
            }
            if (headers != null) {
                headers.clear();
                headers = null;
            }
            if (inits != null) {
                inits.clear();
                inits = null;
            }
            if (ranges != null) {
                ranges.clear();
                ranges = null;
            }
        }

        public void addItem(MediaItem origin, String albumTitle,
                            String itemTitle, long[] range) {
            MediaItem mi = unwrapOriginal(origin);

            String uri = getUriString(mi);

            // Items without a uri are skipped before anything is appended, which keeps all lists
            // the same length.
            if (uri == null) {
                return;
            }

            uris.add(uri);

            String album = getTitleOrDefault(mi, null);
            albums.add(album != null ? album : albumTitle);
            artists.add(getDescription(mi));
            arts.add(getArtworkUriString(mi));
            titles.add(itemTitle == null ? getArtist(mi) : itemTitle);
            nos.add(getTrackNumber(mi));
            years.add(getYear(mi));
            years2.add(getRating(mi));
            headers.add(getHeaders(mi));
            byte[] initBytes = getInitSegmentFromMetadata(mi);

            // Null or empty init data adds a null placeholder to keep positions aligned.
            if (initBytes != null && initBytes.length > 0) {
                inits.add(Base64.encodeToString(initBytes, Base64.NO_WRAP));
            } else {
                inits.add(null);
            }

            // Without an explicit range the clipping range is used. Both values are appended, so
            // ranges grows by two per item.
            if (range == null) {
                range = getClippingRange(mi);
            }

            ranges.add(range[0]);
            ranges.add(range[1]);

        }

        public MediaSourceBuilder setArts(String[] arts) {
            this.arts = arts == null ? null : new ArrayList<>(Arrays.asList(arts));
            return this;
        }

        public MediaSourceBuilder setHeaders(String[][] headers) {
            this.headers = headers == null ? null : new ArrayList<>(Arrays.asList(headers));
            return this;
        }

        /**
         * Each non-empty element becomes Base64 without line breaks, and each empty or null one a
         * null placeholder. For example, {null, {1, 2}} gives [null, "AQI="]. When no element has
         * data, inits becomes null and toJson leaves it out.
         */
        public MediaSourceBuilder setInits(byte[][] inits) {

            List<String> list = null;
            int filledCount = 0;

            if (inits != null) {
                list = new ArrayList();

                for (byte[] element : inits) {
                    if (element != null && element.length > 0) {
                        list.add(Base64.encodeToString(element, Base64.NO_WRAP));
                        filledCount++;
                    } else {
                        list.add(null);
                    }
                }

            }

            this.inits = list != null && filledCount > 0 ? list : null;

            return this;
        }

        /**
         * A flat array of start/end pairs, stored in the given order.
         */
        public MediaSourceBuilder setRanges(long[] ranges) {

            List<Long> list = null;

            if (ranges != null) {
                list = new ArrayList<>();
                for (final long range : ranges) {
                    list.add(range);
                }
            }
            this.ranges = list;
            return this;
        }

        public MediaSourceBuilder setIndex(final int index) {
            this.index = index;

            return this;
        }

        public MediaSourceBuilder setTitles(String[] titles) {
            this.titles = titles == null ? null : new ArrayList<>(Arrays.asList(titles));
            return this;
        }

        public MediaSourceBuilder setUris(String[] uris) {
            this.uris = uris == null ? null : new ArrayList<>(Arrays.asList(uris));
            return this;
        }
    }

    static class DetectOtherBLAppsAsyncTask extends AsyncTask<String, Void, String> {
        private final Context context;
        private final Handler handler;
        private String baseUrl;
        private int startPosition;
        private int index;
        private final Object lock = new Object();

        DetectOtherBLAppsAsyncTask(final Context context, final Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        protected String doInBackground(String... params) {

            if (!TextUtils.isEmpty(baseUrl)) {
                // Scanning starts at 1, or at 2 when this device's last octet is 1. nextCandidate
                // skips the device's own octet anywhere else.
                index = startPosition == 1 ? 2 : 1;

                // Forty workers draw from one counter guarded by lock, so each address is probed
                // by exactly one worker.
                ExecutorService executor = Executors.newFixedThreadPool(40);

                for (int i = 0; i < 40; i++) {

                    executor.execute(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runWorker(DetectOtherBLAppsAsyncTask.this);
                        }
                    }, "ValvoNex detector thread " + i));
                }

                executor.shutdown();

                // Blocks this background thread until every worker has run out of candidates, so
                // onPostExecute comes only after the whole scan.
                while (!executor.isTerminated()) {
                }
            }

            return null;
        }

        static void runWorker(final DetectOtherBLAppsAsyncTask task) {
            task.probeUrls();
        }

        private void probeUrls() {
            while (true) {
                final String baseUrl = nextCandidate();
                if (baseUrl == null) {
                    break;
                }

                String url = cn.valvonex.common.Utils.buildMessengerUrl(baseUrl);

                try {
                    HttpHelper h = new HttpHelper();

                    String s = h.fetchString(Uri.parse(url), 1000);

                    if (!TextUtils.isEmpty(s)) {
                        s += "@" + baseUrl;

                        Message.obtain(handler, 1, s).sendToTarget();
                    }
                } catch (Exception e) {
                    // only I/O failures are ignored, anything else still propagates
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                }
            }
        }

        private String nextCandidate() {
            synchronized (lock) {

                // Checking once is enough because the counter only moves up by one at a time under
                // the lock.
                if (index == startPosition) {
                    index++;
                }

                if (index <= 254) {
                    final String url = baseUrl + index;
                    index++;
                    return url;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Shows a toast only when onPreExecute set up a scan.
            if (baseUrl != null) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.f1, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String localIpAddress = cn.valvonex.common.Utils.getLocalIpAddress(context, true, true);
            if (!TextUtils.isEmpty(localIpAddress)) {
                int index = localIpAddress.lastIndexOf(".");
                if (index > 0) {
                    baseUrl = localIpAddress.substring(0, index + 1);
                    startPosition = Integer.parseInt(localIpAddress.substring(index + 1));
                    cn.valvonex.common.Utils.showToastRes(context, R.string.e1, false);
                } else {
                    baseUrl = null;
                    startPosition = 0;
                    cn.valvonex.common.Utils.showToastRes(context, R.string.b, true);
                }
            }

        }
    }

    public interface IMediaItemOnErrorResolver {
        public boolean shouldRetry();

        public void handleError(Context cx, MediaItem item);

        public long getRetryDelay();

        public void onRetry(Context cx, MediaItem item);
    }
}
