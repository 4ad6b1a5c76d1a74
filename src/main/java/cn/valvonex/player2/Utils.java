package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.session.MediaSession;
import cn.valvonex.common.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public static IMediaItemOnErrorResolver errorResolver;

    private static List pendingItems;

    private static List recentItems;

    public final static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Intent lastIntent = null;

    public static JSONObject buildPlaylistJson(String title, String[] titles, String[] uris) {
        try {
            JSONObject json = new JSONObject();
            // Empty values leave their key out entirely instead of storing empty entries.
            if (!TextUtils.isEmpty(title)) json.put("title", title);
            if (!cn.valvonex.common.Utils.isEmptyArray(titles)) cn.valvonex.common.Utils.putStringArray(json, "titles", titles);
            if (!cn.valvonex.common.Utils.isEmptyArray(uris)) cn.valvonex.common.Utils.putStringArray(json, "uris", uris);
            return json;
        } catch (Exception e) {
            // Any failure building the JSON yields null, so callers must check.
            return null;
        }
    }

    public static class DataSourceInputStream extends InputStream {
        DataSource dataSource;
        long length;
        byte[] singleByte = new byte[1];

        public DataSourceInputStream(DataSource dataSource, long length) {
            this.dataSource = dataSource;
            this.length = length;
        }

        public long getLength() { return length; }
        @Override public void close() { dataSource.close(); }
        public Map getResponseHeaders() { return dataSource.e(); }
        /**
         * The & 0xFF maps a signed byte to 0..255, so -1 can only mean end of data. Any count
         * other than 1, including 0, is also reported as -1.
         */
        @Override public int read() throws IOException { return dataSource.read(singleByte, 0, 1) == 1 ? singleByte[0] & 0xFF : -1; }
        /**
         * Forwarded as is; a media3 DataSource returns -1 at end of input, matching the
         * InputStream contract.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { return dataSource.read(buffer, offset, length); }
    }

    public static DataSource.Factory createDataSourceFactory(Context context, final Uri uri, final String[] urls, final byte[] key) {
        final BLDataSourceFactory blFactory = new BLDataSourceFactory(context, uri, createHttpFactory(uri, urls, key));
        return new DefaultDataSource.Factory(context, blFactory);
    }

    public static HttpDataSource.Factory createHttpFactory(final Uri uri, final String[] urls, final byte[] key) {
        return new BLHttpDataSourceFactory(uri, true, joinStrings(urls), urls, key);
    }

    public static void seekToIndex(final Player player, final int index, final long position, final int[] durationArray) {
        if (player == null) return;
        if (durationArray == null) {
            if (index < player.O0()) player.W(index, position);
            else player.f(position);
        } else {
            // With a duration array, the position counts across all entries. Subtracting
            // durationArray[i - 1] treats the array as running end times. If {1000, 3000} and
            // position 2500 give index 1, the seek goes to 1500 within entry 1.
            int i = findIndexForPosition(position, durationArray);
            // Entry 0 starts at 0, so nothing is subtracted for index 0 or below.
            player.W(i, position - (i <= 0 ? 0 : durationArray[i - 1]));
        }
    }

    public static void addMediaItems(final Player player, final List mediaItems) {
        if (player == null || mediaItems == null || mediaItems.isEmpty()) return;
        if (player instanceof ExoPlayer) {
            final ExoPlayer exoPlayer = (ExoPlayer) player; ConcatenatingMediaSource2.Builder builder = null;
            for (int i = 0; i < mediaItems.size(); i++) {
                final MediaItem item = (MediaItem) mediaItems.get(i);
                // Consecutive clipped items collect into one builder. An unclipped item first
                // hands over the pending builder, so the queue keeps the list's order.
                if (isClipped(item)) { if (builder == null) builder = new ConcatenatingMediaSource2.Builder(); builder.a(item); }
                else { if (builder != null) { exoPlayer.a1(builder.d()); builder = null; } exoPlayer.P0(item); }
            }
            // Hands over a run of clipped items that ends the list; without this the last run
            // would be dropped.
            if (builder != null) exoPlayer.a1(builder.d());
        } else player.C0(mediaItems);
    }

    public static void shuffleQueue(final IPlaybackActivityContext viewModel, final int[][] shuffleIndices) {
        final Player player = viewModel.getPlayer(); if (player == null) return;
        final int size = player.O0(); if (size <= 1 || shuffleIndices == null || shuffleIndices.length != 1) return;
        final int currentIndex = player.x0(); swapItems(player, currentIndex, 0);
        // Each entry records which slot was swapped into position i. Entry 0 holds the index that
        // was moved to the front, so reverseQueue can replay the same swaps backwards. The array
        // is handed back through the one-element holder.
        final int[] shuffles = shuffleIndices[0] = new int[size]; shuffles[0] = currentIndex; final Random random = new Random();
        // nextInt(size - i) + i picks from i to size - 1 inclusive, so an entry may stay where it
        // is. With size 4 and i = 1, the swap target is 1, 2 or 3.
        for (int i = 1; i < size; i++) { final int swap = random.nextInt(size - i) + i; swapItems(player, swap, i); shuffles[i] = swap; }
        viewModel.notifyChanged();
    }

    public static void reverseQueue(final IPlaybackActivityContext viewModel, final int[][] shuffleIndices) {
        final Player player = viewModel.getPlayer(); if (player == null) return;
        final int size = player.O0(); if (size <= 1 || shuffleIndices == null || shuffleIndices.length != 1) return;
        // The recorded swaps only apply if the queue still has exactly as many entries as when
        // they were taken.
        final int[] shuffles = shuffleIndices[0]; if (shuffles == null || shuffles.length != size) return;
        // Swaps are undone in the opposite order from shuffleQueue; since a swap is its own
        // inverse, this restores the order from before the shuffle. Any queue edit since the
        // shuffle breaks this, which is why a length mismatch aborts first.
        for (int i = size - 1; i >= 0; i--) swapItems(player, shuffleIndices[0][i], i);
        // Clearing the holder makes a second reverse a no-op, because the null check above then
        // returns.
        shuffleIndices[0] = null; viewModel.notifyChanged();
    }

    public static boolean moveSelectedItems(final IPlaybackActivityContext viewModel, final boolean[] checked) {
        final Player player = viewModel.getPlayer(); if (player == null || checked == null || checked.length <= 1) return false;
        // Works only when exactly two entries are checked; otherwise nothing moves and false is
        // returned.
        final List selectedIndices = cn.valvonex.common.Utils.trueIndices(checked); if (selectedIndices.size() != 2) return false;
        swapItems(player, (Integer) selectedIndices.get(0), (Integer) selectedIndices.get(1)); viewModel.notifyChanged(); return true;
    }

    // Swaps two queue entries: the later one is moved to the earlier slot, then the earlier one to the later slot.
    private static void swapItems(final Player player, int i1, int i2) {
        // The indices are put in order first, so the two steps below always work on the earlier
        // slot first.
        if (i1 == i2) return; if (i1 > i2) { final int temp = i1; i1 = i2; i2 = temp; }
        // After the first step the earlier entry sits one slot later, hence i1 + 1.
        player.A0(i2, i1); player.A0(i1 + 1, i2);
    }

    public static Format getSelectedFormat(final Tracks trackSelection, final int trackType) {
        int tt = trackType; if (!trackSelection.j(tt)) {
            // A request for type 0 falls back to type 2, then type 1. Any other type with nothing
            // selected returns null right away.
            if (tt == 0) { tt = 2; if (!trackSelection.j(tt)) { tt = 1; if (!trackSelection.j(tt)) return null; } }
            else return null;
        }
        // Returns the first selected track of the first matching group, or null if none is
        // selected.
        for (final Tracks.Group group : trackSelection.f()) { if (group.o() && group.getType() == tt) { for (int j = 0; j < group.c; j++) { if (group.q(j)) return group.j(j); } } }
        return null;
    }

    public static int getSelectedTrackIndex(final Tracks trackSelection, final int trackType) {
        if (!trackSelection.j(trackType)) return -1;
        // Returns -1 when no matching group has a selected track.
        for (final Tracks.Group group : trackSelection.f()) { if (group.o() && group.getType() == trackType) { for (int j = 0; j < group.c; j++) { if (group.q(j)) return group.k(j); } } }
        return -1;
    }

    public static MediaSession.ControllerInfo findTaggedController(final MediaSession session) {
        if (session == null) return null;
        for (MediaSession.ControllerInfo info : (List<MediaSession.ControllerInfo>) session.d()) {
            // Returns the first controller whose b() map holds the key TAG. Null when there is no
            // session or no match.
            if (info.b() != null && info.b().containsKey("TAG")) return info;
        }
        return null;
    }

    public static void showPlaylistOptionsDialog(final IPlaybackActivityContext context) {
        final ArrayAdapter adapter = context.getAdapter();
        final Player player = context.getPlayer();
        if (adapter == null || player == null) return;
        // One-element array so the dialog lambdas can update the choice. It is -1 when idle,
        // meaning nothing is picked yet.
        final int[] selected = {context.isIdle() ? -1 : getPlaybackIndex(player, null)};
        final String title = context.getString(R.string.G1, context.getTitle());
        final String positiveText = context.getString(R.string.o);
        // With nothing picked, the neutral button starts with a different label. The first pick
        // relabels it, see below.
        final String neutralText = context.getString(selected[0] == -1 ? R.string.v0 : R.string.Y2);
        final String negativeText = context.getString(R.string.g);
        cn.valvonex.common.Utils.showSingleChoiceDialog(createAlertDialogBuilder(context), title, getAdapterItemTexts(adapter, true), selected[0], positiveText, neutralText, negativeText, false,
                (dialogInterface, which) -> {
            // Only the first pick changes the label; after that selected[0] is no longer -1.
            if (selected[0] == -1) ((AlertDialog) dialogInterface).getButton(-3).setText(R.string.Y2);
            selected[0] = which;
        }, (dialogInterface, which) -> {
            // Neutral button. With no pick it asks for confirmation, and with a pick it renames
            // that item.
            if (which == -3) {
                final int index = selected[0];
                if (index == -1) {
                    showConfirmDialog(context.getActivity(), R.string.v0, R.string.V2, (confirmDialog, button) -> {
                        // The player is fetched again when confirmed, and the call runs only on
                        // the confirm dialog's positive button.
                        if (button == -1) context.getPlayer().p();
                    });
                    return;
                }
                renameMediaItem(context, index);
            }
            if (which == -2) {
                // Every entry starts checked in the track menu.
                final boolean[] checked = new boolean[adapter.getCount()];
                Arrays.fill(checked, true);
                showTrackMenu(context, getAdapterItemTexts(adapter, true), checked);
            }
            if (which == -1) showPlaylistDialog(context);
        }, null);
    }

    public static void showSaveDialog(final IPlaybackActivityContext context) {
        final ArrayAdapter adapter = context.getAdapter();
        final Player player = context.getPlayer();
        if (adapter == null || player == null) return;
        if (!context.isIdle()) getPlaybackIndex(player, null);
        final String title = context.getString(R.string.T2);
        // A null label leaves out the positive button, so saving is only offered when the context
        // is editable.
        final String positiveText = context.isEditable() ? context.getString(R.string.i3) : null;
        final String neutralText = context.getString(R.string.a3);
        final String negativeText = context.getString(R.string.h);
        final DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            if (which == -3) showEditDialog(context, context.getCollectionName(), context.getChannelIndex(), true);
            if (which == -2) showEditDialog(context, null, -1, false);
            if (which == -1) saveEditedIntent(context);
        };
        createAlertDialogBuilder(context).setTitle(title).setAdapter(adapter, null).setPositiveButton(positiveText, listener)
                .setNeutralButton(neutralText, listener).setNegativeButton(negativeText, listener).create().show();
    }

    public static void showPlaylistDialog(final IPlaybackActivityContext context) {
        if (context.getPlayer() == null) return;
        final BLCollection collection = context.getCollection();
        final String collectionName = context.getCollectionName();
        String title;
        if (collectionName == null) {
            title = context.getTitle();
        } else {
            // Only reached when collectionName is set, so getCollection() must not be null in that
            // case.
            title = collection.getChannelTitle(collectionName, context.getChannelIndex()) + " \ud83d\udcc0 " + collectionName;
            // Adds a second marker when the intent carries the edited flag, as set by
            // buildChannelIntent.
            if (context.getIntent() != null && context.getIntent().getBooleanExtra("edited", false)) title = title + " \ud83d\udcdd";
        }
        final AlertDialog dialog = createAlertDialogBuilder(context).setTitle(title).setSingleChoiceItems(context.getAdapter(), -1, context.getItemClickListener())
                .setNegativeButton(context.getNegativeText(), context.getNegativeListener()).setNeutralButton(R.string.u, (dialogInterface, which) -> showPlaylistOptionsDialog(context))
                .setPositiveButton(context.getPositiveText(), context.getPositiveListener()).setOnCancelListener(context.getCancelListener()).show();
        if (context.getClickListener() != null || context.getLongClickListener() != null) {
            cn.valvonex.common.Utils.setTitleListeners(dialog, context.getClickListener(), context.getLongClickListener(), null);
        }
        dialog.getListView().setOnItemLongClickListener(context.getItemLongClickListener());
        cn.valvonex.common.Utils.bindDialogKeys(dialog, 0);
    }

    public static File getUnzippedDir(final Context context) { return new File(cn.valvonex.common.Utils.getAppDir(context), "unzipped"); }

    public static void addSelectedItems(final boolean[] checked, final String[] names, final BLCollection collection, final String collectionName, final Activity activity, final boolean z, final Handler handler, final DialogInterface dialogInterface, final int which) {
        // Acts only on the positive button and only with at least one entry checked. Other buttons
        // do nothing.
        if (which == -1 && !cn.valvonex.common.Utils.trueIndices(checked).isEmpty()) {
            if (collection.addItems(collectionName, checked, cn.valvonex.common.Utils.prefixChecked(names, checked, "\u2795 "))) {
                // The total passed on is names.length, the count of all entries, not only the
                // checked ones.
                showTrackPicker(activity, collection, collectionName, true, z, false, new int[]{-1}, new int[]{names.length}, handler, null);
                return;
            }
            // Shown only when addItems reports failure.
            cn.valvonex.common.Utils.showToast(activity, R.string.b, true);
        }
    }

    public static MediaItem createMediaItem(final Uri uri, final String[] candidateUrls, final long[] ranges) { return buildMediaItem(null, uri, null, null, null, candidateUrls, null, ranges, null, null, null, false); }

    public static MediaItem buildMediaItem(final String mediaId, final Uri uri, final Uri artUri, final String subtitle, final String description,
            final String[] candidateUrls, final byte[] prefixBytes, final long[] ranges, final List list, final String title,
            final MediaMetadata metadata, final boolean z) {
        return buildMediaItem(mediaId, uri, candidateUrls, prefixBytes, ranges, list, null, title, metadata, z, subtitle, description, artUri, 0, null, null, 0, 0);
    }

    public static String getTitleOrDefault(final MediaItem mediaItem, final String defaultValue) { if (mediaItem != null && mediaItem.T != null && mediaItem.T.x != null) return mediaItem.T.x.toString(); return defaultValue; }

    public static String getTitleOrSubtitle(final MediaItem mediaItem, final String defaultValue) {
        // Subtitle wins over artist. An empty string counts as missing, so the default is
        // returned.
        String title = getSubtitle(mediaItem);
        if (TextUtils.isEmpty(title)) title = getArtist(mediaItem);
        if (TextUtils.isEmpty(title)) return defaultValue;
        return title;
    }

    public static String getSubtitle(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.T != null && mediaItem.T.T != null) return mediaItem.T.T.toString(); return null; }

    public static String getArtist(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.T != null && mediaItem.T.c != null) return mediaItem.T.c.toString(); return null; }

    public static String getDescription(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.T != null && mediaItem.T.d != null) return mediaItem.T.d.toString(); return null; }

    public static Uri getArtworkUri(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.T != null) return mediaItem.T.h4; return null; }

    public static Uri[] getArtUris(final Intent intent) { return cn.valvonex.common.Utils.parseUris(intent.getStringArrayExtra("art_url_list")); }

    public static String getArtworkUriString(final MediaItem mediaItem) {
        final Uri artworkUri = getArtworkUri(mediaItem);
        if (artworkUri != null) return artworkUri.toString();
        return null;
    }

    public static String getDisplayTitle(final Context context, final MediaItem mediaItem, final boolean withDisplayName, final boolean truncateName, final String defaultValue) {
        if (mediaItem == null) return defaultValue;
        String title = getTitleOrDefault(mediaItem, null);
        // The display name from the URI is used only when the title is empty and withDisplayName
        // is set. Extensions are stripped only then.
        if (TextUtils.isEmpty(title) && withDisplayName) {
            title = getDisplayName(context, getUri(mediaItem), null);
            if (truncateName) title = cn.valvonex.common.Utils.stripExtension(title);
        }
        if (TextUtils.isEmpty(title)) return defaultValue; return title;
    }

    public static long getCurrentPosition(final IPlaybackContext context) { return getSafePosition(context.getPlayer(), context.getIndices()); }

    /**
     * Returns media3's TIME_UNSET value (Long.MIN_VALUE + 1) for a clipped player instead of a
     * duration.
     */
    public static long getSafePosition(final Player player, final int[] durationArray) { if (isClipped(player)) return -9223372036854775807L; return getTotalDuration(player, durationArray); }

    public static void showSimpleDialog(final Activity activity, final String title, final String message, final String firstCode, final String secondCode, final String neutralButton, final String negativeButton, final boolean enabled, final boolean cancelable, final DialogInterface.OnClickListener listener) { showEditDialog(activity, title, message, firstCode, secondCode, neutralButton, negativeButton, null, enabled, cancelable, listener, null, null); }

    public static void showEditDialog(final Activity activity, final String title, final String message, final String firstCode, final String secondCode, final String neutralText, final String negativeText, final String positiveText, final boolean enabled, final boolean cancelable, final DialogInterface.OnClickListener listener, final View.OnClickListener firstClickListener, final View.OnClickListener secondClickListener) {
        // Without a first code no dialog is shown at all. A failed bind of either code also aborts
        // silently.
        if (TextUtils.isEmpty(firstCode)) return;
        final View layout = activity.getLayoutInflater().inflate(R.layout.b, null);
        if (!bindQrCodeView(activity, layout, firstCode, R.id.o, R.id.G, firstClickListener)) return;
        if (!TextUtils.isEmpty(secondCode) && !bindQrCodeView(activity, layout, secondCode, R.id.p, R.id.H, secondClickListener)) return;
        // An empty positiveText falls back to the default label.
        final String text = TextUtils.isEmpty(positiveText) ? activity.getString(R.string.p) : positiveText;
        final AlertDialog dialog = newDialogBuilder(activity).setTitle(title).setMessage(message).setView(layout).setPositiveButton(text, listener).setNeutralButton(neutralText, listener).setNegativeButton(negativeText, listener).setCancelable(true).create();
        cn.valvonex.common.Utils.bindDialogButtons(dialog, listener, false, enabled, cancelable); dialog.show();
    }

    public static List getNosList(final JSONObject object, final int length, final boolean[] checked) { return buildIntList(getNosArray(object), length, checked); }

    public static List getAlbumList(final JSONObject object, final int length, final boolean[] checked) { return getStringList(getAlbumsArray(object), length, checked); }

    private static JSONArray getNosArray(final JSONObject object) { if (object == null) return null; return object.optJSONArray("nos"); }

    private static JSONArray getAlbumsArray(final JSONObject object) { if (object == null) return null; return object.optJSONArray("albums"); }

    private static final String logTag = Utils.class.getSimpleName();

    public static Intent buildChannelIntent(final BLCollection collection, final String collectionSelected, final int channelIndex, final boolean[] checked) {
        final JSONArray channelsArray = collection.getChannels(collectionSelected);
        // A missing channel list or an index outside 0..length-1 gives null, not an exception.
        if (channelsArray == null || channelIndex < 0 || channelIndex >= channelsArray.length()) return null;
        final JSONObject channelObj = BLCollection.getItem(channelsArray, channelIndex);
        final MediaSourceBuilder builder = new MediaSourceBuilder(true); builder.addSource(channelObj, checked);
        final JSONObject albumsJson = builder.build(true);
        final Intent intent = createViewIntent(collection.getChannelTitle(collectionSelected, channelIndex), albumsJson, null); if (intent == null) return null;
        // These extras let the playlist dialog show the collection name and the edited marker.
        intent.putExtra("collectionSelected", collectionSelected); intent.putExtra("channelIndex", channelIndex); intent.putExtra("edited", true); return intent;
    }

    public static Intent createViewIntent(final String title, final JSONObject jsonAlbums, final Object stateSupport) { return createPlaybackIntent(new Intent("android.intent.action.VIEW"), title, jsonAlbums, stateSupport); }

    /**
     * 从 Uri 读取整个 String
     */
    public static String readStringFromUri(final Context context, final Uri uri) { final DataSourceInputStream stream = openStream(context, uri, 1000000L); if (stream != null) return new String(cn.valvonex.common.Utils.readAllBytes(stream)); return null; }

    /**
     * 从 Uri 读取整个字节数组
     */
    public static byte[] readBytesFromUri(final Context context, final Uri uri) { final DataSourceInputStream stream = openStream(context, uri, 90000000L); if (stream != null) return cn.valvonex.common.Utils.readAllBytes(stream); return null; }

    public static void sendWifiPushMessage(final Activity activity, final String str, final String str2) {
        final Uri uri = Uri.parse(cn.valvonex.common.Utils.buildMessengerUrl(str));
        // The timestamp makes each title, and so each sign, differ between messages.
        final String str4 = "WifiPushMessage-" + System.currentTimeMillis();
        final Map hashMap = new HashMap() {

            {

                // The sign hashes title plus applink with the package name as salt; the receiver
                // must derive it the same way.
                put("title", str4); put("applink", str2); put("sign", cn.valvonex.common.Utils.hashWithSalt(str4 + str2, activity.getPackageName()));
            }
        };
        // The post runs on its own thread, so it does not block the UI.
        new Thread(new Runnable() {

            public void run() {
                final HttpHelper httpHelper = new HttpHelper();
                try {
                    // An empty response counts as failure and shows the same toast as an
                    // exception.
                    final int messageRes = TextUtils.isEmpty(httpHelper.post(uri, null, hashMap, 5000)) ? R.string.b : R.string.e;
                    cn.valvonex.common.Utils.showShortToastRes(activity, messageRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    cn.valvonex.common.Utils.showShortToastRes(activity, R.string.b);
                }
            }
        }).start();
    }

    public static void showPlayerChooser(Activity activity, String str, String str2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity); builder.setTitle(str);
        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice);
        builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int clickedDialogButton) {
                if (dialogInterface instanceof AlertDialog) {
                    ListView listView = ((AlertDialog) dialogInterface).getListView();
                    if (listView != null && listView.getAdapter() != null) {
                        String remoteClient = (String) listView.getAdapter().getItem(clickedDialogButton);
                        // Only the text after the last "@" is sent. With no "@", lastIndexOf gives
                        // -1 and the whole string is used.
                        sendWifiPushMessage(activity, remoteClient.substring(remoteClient.lastIndexOf("@") + 1), str2);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.p, null); builder.setCancelable(true);
        builder.setNeutralButton(R.string.f3, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int clickedDialogButton) {
                activity.runOnUiThread(new Runnable()
                {

                    public void run()
                    {

                        // Opens a fresh chooser, which starts a new detection with an empty list.
                        showPlayerChooser(activity, str, str2);
                    }
                });
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The list starts empty and fills as detection reports entries. Only messages with what ==
        // 1 are added, on the main looper.
        new DetectOtherBLAppsAsyncTask(activity, new Handler(Looper.getMainLooper()) {

            public void handleMessage(Message message) {
                if (message.what == 1) {
                    String obj = (String) message.obj;
                    ListView listView = alertDialog.getListView();
                    if (listView != null) {
                        ListAdapter adapter = listView.getAdapter();
                        if (adapter instanceof ArrayAdapter) { ((ArrayAdapter) adapter).add(obj); }
                    }
                }
            }
        }).execute(new String[]{ "" });
    }

    /**
     * Posting to the main looper defers the launch until the current main-thread work finishes,
     * and allows calls from any thread.
     */
    public static void launchPlayerLater(final Context context, final Intent intent) { new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { launchPlayerDelayed(context, intent, null); } }); }

    public interface IPlaybackContext {

        long[] getPositions();

        void refresh();

        long getDuration();

        int[] getIndices();

        String getTitle();

        Player getPlayer();

        boolean isLocal();

        cn.valvonex.player2.Utils_Chapter.ChapterInfo getChapterInfo();

        void release();

        Context getContext();

        String[] getNames();

        int[] getChannelIndices();

        boolean isAudioOnly();

        boolean hasSubtitle();

        String getCollectionName();

        long getPosition();

        boolean hasRange();

        boolean isEditable();

        boolean isIdle();

        Intent getIntent();

        String getString(int resId, Object... args);

        void seekTo(Player player, long positionMs);

        void setShuffle(boolean b);

        void notifyChanged();

        int[] getCounts();

        BLCollection getCollection();

        int getChannelIndex();

        void launch(Intent intent, int requestCode, String uri, long sizeBytes);

        Map getExtras();
    }

    public static interface IPlaybackActivityContext extends IPlaybackContext {

        AdapterView.OnItemLongClickListener getItemLongClickListener();

        DialogInterface.OnClickListener getNegativeListener();

        DialogInterface.OnClickListener getPositiveListener();

        DialogInterface.OnClickListener getItemClickListener();

        DialogInterface.OnCancelListener getCancelListener();

        String getNegativeText();

        View.OnClickListener getClickListener();

        Activity getActivity();

        View.OnLongClickListener getLongClickListener();

        ArrayAdapter getAdapter();

        String getPositiveText();

        BLProgressBar getProgressBar();
    }

    public static interface IMediaItemOnErrorResolver {

        void onRetry(Context context, MediaItem mediaItem);

        void handleError(Context context, MediaItem mediaItem);

        long getRetryDelay();

        boolean shouldRetry();
    }

    static {
        // Registered when this class is first initialized; before that the common launcher hook is
        // not set here.
        cn.valvonex.common.Utils.playerLauncher = new cn.valvonex.common.Utils.IPlayerLauncher() {
            // Request code 1 is the one passed to launchForResult by callers using this hook.
            @Override public int getRequestCode() { return 1; }

            @Override public void launchForResult(final Activity activity, final Intent intent, final int requestCode) { launchPlayerDelayed(activity, intent, requestCode); }

            @Override public void launch(final Context context, final Intent intent) { launchPlayerLater(context, intent); }
        };
    }
}
