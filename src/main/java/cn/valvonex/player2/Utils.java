/*
 * Static helpers behind the player screen and its collections: they convert between intent extras,
 * playlist JSON ("uris", "titles", "ranges", "inits" and related arrays) and player queues, build
 * MediaItems carrying headers, init segments, clipping and metadata, open and copy URIs through
 * DataSource factories, unpack archives, and chain the playlist and collection dialogs.
 * createPlaybackIntent turns a JSON source into VIEW extras, buildSourceFromIntent and
 * putPlaylistExtras go the other way, and MediaSourceBuilder gathers parallel per-item lists into
 * JSON. Dialogs reopen one another through listeners and Handlers and share picks in one-element
 * int arrays. Static state holds the queued rename chain and pendingIntent, and the static block
 * installs the launcher that openPlayer falls back to.
 */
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
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.container.Mp4TimestampData;
import androidx.media3.container.Mp4Util;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.metadata.id3.ApicFrame;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import cn.valvonex.common.Constants;
import cn.valvonex.common.DocUri;
import cn.valvonex.common.LiveHandler;
import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.StorageFile;
import cn.valvonex.common.utility.PackageFileTypes;
import cn.valvonex.player2.tv.ChannelUtils;
import com.google.common.collect.ImmutableList;
import io.nayuki.qrcodegen.QrCode;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.json.JSONException;

public class Utils {

    public static IMediaItemOnErrorResolver errorResolver;

    /**
     * Ids of collections still waiting for a rename dialog. They pair index for index with
     * itemList, and processNextQueuedItem takes both from the front, so the two lists must stay
     * the same length.
     */
    private static List pendingItems;

    private static List recentItems;

    /**
     * Handler on the main looper. showRenameDialog's callback and addFromCollection use it to
     * return to the UI thread after their work.
     */
    public final static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Intent lastIntent = null;

    /**
     * An empty title or empty array is left out of the object rather than written as an empty
     * value. Any exception from the JSON calls gives null, never a partly filled object.
     */
    public static JSONObject buildPlaylistJson(String title, String[] titles, String[] uris) {
        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(title)) json.put("title", title);
            if (!cn.valvonex.common.Utils.isEmptyArray(titles)) cn.valvonex.common.Utils.putStringArray(json, "titles", titles);
            if (!cn.valvonex.common.Utils.isEmptyArray(uris)) cn.valvonex.common.Utils.putStringArray(json, "uris", uris);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps an opened media3 DataSource as an InputStream so that stream helpers such as
     * readAllBytes and copyStream can consume it. Closing the stream closes the source, so whoever
     * holds the stream owns the source.
     */
    public static class DataSourceInputStream extends InputStream {
        DataSource dataSource;
        /**
         * Length reported by DataSource.open, or -1 when the source did not know it. copyStream
         * compares this value with the destination's size before it copies anything.
         */
        long length;
        /**
         * Scratch buffer for the single-byte read, allocated once for each stream.
         */
        byte[] singleByte = new byte[1];

        public DataSourceInputStream(DataSource dataSource, long length) {
            this.dataSource = dataSource;
            this.length = length;
        }

        public long getLength() { return length; }
        @Override public void close() throws IOException { dataSource.close(); }
        public Map getResponseHeaders() { return dataSource.getResponseHeaders(); }
        /**
         * Masking with 0xFF turns a byte such as 0x80 into 128 instead of -128, which keeps -1
         * free to mean end of stream. Any result other than exactly one byte is reported as -1.
         */
        @Override public int read() throws IOException { return dataSource.read(singleByte, 0, 1) == 1 ? singleByte[0] & 0xFF : -1; }
        /**
         * Passes the DataSource result straight through. media3 marks end of input with
         * C.RESULT_END_OF_INPUT, which is -1, so InputStream callers see the usual end marker.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { return dataSource.read(buffer, offset, length); }
    }

    /**
     * Three layers: the HTTP factory carries the headers and prefix bytes, BLDataSourceFactory
     * wraps it for this uri, and DefaultDataSource.Factory uses that as the base factory for the
     * schemes it does not read itself, such as http(s).
     */
    public static DataSource.Factory createDataSourceFactory(Context context, final Uri uri, final String[] headers, final byte[] prefixBytes) {
        final BLDataSourceFactory blFactory = new BLDataSourceFactory(context, uri, createHttpFactory(uri, headers, prefixBytes));
        return new DefaultDataSource.Factory(context, blFactory);
    }

    /**
     * BLHttpDataSourceFactory gets the uri, the headers twice (joined into one string by
     * joinStrings and as the raw array) and the prefix bytes.
     */
    public static HttpDataSource.Factory createHttpFactory(final Uri uri, final String[] headers, final byte[] prefixBytes) {
        return new BLHttpDataSourceFactory(uri, true, joinStrings(headers), headers, prefixBytes);
    }

    /**
     * Without durationArray, the index is passed to W only when it lies inside the queue;
     * otherwise only the position goes to seekTo. With durationArray, position is global across
     * cumulative end times. findIndexForPosition picks the slot, and the end of the slot before it
     * is subtracted.
     */
    public static void seekToItem(final Player player, final int index, final long position, final int[] durationArray) {
        if (player == null) return;
        if (durationArray == null) {
            if (index < player.getMediaItemCount()) player.W(index, position);
            else player.seekTo(position);
        } else {
            // Example: durationArray {1000, 2500, 4000} and position 3000 give slot 2 and a local
            // position of 3000 - 2500 = 500. Slot 0 subtracts nothing.
            int i = findIndexForPosition(position, durationArray);
            player.W(i, position - (i <= 0 ? 0 : durationArray[i - 1]));
        }
    }

    /**
     * Clipped items (see isClipped) go to a ConcatenatingMediaSource2 builder through its method
     * a. The builder is created when the first clipped item needs it. An unclipped item first
     * hands any open builder's d() result to a1 and drops the builder, then goes to P0. This keeps
     * queue order. For example, A and B clipped, C plain and D clipped give one builder for A and
     * B that is flushed before C, and a second builder for D.
     */
    public static void addMediaItems(final Player player, final List mediaItems) {
        if (player == null || mediaItems == null || mediaItems.isEmpty()) return;
        if (player instanceof ExoPlayer) {
            final ExoPlayer exoPlayer = (ExoPlayer) player; ConcatenatingMediaSource2.Builder builder = null;
            for (int i = 0; i < mediaItems.size(); i++) {
                final MediaItem item = (MediaItem) mediaItems.get(i);
                if (isClipped(item)) { if (builder == null) builder = new ConcatenatingMediaSource2.Builder(); builder.a(item); }
                else { if (builder != null) { exoPlayer.a1(builder.d()); builder = null; } exoPlayer.P0(item); }
            }
            // A builder still open after the last item is flushed here; without this step,
            // trailing clipped items would never reach the player.
            if (builder != null) exoPlayer.a1(builder.d());
        } else player.C0(mediaItems);
    }

    /**
     * Fisher–Yates shuffle on the live queue. The current item is swapped to slot 0 first, so it
     * stays first. Then each slot i gets a random item from i to size-1. shuffleIndices[0] stores
     * the partner of every step, which lets reverseQueue undo the shuffle. The holder must be a
     * one-element array, and queues of one item are left alone.
     */
    public static void shuffleQueue(final IPlaybackActivityContext viewModel, final int[][] shuffleIndices) {
        final Player player = viewModel.getPlayer(); if (player == null) return;
        final int size = player.getMediaItemCount(); if (size <= 1 || shuffleIndices == null || shuffleIndices.length != 1) return;
        final int currentIndex = player.getCurrentMediaItemIndex(); swapItems(player, currentIndex, 0);
        final int[] shuffles = shuffleIndices[0] = new int[size]; shuffles[0] = currentIndex; final Random random = new Random();
        // nextInt(size - i) + i covers i to size-1. With size 4 and i 1 the partner is 1, 2 or 3.
        // A partner equal to i leaves the slot unchanged, because swapItems returns early.
        for (int i = 1; i < size; i++) { final int swap = random.nextInt(size - i) + i; swapItems(player, swap, i); shuffles[i] = swap; }
        viewModel.notifyChanged();
    }

    /**
     * Undoes shuffleQueue by replaying the recorded swaps from last to first. Every swap is its
     * own inverse, so the queue goes back to its order before the shuffle. Nothing happens when
     * the record is missing or its length no longer matches the queue, for example after items
     * were added. The record is cleared afterwards, so showSelectDialog offers a shuffle again.
     */
    public static void reverseQueue(final IPlaybackActivityContext viewModel, final int[][] shuffleIndices) {
        final Player player = viewModel.getPlayer(); if (player == null) return;
        final int size = player.getMediaItemCount(); if (size <= 1 || shuffleIndices == null || shuffleIndices.length != 1) return;
        final int[] shuffles = shuffleIndices[0]; if (shuffles == null || shuffles.length != size) return;
        for (int i = size - 1; i >= 0; i--) swapItems(player, shuffleIndices[0][i], i);
        shuffleIndices[0] = null; viewModel.notifyChanged();
    }

    /**
     * Acts only when exactly two entries are checked: it swaps those two and notifies. Any other
     * count returns false and leaves the queue as it is. checked must be parallel to the queue,
     * because its indices are used as queue positions.
     */
    public static boolean moveSelectedItems(final IPlaybackActivityContext viewModel, final boolean[] checked) {
        final Player player = viewModel.getPlayer(); if (player == null || checked == null || checked.length <= 1) return false;
        final List selectedIndices = cn.valvonex.common.Utils.getCheckedIndices(checked); if (selectedIndices.size() != 2) return false;
        swapItems(player, (Integer) selectedIndices.get(0), (Integer) selectedIndices.get(1)); viewModel.notifyChanged(); return true;
    }

    // Swaps two queue entries: the later one is moved to the earlier slot, then the earlier one to the later slot.
    private static void swapItems(final Player player, int i1, int i2) {
        // Example with A B C D and indices 3 and 1: moving 3 to 1 gives A D B C, then moving slot
        // 2 (B) to 3 gives A D C B. Only the two entries trade places, and the others keep their
        // slots.
        if (i1 == i2) return; if (i1 > i2) { final int temp = i1; i1 = i2; i2 = temp; }
        player.moveMediaItem(i2, i1); player.moveMediaItem(i1 + 1, i2);
    }

    /**
     * Track type 0 falls back to type 2 and then to type 1 (media3's video and audio types, as
     * used by getVideoFormat and getAudioFormat) whenever trackSelection.j is false for the type
     * tried. Any other type that fails j gives null at once. The result is j(k) of the first group
     * of that type for which o() holds, at its first index where q is true.
     */
    public static Format getSelectedFormat(final Tracks trackSelection, final int trackType) {
        int tt = trackType; if (!trackSelection.j(tt)) {
            if (tt == 0) { tt = 2; if (!trackSelection.j(tt)) { tt = 1; if (!trackSelection.j(tt)) return null; } }
            else return null;
        }
        for (final Tracks.Group group : trackSelection.f()) { if (group.o() && group.getType() == tt) { for (int j = 0; j < group.c; j++) { if (group.q(j)) return group.j(j); } } }
        return null;
    }

    /**
     * Same scan as getSelectedFormat without the fallback for type 0. It returns -1 when j rejects
     * the type or no group and index pass the checks, otherwise k of the first match.
     */
    public static int getSelectedTrackIndex(final Tracks trackSelection, final int trackType) {
        if (!trackSelection.j(trackType)) return -1;
        for (final Tracks.Group group : trackSelection.f()) { if (group.o() && group.getType() == trackType) { for (int j = 0; j < group.c; j++) { if (group.q(j)) return group.k(j); } } }
        return -1;
    }

    public static MediaSession.ControllerInfo findTaggedController(final MediaSession session) {
        if (session == null) return null;
        for (MediaSession.ControllerInfo info : session.d()) {
            // Returns the first controller whose connection hints hold the key TAG. Null when there is no
            // session or no match.
            if (info.getConnectionHints() != null && info.getConnectionHints().containsKey("TAG")) return info;
        }
        return null;
    }

    /**
     * Options dialog for the queue: a single-choice list of the adapter's numbered entries, with
     * the playing item pre-checked. selected[0] starts at -1 when the context is idle, and that
     * value decides what the neutral button does. The negative button opens showTrackMenu and the
     * positive button returns to showPlaylistDialog.
     */
    public static void showPlaylistOptionsDialog(final IPlaybackActivityContext context) {
        final ArrayAdapter adapter = context.getAdapter();
        final Player player = context.getPlayer();
        if (adapter == null || player == null) return;
        final int[] selected = {context.isIdle() ? -1 : getPlaybackIndex(player, null)};
        final String title = context.getString(R.string.G1, context.getPlaylistTitle());
        final String positiveText = context.getString(R.string.o);
        final String neutralText = context.getString(selected[0] == -1 ? R.string.v0 : R.string.Y2);
        final String negativeText = context.getString(R.string.g);
        cn.valvonex.common.Utils.buildSingleChoiceDialog(createAlertDialogBuilder(context), title, getAdapterItemTexts(adapter, true), selected[0], positiveText, neutralText, negativeText, false,
                (dialogInterface, which) -> {
            // The first pick changes the neutral label, because the neutral action then switches
            // from the confirmed call to p() to renaming the picked item.
            if (selected[0] == -1) ((AlertDialog) dialogInterface).getButton(-3).setText(R.string.Y2);
            selected[0] = which;
        }, (dialogInterface, which) -> {
            // -3 is DialogInterface's neutral button. With nothing picked it asks for confirmation
            // and then calls p() on the player. Otherwise it opens the rename prompt for the
            // picked entry.
            if (which == -3) {
                final int index = selected[0];
                if (index == -1) {
                    showConfirmDialog(context.getActivity(), R.string.v0, R.string.V2, (confirmDialog, button) -> {
                        if (button == -1) context.getPlayer().p();
                    });
                    return;
                }
                renameMediaItem(context, index);
            }
            if (which == -2) {
                // Every entry starts checked, so the track menu begins from keeping the whole
                // queue.
                final boolean[] checked = new boolean[adapter.getCount()];
                Arrays.fill(checked, true);
                showTrackMenu(context, getAdapterItemTexts(adapter, true), checked);
            }
            if (which == -1) showPlaylistDialog(context);
        }, null);
    }

    /**
     * Shows the queue with up to three actions. Positive appears only for an editable context,
     * because a null text hides the button; it writes the edited queue back into the intent with
     * saveEditedIntent. Neutral replaces the current collection entry through showEditDialog with
     * replace set. Negative saves the queue as a new entry in a collection the user picks.
     */
    public static void showSaveDialog(final IPlaybackActivityContext context) {
        final ArrayAdapter adapter = context.getAdapter();
        final Player player = context.getPlayer();
        if (adapter == null || player == null) return;
        if (!context.isIdle()) getPlaybackIndex(player, null);
        final String title = context.getString(R.string.T2);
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

    /**
     * Title: the playlist title, or, for a queue that came from a collection, the entry's title, a
     * separator glyph and the collection name, plus a marker glyph once the intent carries the
     * "edited" flag. The list, the buttons and cancel all use the context's listeners. Neutral
     * opens showPlaylistOptionsDialog.
     */
    public static void showPlaylistDialog(final IPlaybackActivityContext context) {
        if (context.getPlayer() == null) return;
        final BLCollection collection = context.getCollection();
        final String collectionName = context.getCollectionName();
        String title;
        if (collectionName == null) {
            title = context.getPlaylistTitle();
        } else {
            // collection is read only on this branch, so the context must supply one whenever
            // getCollectionName is non-null.
            title = collection.getTitleAtIn(collectionName, context.getChannelIndex()) + " \ud83d\udcc0 " + collectionName;
            if (context.getIntent() != null && context.getIntent().getBooleanExtra("edited", false)) title = title + " \ud83d\udcdd";
        }
        final AlertDialog dialog = createAlertDialogBuilder(context).setTitle(title).setSingleChoiceItems(context.getAdapter(), -1, context.getItemClickListener())
                .setNegativeButton(context.getNegativeText(), context.getNegativeListener()).setNeutralButton(R.string.u, (dialogInterface, which) -> showPlaylistOptionsDialog(context))
                .setPositiveButton(context.getPositiveText(), context.getPositiveListener()).setOnCancelListener(context.getCancelListener()).show();
        // Title listeners are attached after show() has built the dialog's views, and only when
        // the context supplies at least one of them.
        if (context.getClickListener() != null || context.getLongClickListener() != null) {
            cn.valvonex.common.Utils.setTitleListeners(dialog, context.getClickListener(), context.getLongClickListener(), null);
        }
        dialog.getListView().setOnItemLongClickListener(context.getItemLongClickListener());
        cn.valvonex.common.Utils.bindDialogKeys(dialog, 0);
    }

    // The subtitles provider's folder, made here too: an unpack may come before the provider's first use.
    public static File getUnzippedDir(final Context context) {
        // extractSubtitleFiles creates numbered subfolders (0, 1, …) below this folder, one for
        // each archive.
        File dir = new File(cn.valvonex.common.Utils.getFilesDirectory(context), "subs");
        cn.valvonex.common.Utils.ensureDirectory(dir);
        return dir;
    }

    /**
     * Positive-button handler of showItemSelectionDialog. When at least one entry is checked, the
     * collection merges the checked names, each prefixed by prefixChecked. On success the track
     * picker opens on this collection with no current index (-1) and readIndex set to
     * names.length. A refused merge shows a message instead. Other buttons do nothing.
     */
    public static void addSelectedItems(final boolean[] checked, final String[] names, final BLCollection collection, final String collectionName, final Activity activity, final boolean z, final Handler handler, final DialogInterface dialogInterface, final int which) {
        if (which == -1 && !cn.valvonex.common.Utils.getCheckedIndices(checked).isEmpty()) {
            if (collection.mergeSelected(collectionName, checked, cn.valvonex.common.Utils.prefixChecked(names, checked, "\u2795 "))) {
                showTrackPicker(activity, collection, collectionName, true, z, false, new int[]{-1}, new int[]{names.length}, handler, null);
                return;
            }
            cn.valvonex.common.Utils.showToastRes(activity, R.string.b, true);
        }
    }

    /**
     * An item for uri whose candidateUrls become the request headers in the metadata extras and
     * whose ranges become the clipping. Every other field stays empty.
     */
    public static MediaItem buildMediaItem(final Uri uri, final String[] candidateUrls, final long[] ranges) { return buildMediaItem(null, uri, null, null, null, candidateUrls, null, ranges, null, null, null, false); }

    /**
     * Reorders the arguments for the 18-parameter overload. candidateUrls become the headers,
     * prefixBytes the init segment, list the subtitles, title the file name used for type
     * guessing, metadata the base metadata and z the clipping flag. Through applyMetadata,
     * subtitle ends up in the album title, description in the artist and artUri in the artwork.
     */
    public static MediaItem buildMediaItem(final String mediaId, final Uri uri, final Uri artUri, final String subtitle, final String description,
            final String[] candidateUrls, final byte[] prefixBytes, final long[] ranges, final List list, final String title,
            final MediaMetadata metadata, final boolean z) {
        return buildMediaItem(mediaId, uri, candidateUrls, prefixBytes, ranges, list, null, title, metadata, z, subtitle, description, artUri, 0, null, null, 0, 0);
    }

    /**
     * Reads mediaMetadata.albumTitle. buildMetadata fills it from the "albums" JSON list, and
     * MediaSourceBuilder.addItem writes it back there, so this string is what getDisplayTitle
     * shows first.
     */
    public static String getTitleOrDefault(final MediaItem mediaItem, final String defaultValue) { if (mediaItem != null && mediaItem.mediaMetadata != null && mediaItem.mediaMetadata.albumTitle != null) return mediaItem.mediaMetadata.albumTitle.toString(); return defaultValue; }

    /**
     * Tries mediaMetadata.title (getSubtitle) and then field c (getArtist). An empty string counts
     * as missing, and defaultValue covers the case where both are missing.
     */
    public static String getTitleOrSubtitle(final MediaItem mediaItem, final String defaultValue) {
        String title = getSubtitle(mediaItem);
        if (TextUtils.isEmpty(title)) title = getArtist(mediaItem);
        if (TextUtils.isEmpty(title)) return defaultValue;
        return title;
    }

    /**
     * mediaMetadata.title as a string. buildMetadata writes its title argument into this field.
     */
    public static String getSubtitle(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.mediaMetadata != null && mediaItem.mediaMetadata.title != null) return mediaItem.mediaMetadata.title.toString(); return null; }

    /**
     * Field c of the metadata as a string. buildMetadata uses old.c as the fallback for its
     * displayTitle, and addItem stores this value as the item's title entry when it has no other
     * one.
     */
    public static String getArtist(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.mediaMetadata != null && mediaItem.mediaMetadata.c != null) return mediaItem.mediaMetadata.c.toString(); return null; }

    /**
     * mediaMetadata.artist as a string. The "artists" JSON list goes through buildMetadata into
     * this field, and addItem copies it back into "artists".
     */
    public static String getDescription(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.mediaMetadata != null && mediaItem.mediaMetadata.artist != null) return mediaItem.mediaMetadata.artist.toString(); return null; }

    public static Uri getArtworkUri(final MediaItem mediaItem) { if (mediaItem != null && mediaItem.mediaMetadata != null) return mediaItem.mediaMetadata.artworkUri; return null; }

    /**
     * Parses the "art_url_list" extra that setUris and createPlaybackIntent write. The intent must
     * not be null.
     */
    public static Uri[] getArtUris(final Intent intent) { return cn.valvonex.common.Utils.parseUris(intent.getStringArrayExtra("art_url_list")); }

    public static String getArtworkUriString(final MediaItem mediaItem) {
        final Uri artworkUri = getArtworkUri(mediaItem);
        if (artworkUri != null) return artworkUri.toString();
        return null;
    }

    /**
     * Lookup order: the album title, then, when withDisplayName is set, the file name of the uri
     * (with its extension stripped when truncateName is set), then defaultValue.
     */
    public static String getDisplayTitle(final Context context, final MediaItem mediaItem, final boolean withDisplayName, final boolean truncateName, final String defaultValue) {
        if (mediaItem == null) return defaultValue;
        String title = getTitleOrDefault(mediaItem, null);
        if (TextUtils.isEmpty(title) && withDisplayName) {
            title = getDisplayName(context, getUri(mediaItem), null);
            if (truncateName) title = cn.valvonex.common.Utils.stripExtension(title);
        }
        if (TextUtils.isEmpty(title)) return defaultValue; return title;
    }

    /**
     * Gives the same value as getSafePosition: C.TIME_UNSET for a clipped current item, otherwise
     * the total from getTotalDuration.
     */
    public static long getCurrentPosition(final IPlaybackContext context) { return getSafePosition(context.getPlayer(), context.getIndices()); }

    /**
     * C.TIME_UNSET (-9223372036854775807) is returned whenever the current item has clipping.
     * Otherwise the result is the player's duration, or the last cumulative end in durationArray.
     */
    public static long getSafePosition(final Player player, final int[] durationArray) { if (isCurrentItemClipped(player)) return -9223372036854775807L; return getTotalDuration(player, durationArray); }

    /**
     * Forwards to the QR-code dialog with no positive text, so that dialog uses its default label,
     * and with no click listeners on the codes.
     */
    public static void showSimpleDialog(final Activity activity, final String title, final String message, final String firstCode, final String secondCode, final String neutralButton, final String negativeButton, final boolean enabled, final boolean cancelable, final DialogInterface.OnClickListener listener) { showEditDialog(activity, title, message, firstCode, secondCode, neutralButton, negativeButton, null, enabled, cancelable, listener, null, null); }

    /**
     * Shows one or two QR codes in the inflated layout. Nothing is shown when the first code is
     * empty or cannot be placed, or when a second code is given and cannot be placed. One listener
     * serves every button, and overrideButtonClicks then applies the enabled and cancelable flags
     * to the button handling.
     */
    public static void showEditDialog(final Activity activity, final String title, final String message, final String firstCode, final String secondCode, final String neutralText, final String negativeText, final String positiveText, final boolean enabled, final boolean cancelable, final DialogInterface.OnClickListener listener, final View.OnClickListener firstClickListener, final View.OnClickListener secondClickListener) {
        if (TextUtils.isEmpty(firstCode)) return;
        final View layout = activity.getLayoutInflater().inflate(R.layout.b, null);
        if (!showQrCode(activity, layout, firstCode, R.id.o, R.id.G, firstClickListener)) return;
        if (!TextUtils.isEmpty(secondCode) && !showQrCode(activity, layout, secondCode, R.id.p, R.id.H, secondClickListener)) return;
        final String text = TextUtils.isEmpty(positiveText) ? activity.getString(R.string.p) : positiveText;
        final AlertDialog dialog = newDialogBuilder(activity).setTitle(title).setMessage(message).setView(layout).setPositiveButton(text, listener).setNeutralButton(neutralText, listener).setNegativeButton(negativeText, listener).setCancelable(true).create();
        cn.valvonex.common.Utils.overrideButtonClicks(dialog, listener, false, enabled, cancelable); dialog.show();
    }

    /**
     * Track numbers from "nos". Null when that array exists with a length other than length; see
     * buildIntList for the mask rules.
     */
    public static List getNosList(final JSONObject object, final int length, final boolean[] checked) { return buildIntList(getNosArray(object), length, checked); }

    /**
     * Strings from "albums", with the same length and mask rules as getStringList.
     */
    public static List getAlbumList(final JSONObject object, final int length, final boolean[] checked) { return getStringList(getAlbumsArray(object), length, checked); }

    private static JSONArray getNosArray(final JSONObject object) { if (object == null) return null; return object.optJSONArray("nos"); }

    private static JSONArray getAlbumsArray(final JSONObject object) { if (object == null) return null; return object.optJSONArray("albums"); }

    private static final String logTag = Utils.class.getSimpleName();

    /**
     * Turns entry channelIndex of a collection list into a VIEW intent that keeps only the checked
     * items. The intent is marked "edited" and remembers the collection name and index, which
     * showPlaylistDialog and saveEditedIntent read later. Null for a missing list, an index out of
     * range, or a source that yields no intent.
     */
    public static Intent buildChannelIntent(final BLCollection collection, final String collectionSelected, final int channelIndex, final boolean[] checked) {
        final JSONArray channelsArray = collection.getListByName(collectionSelected);
        if (channelsArray == null || channelIndex < 0 || channelIndex >= channelsArray.length()) return null;
        final JSONObject channelObj = BLCollection.getSrcAt(channelsArray, channelIndex);
        // The builder is created with lists so addFromJsonFiltered can append to them.
        // toJson(true) below empties it, so it is not reused.
        final MediaSourceBuilder builder = new MediaSourceBuilder(true); builder.addFromJsonFiltered(channelObj, checked);
        final JSONObject albumsJson = builder.toJson(true);
        final Intent intent = createViewIntent(collection.getTitleAtIn(collectionSelected, channelIndex), albumsJson, null); if (intent == null) return null;
        intent.putExtra("collectionSelected", collectionSelected); intent.putExtra("channelIndex", channelIndex); intent.putExtra("edited", true); return intent;
    }

    /**
     * A fresh VIEW intent filled by createPlaybackIntent. stateSupport is stored only when it is a
     * String.
     */
    public static Intent createViewIntent(final String title, final JSONObject jsonAlbums, final Object stateSupport) { return createPlaybackIntent(new Intent("android.intent.action.VIEW"), title, jsonAlbums, stateSupport); }

    /**
     * 从 Uri 读取整个 String
     */
    public static String readStringFromUri(final Context context, final Uri uri) { final DataSourceInputStream stream = openStream(context, uri, 1000000L); if (stream != null) return new String(cn.valvonex.common.Utils.readAllBytes(stream)); return null; }

    /**
     * 从 Uri 读取整个字节数组
     */
    public static byte[] readBytesFromUri(final Context context, final Uri uri) { final DataSourceInputStream stream = openStream(context, uri, 90000000L); if (stream != null) return cn.valvonex.common.Utils.readAllBytes(stream); return null; }

    /**
     * Sends a POST to the messenger URL of host on a new thread, with a 5000 ms timeout. The body
     * holds a title, the app link and a "sign" value that hashWithSalt computes over title plus
     * app link, with the package name as salt. The title includes currentTimeMillis, so each push
     * carries a different title. An empty reply or an exception shows one toast, and any non-empty
     * reply shows the other.
     */
    public static void sendWifiPushMessage(final Activity activity, final String host, final String appLink) {
        final Uri uri = Uri.parse(cn.valvonex.common.Utils.buildMessengerUrl(host));
        final String title = "WifiPushMessage-" + System.currentTimeMillis();
        // Anonymous HashMap subclass filled in its instance initializer. It captures title,
        // appLink and activity.
        final Map hashMap = new HashMap() {

            {

                put("title", title); put("applink", appLink); put("sign", cn.valvonex.common.Utils.hashWithSalt(title + appLink, activity.getPackageName()));
            }
        };
        new Thread(new Runnable() {

            public void run() {
                final HttpHelper httpHelper = new HttpHelper();
                try {
                    final int messageRes = TextUtils.isEmpty(httpHelper.post(uri, null, hashMap, 5000)) ? R.string.b : R.string.e;
                    cn.valvonex.common.Utils.showShortToastRes(activity, messageRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    cn.valvonex.common.Utils.showShortToastRes(activity, R.string.b);
                }
            }
        }).start();
    }

    /**
     * Lists other instances found on the local network. A tap sends appLink to the address after
     * the last '@' of the tapped row. Rows arrive asynchronously from DetectOtherBLAppsAsyncTask
     * as what-1 messages and are appended to the dialog's adapter. The neutral button opens a new
     * chooser, which starts a new scan.
     */
    public static void showPlayerChooser(Activity activity, String title, String appLink) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity); builder.setTitle(title);
        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice);
        builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int clickedDialogButton) {
                if (dialogInterface instanceof AlertDialog) {
                    ListView listView = ((AlertDialog) dialogInterface).getListView();
                    if (listView != null && listView.getAdapter() != null) {
                        // Rows read "reply@address", and the part after the last '@' is the
                        // address the scan probed.
                        String remoteClient = (String) listView.getAdapter().getItem(clickedDialogButton);
                        sendWifiPushMessage(activity, remoteClient.substring(remoteClient.lastIndexOf("@") + 1), appLink);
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

                        showPlayerChooser(activity, title, appLink);
                    }
                });
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Results are posted to a main-looper handler, so the adapter is only changed on the UI
        // thread.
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
     * Defers the launch to the main looper with no request code, so launchPlayerDelayed also
     * records the intent in pendingIntent.
     */
    public static void launchPlayerLater(final Context context, final Intent intent) { new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { launchPlayerDelayed(context, intent, null); } }); }

    /**
     * What the static helpers need from a playback screen. getIndices feeds both seekToItem's
     * durationArray and getPosition's indexOffsets; while it is non-null, getPlaybackIndex reports
     * 0. When hasRange is true, getPosition and getDuration2 give the clip that
     * buildSourceForPlayback and buildPlaybackJson store.
     */
    public interface IPlaybackContext {

        long[] getPositions();

        void refresh();

        int[] getIndices();

        Player getPlayer();

        boolean isLocal();

        cn.valvonex.player2.Utils_Chapter.ChapterInfo getChapterInfo();

        Context getContext();

        boolean hasSubtitle();

        long getPosition();

        boolean hasRange();

        boolean isEditable();

        Intent getIntent();

        String getString(int resId, Object... args);

        void seekTo(Player player, long positionMs);

        void setShuffle(boolean b);

        BLCollection getCollection();

        Map getExtras();
        void release3();
        long getDuration2();

        String getSourceName();
    }

    /**
     * Adds what the dialogs need: the queue adapter, the listeners and button texts for
     * showPlaylistDialog, and the one-element arrays getCollectionIndex and getCollectionSelection
     * that showEditDialog writes into. Queue edits in this class (moves, removals, shuffles,
     * additions) call notifyChanged afterwards.
     */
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

        String getSubtitle();

        String getPlaylistTitle();

        boolean isAudioOnly();

        String getCollectionName();

        boolean isIdle();

        void notifyChanged();

        int getChannelIndex();

        String getPath2();

        long[] getTimeOffsets();

        long getStartPosition();

        String[] getTitles();

        boolean isCollection();

        boolean isDlnaMode();

        boolean isLiveStream();

        boolean isLocalPlayback();

        boolean isPictureInPicture();

        boolean isRemotePlayback();

        int getChannelLogoRes();

        int[] getCollectionIndex();

        int[] getCollectionSelection();

        long getCollectionId();

        void onFullscreenChanged(boolean fullscreen);

        void onPlaybackFinished();

        void onPlaybackNotification(Intent intent, int type, String url, long startTime);

        void onPlaylistClosed();

        void onPlaylistOpened();
    }

    public static interface IMediaItemOnErrorResolver {

        void onRetry(Context context, MediaItem mediaItem);

        void handleError(Context context, MediaItem mediaItem);

        long getRetryDelay();

        boolean shouldRetry();
    }

    static {
        // Runs on class load and installs this class as the common launcher. Launches with a
        // request code go through launchPlayerDelayed with that code, and plain launches through
        // launchPlayerLater. getRequestCode reports 1.
        cn.valvonex.common.Utils.playerLauncher = new cn.valvonex.common.Utils.IPlayerLauncher() {
            @Override public int getRequestCode() { return 1; }

            @Override public void launchForResult(final Activity activity, final Intent intent, final int requestCode) { launchPlayerDelayed(activity, intent, requestCode); }

            @Override public void launch(final Context context, final Intent intent) { launchPlayerLater(context, intent); }
        };
    }

    /**
     * Set by launchPlayerDelayed just before a launch that has no request code.
     */
    public static Intent pendingIntent;
    /**
     * Names paired with pendingItems, consumed from the front together with them by
     * processNextQueuedItem.
     */
    private static List itemList;

    // Converts each value from seconds to milliseconds.
    private static long[] scaleToMillis(long[] values) {
        if (values == null) return null;
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            // An unclipped range {-1, 0} becomes {-1000, 0}, so callers of getClippingRangeMs have
            // to test for a negative start, not for -1.
            result[i] = values[i] * 1000L;
        }
        return result;
    }

    /**
     * Central factory for items. The MIME type comes from guessMediaType for DASH,
     * SmoothStreaming, HLS and RTSP; in every other case mimeType is used as given. Headers and
     * the Base64 init segment are stored as string arrays in the metadata extras under "headers"
     * and "initSegments", where getHeaders and getInitSegmentFromMetadata read them back. The
     * overrides go through applyMetadata, which only touches fields whose value is non-null or
     * non-zero.
     */
    public static MediaItem buildMediaItem(String displayTitle, Uri uri, String[] headers,
                                           byte[] initSegment, long[] range,
                                           List subtitles, String mimeType, String originalFilename,
                                           MediaMetadata existingMetadata, boolean metersOnly,
                                           String artistOverride, String albumOverride,
                                           Uri artUri, int artIndex,
                                           String titleOverride, String specialOverride,
                                           int durationOverride, int resolutionOverride) {
        // Types 0 to 3 map to the streaming MIME types below. Type 4 keeps the caller's mimeType,
        // which may be null.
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
        // setExtras below replaces any extras of existingMetadata with this bundle, so only
        // "headers" and "initSegments" survive. An "original" bundle, for example, is not carried
        // over.
        Map requestHeaders = new HashMap();
        if (headers != null && headers.length > 0) {
            requestHeaders.put("headers", headers);
        }
        if (initSegment != null && initSegment.length > 0) {
            // NO_WRAP keeps the Base64 text on one line. getInitSegmentFromMetadata decodes with
            // DEFAULT, which accepts that form.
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
            metaBuilder = existingMetadata.buildUpon();
        }
        // Field C4 of the existing metadata is kept when it is non-null and non-zero; otherwise 0
        // is handed to c0.
        Integer mediaType = 0;
        if (existingMetadata != null && existingMetadata.C4 != null && existingMetadata.C4 != 0) {
            mediaType = existingMetadata.C4;
        }
        // The argument order differs from applyMetadata's parameter names. artistOverride goes
        // into the album title, albumOverride into the artist, artIndex into the track number and
        // titleOverride into the title. specialOverride goes to m0, durationOverride to e0 and
        // resolutionOverride to j0.
        applyMetadata(artistOverride, albumOverride, artUri, artIndex, titleOverride, specialOverride, durationOverride, resolutionOverride, metaBuilder);
        MediaMetadata finalMetadata = metaBuilder.setExtras(mediaItemExtras).c0(mediaType).build();
        // A null subtitle list becomes an empty ImmutableList before it is handed to k.
        MediaItem.Builder itemBuilder = (new MediaItem.Builder()).setUri(uri).k(subtitles != null ? subtitles : ImmutableList.of()).h(finalMimeType).setMediaMetadata(finalMetadata);
        if (displayTitle != null) {
            itemBuilder.setMediaId(displayTitle);
        }
        MediaItem.ClippingConfiguration clipping;
        // A clip needs a start of at least 0 and either a positive length or Long.MIN_VALUE
        // (media3's C.TIME_END_OF_SOURCE). The end is start plus length, and Long.MIN_VALUE is
        // passed on unchanged as the end. For example, {5000, 20000} clips from 5000 to 25000,
        // while {-1, 0} or a null range gives no clipping.
        if (range != null && range.length >= 2 && range[0] >= 0L && (range[1] > 0L || range[1] == Long.MIN_VALUE)) {
            long start = range[0];
            long duration = range[1];
            long endPos = duration > 0L ? start + duration : duration;
            // metersOnly is passed as buildClipping's hasRange, which sets all three of its flags.
            clipping = buildClipping(start, endPos, metersOnly);
        } else {
            clipping = null;
        }
        if (clipping != null) {
            itemBuilder.setClippingConfiguration(clipping);
        }
        return itemBuilder.build();
    }

    /**
     * Serializes the queue. When the context has a range, every item gets {-1, 0} except the
     * playing one, which gets getPosition and getDuration2. Example: three items, item 1 playing
     * at 60000 with a duration of 30000, give {-1,0, 60000,30000, -1,0}. With getIndices non-null
     * the playing index is always 0.
     */
    public static JSONObject buildSourceForPlayback(IPlaybackContext context, String displayName, List mediaItems, String[] nameArray) {
        Player player = context.getPlayer();
        long[] rangeArray = null;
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

    /**
     * Public entry to buildSourceJson.
     */
    public static JSONObject buildJson(String displayName, List mediaItems, String[] nameArray, long[] rangeArray) {
        return buildSourceJson(displayName, mediaItems, nameArray, rangeArray);
    }

    /**
     * Feeds each item to a new MediaSourceBuilder. nameArray and rangeArray are used only when
     * their lengths are exactly count and count*2. Otherwise each item's field c and its own
     * clipping range are used. Items without a uri are skipped, and any exception gives null.
     */
    private static JSONObject buildSourceJson(String displayName, List mediaItems, String[] nameArray, long[] rangeArray) {
        if (mediaItems == null) {
            return null;
        } else {
            int count = mediaItems.size();

            try {
                boolean hasRange = rangeArray != null && rangeArray.length == count * 2;
                boolean hasName = nameArray != null && nameArray.length == count;
                Utils.MediaSourceBuilder builder = new Utils.MediaSourceBuilder(true);
                for (int i = 0; i < mediaItems.size(); ++i) {
                    MediaItem mediaItem = (MediaItem) mediaItems.get(i);
                    Uri uri = getUri(mediaItem);
                    if (uri == null) {
                        continue;
                    }
                    // This string becomes the item's entry in "titles". displayName serves as the
                    // fallback album when the item has no album title.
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

    /**
     * The builder starts without lists (false), so only arrays with at least one non-empty entry
     * become keys, and ranges only when one pair is valid. albumArtIndex is stored as "i", which
     * createPlaybackIntent reads as the item to resume at. An all-empty uriArray leaves no uris,
     * so the result is null.
     */
    public static JSONObject buildSourceJsonFromArrays(String displayName, String[] nameArray,
                                                       String[] uriArray, String[] artworkArray,
                                                       String[][] headerArray, byte[][] initSegmentArray,
                                                       long[] rangeArray, int albumArtIndex) {
        try {
            Utils.MediaSourceBuilder builder = new Utils.MediaSourceBuilder(false);
            if (artworkArray != null && !cn.valvonex.common.Utils.isAllEmpty(artworkArray)) {
                builder.setArts(artworkArray);
            }
            if (nameArray != null && !cn.valvonex.common.Utils.isAllEmpty(nameArray)) {
                builder.setTitles(nameArray);
            }
            if (uriArray != null && !cn.valvonex.common.Utils.isAllEmpty(uriArray)) {
                builder.setUris(uriArray);
            }
            if (headerArray != null && !cn.valvonex.common.Utils.isAllEmpty(headerArray)) {
                builder.setHeaders(headerArray);
            }
            if (initSegmentArray != null && !cn.valvonex.common.Utils.isAllEmpty(initSegmentArray)) {
                builder.setInits(initSegmentArray);
            }
            if (hasValidRange(rangeArray)) {
                builder.setRanges(rangeArray);
            }
            builder.setIndex(albumArtIndex);
            return builder.toJson(true);
        } catch (Exception e) {
            return null;
        }
    }

    // True when at least one (start, length) pair has a non-negative start and a positive length.
    public static boolean hasValidRange(long[] rangeArray) {
        if (rangeArray != null && rangeArray.length != 0) {
            // A trailing odd value is ignored: an array of 5 values checks two pairs.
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
            // Unlike hasValidRange, a length of 0 passes here. {-1, 0, 0, 0} is accepted because
            // of its second pair, while hasValidRange would reject it.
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
        // 2 is media3's video track type; see getSelectedFormat.
        return getFormat(player, 2);
    }

    public static Format getAudioFormat(Player player) {
        // 1 is media3's audio track type.
        return getFormat(player, 1);
    }

    /**
     * Points the intent at Player2Activity and starts it after 100 ms. On API 24+, when the
     * delegate reports that it is running, it is stopped first and the start waits 1000 ms
     * instead. new Handler() binds to the calling thread's looper, so this must run on a looper
     * thread; launchPlayerLater posts to the main looper first. A failure to start shows a toast.
     */
    public static void launchPlayerDelayed(Context context, Intent intent, Integer requestCode) {
        int delay = 100;
        if (Build.VERSION.SDK_INT >= 24 && Player2ActivityDelegate.getInstance().isRunning()) {
            Player2ActivityDelegate.getInstance().stop();
            delay = 1000;
        }
        final Context finalContext = context;
        new Handler().postDelayed(() -> {
            try {
                intent.setClass(finalContext, Player2Activity.class);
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
        return createRenderersFactory(context, state, null);
    }

    public static BLRenderersFactory createRenderersFactory(Context context, boolean state,
                                                                      AudioPipedOutputStream pipedStream) {
        // Extension renderer mode 2 (prefer) when state is true, otherwise 1 (on); media3 uses 0
        // for off.
        int format = alwaysTrue() ? (state ? 2 : 1) : 0;
        BLRenderersFactory factory = new BLRenderersFactory(context, pipedStream);
        factory.setExtensionRendererMode(format);
        return factory;
    }

    public static byte[] readBytesWithRetries(Context context, Uri uri, int retryCount) {
        // Each attempt is given a 5555 ms slot.
        return readBytesRetrying(context, uri, retryCount, 5555);
    }

    /**
     * Makes up to retries attempts, padding each failed one with sleep so that attempts start at
     * least timeoutMs apart; there is no sleep after the last. Example: retries 3, timeoutMs 5555
     * and reads that fail after 1000 ms wait 4555 ms twice, about 13.7 s in all. readBytesFromUri
     * gives null for sources of unknown length or above 90000000 bytes, so such a uri uses up
     * every attempt.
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
                // Any exception, including an interrupt during sleep, ends the loop and returns
                // null.
                break;
            }
        }
        return resultData;
    }

    /**
     * Routes a file that was opened with the app. Mixed-uri intents go to handleMixIntent first;
     * otherwise the file-name class decides. Collection or shared-media JSON goes to
     * handleSharedLink, and any other text falls through to the "other" dialog. Archives start
     * downloadSubtitle's password prompt. Media and other files get a dialog. Fonts and mapped
     * files are copied into their folders on a worker thread.
     */
    public static void handleIncomingIntent(Activity activity, AlertDialog.Builder builder,
                                            Intent intent, int requestCode, Handler activityLauncherHandler) {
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
                    // Content that is neither a collection nor shared media falls through to the
                    // R.string.file_type_other handling, that is, the dialog below.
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
                                        if (msg.what == 1 && msg.obj instanceof String) {
                                            // The uri and the entered text go to the caller's
                                            // handler as message 1 before the document picker
                                            // opens with requestCode.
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
                            cn.valvonex.common.Utils.getFontsDir(activity) : cn.valvonex.common.Utils.getMappedDir(activity);
                    new Thread(() -> {
                        // The copy uses the lower-cased display name and keeps the files already
                        // in the folder (overwrite false).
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

    /**
     * A positive offset is stored as the position extra "0;offset", and parsePosition reads the
     * part after ';' as the item index. Zero and negative offsets add nothing.
     */
    public static void openUriAtPosition(Context context, Uri uri, int offset) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (offset > 0) {
            intent.putExtra("position", "0;" + offset);
        }
        openPlayer(context, intent);
    }

    /**
     * Launch mode 1 starts Player2Activity directly. Any other mode goes through the installed
     * playerLauncher, which, as the static block sets it, defers to launchPlayerLater.
     */
    public static void openPlayer(Context context, Intent intent) {
        if (cn.valvonex.common.Utils.playerLauncher.getLaunchMode() == 1) {
            startPlayerActivity(context, intent);
        } else {
            cn.valvonex.common.Utils.playerLauncher.launch(context, intent);
        }
    }

    /**
     * Exact match against the newline-separated ignore list in the preferences; false while that
     * preference is unset.
     */
    public static boolean isListed(Context context, String key) {
        List itemList = getTitleIgnoreList(context);
        return itemList != null && itemList.contains(key);
    }

    private static JSONArray getUrisArray(JSONObject obj) {
        return obj != null ? obj.optJSONArray("uris") : null;
    }

    public static Uri getUri(MediaItem item) {
        // Follows item.d and then its field c; null when either is missing.
        MediaItem.LocalConfiguration localConfig = item != null ? item.d : null;
        return localConfig != null ? localConfig.c : null;
    }

    public static String getUriString(MediaItem item) {
        Uri uri = getUri(item);
        return uri != null ? uri.toString() : null;
    }

    /**
     * A null mask takes every entry; otherwise only positions inside the mask that are set.
     * Missing entries come back as null through optStringOrNull, so the list may hold nulls but
     * keeps one slot per kept position.
     */
    public static List getUriList(JSONObject obj, boolean[] indices) {
        JSONArray arr = getUrisArray(obj);
        List result = null;
        if (arr != null) {
            result = new ArrayList(arr.length());
            for (int i = 0; i < arr.length(); ++i) {
                if (indices == null || i < indices.length && indices[i]) {
                    result.add(cn.valvonex.common.Utils.optStringOrNull(arr, i));
                }
            }
        }
        return result;
    }

    public static String[] getUriStringArray(JSONObject obj) {
        // Every "uris" entry as a String array, or null without the key.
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

    /**
     * size is used as the index into "art_url_list". A negative index or one past the end gives
     * null.
     */
    public static String getArtUrl(Intent intent, int size) {
        if (size >= 0) {
            String[] urls = intent.getStringArrayExtra("art_url_list");
            if (urls != null && size < urls.length) {
                return urls[size];
            }
        }
        return null;
    }

    /**
     * Field c first, then title. This is the reverse of getTitleOrSubtitle's order.
     */
    public static String getTitleOrFallback(MediaItem item, String fallback) {
        String artist = getArtist(item);
        if (TextUtils.isEmpty(artist)) {
            artist = getSubtitle(item);
        }
        return TextUtils.isEmpty(artist) ? fallback : artist;
    }

    /**
     * index is zero-based: "Show" with index 2 and size 5 gives "Show (3/5)". An empty title gives
     * just " (3/5)", leading space included.
     */
    public static String formatTitleWithIndex(String title, int index, int size) {
        String suffix = " (" + (index + 1) + "/" + size + ")";
        return TextUtils.isEmpty(title) ? suffix : title + suffix;
    }

    public static String joinStrings(String[] values) {
        return cn.valvonex.common.Utils.join(values);
    }

    /**
     * Rebuilds a source JSON from a playback intent. items selects which titles and uris to take,
     * and null means all of them. Per-item headers come from "headers_list" when it holds
     * String[][]; otherwise a single "headers" array is copied to every uri, and the init segment
     * is handled the same way. "range_list" is passed on unchanged and index becomes "i". Null
     * when no uri is found.
     */
    public static JSONObject buildSourceFromIntent(String name, Intent intent, List items, int index) {
        String[] names = getSelectedTitles(intent, items);
        String[] uris = getSelectedUriStrings(intent, items);
        if (uris != null && uris.length != 0) {
            String[][] headers = null;
            if (intent.hasExtra("headers_list") && intent.getSerializableExtra("headers_list") instanceof String[][]) {
                headers = (String[][]) intent.getSerializableExtra("headers_list");
            } else if (intent.hasExtra("headers")) {
                String[] headerArray = intent.getStringArrayExtra("headers");
                if (headerArray != null && headerArray.length > 0) {
                    // Every slot refers to the same header array: three uris with one "headers"
                    // array give three references to it.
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
                    initSegments = new byte[uris.length][];
                    Arrays.fill(initSegments, singleSeg);
                }
            }
            String[] arts = intent.getStringArrayExtra("art_url_list");
            long[] timeArray = intent.hasExtra("range_list") ? intent.getLongArrayExtra("range_list") : null;
            return buildSourceJsonFromArrays(name, names, uris, arts, headers, initSegments, timeArray, index);
        } else {
            return null;
        }
    }

    /**
     * When the metadata extras hold a bundle under "original", the result of MediaItem.f on that
     * bundle replaces the item. Otherwise the item is returned as given.
     */
    public static MediaItem unwrapOriginal(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.mediaMetadata;
            if (metadata != null) {
                Bundle extras = metadata.extras;
                if (extras != null) {
                    Bundle original = extras.getBundle("original");
                    if (original != null) {
                        item = MediaItem.f(original);
                    }
                }
            }
        }
        return item;
    }

    /**
     * On a named worker thread, scales the bitmap down to targetWidth while keeping the aspect
     * ratio (1920x1080 with 1280 gives 1280x720), writes a JPEG at quality 75 and recycles the
     * bitmap it wrote. A bitmap already narrow enough is written and recycled as it is, so the
     * caller must not use it afterwards. After scaling, the input bitmap is left to the caller.
     */
    public static void saveScaledBitmap(File targetFile, Bitmap bitmap, int targetWidth, Handler handler, String threadName) {
        new Thread(() -> {
            boolean success = false;
            OutputStream outStream = null;
            int finalWidth = bitmap.getWidth();
            int finalHeight = bitmap.getHeight();
            try {
                Bitmap scaledBitmap;
                if (finalWidth > targetWidth) {
                    finalHeight = bitmap.getHeight() * targetWidth / bitmap.getWidth();
                    finalWidth = targetWidth;
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
                } else {
                    scaledBitmap = bitmap;
                }
                outStream = new FileOutputStream(targetFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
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
                // what 1 on success and -1 on failure, with the final width and height as a Pair.
                handler.obtainMessage(success ? 1 : -1, new Pair<>(finalWidth, finalHeight)).sendToTarget();
            }
        }, threadName).start();
    }

    /**
     * Expands an intent that carries "mix.intent.uris" and a Uri under "mix_data_uri".
     * buildProxyUrls combines the two, and a null result falls back to the list as it is. The
     * first entry becomes the intent data. A single entry returns false, so the caller goes on
     * with the intent. With several, either the handler receives them as message 1 and true is
     * returned, or, in selection mode, handleSharedFiles sorts them by kind.
     */
    public static boolean handleMixIntent(Activity activity, Intent intent, boolean uriListSelection, Handler handler) {
        if (intent.getDataString() != null && intent.getExtras() != null) {
            List uriList = intent.getStringArrayListExtra("mix.intent.uris");
            if (uriList != null && !uriList.isEmpty()) {
                Object dataUri = intent.getExtras().get("mix_data_uri");
                if (!(dataUri instanceof Uri)) {
                    return false;
                }
                String[] uris = cn.valvonex.common.Utils.buildProxyUrls(dataUri.toString(), uriList);
                if (uris == null) {
                    uris = (String[])uriList.toArray(new String[0]);
                }
                intent.setData(uris.length >= 1 ? Uri.parse(uris[0]) : null);
                if (uris.length <= 1) {
                    return false;
                } else if (!uriListSelection) {
                    if (handler != null) {
                        handler.obtainMessage(1, uris).sendToTarget();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Arrays.sort(uris);
                    return handleSharedFiles(activity, intent, uris, handler);
                }
            }
        }
        return false;
    }

    public static String getArtworkUri2(MediaItem item) {
        MediaMetadata metadata = item != null ? item.mediaMetadata : null;
        String result = null;
        if (metadata != null && metadata.artworkUri != null) {
            result = metadata.artworkUri.toString();
        }
        return result;
    }

    /**
     * 0 means no track number, the same value that applyMetadata and buildMetadata treat as unset.
     * addItem stores it in "nos".
     */
    public static int getTrackNumber(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.mediaMetadata;
            if (metadata != null) {
                Integer trackNumber = metadata.trackNumber;
                if (trackNumber != null) {
                    return trackNumber;
                }
            }
        }
        return 0;
    }

    /**
     * Reads field o4, the field buildMetadata falls back to for its totalTrackCount. addItem
     * stores it in "years".
     */
    public static int getRecordingYear(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.mediaMetadata;
            if (metadata != null) {
                Integer year = metadata.o4;
                if (year != null) {
                    return year;
                }
            }
        }
        return 0;
    }

    /**
     * Reads field r4, the field buildMetadata falls back to for its discNumber. addItem stores it
     * in "years2".
     */
    public static int getReleaseYear(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.mediaMetadata;
            if (metadata != null) {
                Integer year = metadata.r4;
                if (year != null) {
                    return year;
                }
            }
        }
        return 0;
    }

    // Returns the content of the uri when it is a collection or shared media JSON, otherwise null.
    public static String readValidJson(Context context, Uri uri) {
        // readStringFromUri gives null for sources of unknown length or above 1000000 bytes, and
        // such content counts as not JSON.
        String content = readStringFromUri(context, uri);
        if (content != null) {
            try {
                JSONObject json = new JSONObject(content);
                if (BLCollection.isCollectionJson(json) || cn.valvonex.common.Utils.isType(json, "valvonex.sharing.media")) {
                    return content;
                }
            } catch (JSONException e) {
                // not JSON
            }
        }
        return null;
    }

    public static String getMimeTypeFromName(String path) {
        boolean empty = TextUtils.isEmpty(path);
        String mimeType = null;
        if (empty) {
            return null;
        }
        // Lower-casing first makes "SONG.FLAC" match like "song.flac". Either result then goes
        // through MimeTypes.s.
        String lowerPath = path.toLowerCase();
        // These extensions are matched before getMimeType, so they always get these MIME types.
        if (lowerPath.endsWith(".ape")) {
            mimeType = "audio/ape";
        } else if (lowerPath.endsWith(".flac")) {
            mimeType = "audio/flac";
        } else if (lowerPath.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else if (lowerPath.endsWith(".wma")) {
            mimeType = "audio/x-ms-wma";
        }
        return MimeTypes.s(mimeType == null ? cn.valvonex.common.Utils.getMimeType(lowerPath) : mimeType);
    }
    /**
     * Same value as logTag; trySaveUriWithRetries logs with it.
     */
    private static final String TAG = logTag;
    public static final Handler HANDLER = mainHandler;

    /**
     * Text in colorFg on a transparent background and window, with a drop-shadow edge and the
     * default typeface (null).
     */
    public static CaptionStyleCompat createCaptionStyle(int colorFg) {
        // Integer.MIN_VALUE is ARGB 0x80000000, black at half alpha.
        return new CaptionStyleCompat(colorFg, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Integer.MIN_VALUE, null);
    }

    /**
     * The MIME type from the name in uriString, or defaultLabel when none is found.
     */
    public static String getUriTypeLabel(String uriString, String defaultLabel) {
        String mimeTypeFromUri = getMimeTypeFromName(uriString);
        if (TextUtils.isEmpty(mimeTypeFromUri)) {
            return defaultLabel;
        }
        return mimeTypeFromUri;
    }

    /**
     * A hash of the simplified uri rather than its text, so two uris that simplifyHttpUri maps to
     * the same form give the same string. Null when the uri cannot be simplified.
     */
    public static String getUriSourceString(Uri media) {
        Uri uriSimplifyHttpUri = cn.valvonex.common.Utils.simplifyHttpUri(media);
        if (uriSimplifyHttpUri != null) {
            return cn.valvonex.common.Utils.hashString(uriSimplifyHttpUri.toString(), true);
        }
        return null;
    }

    /**
     * Runs importUris on a new thread, and toasts report the outcome.
     */
    public static void addFilesAsync(final Context context, final BLCollection blCollection, final String[] sourceUris) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                importUris(context, blCollection, sourceUris);
            }
        }).start();
    }

    /**
     * Copies repeatedly until a file exists or the budget of retryIntervalMs × maxRetries has
     * passed, sleeping retryIntervalMs after each miss. Five attempts 3333 ms apart make a budget
     * of 16665 ms. An exception, including an interrupt, stops the loop at once and returns what
     * the last attempt produced, possibly null. With overwrite set, every attempt recreates the
     * folder.
     */
    public static File trySaveUriWithRetries(Context context, Uri mediaUri, String fileName, File targetDir, boolean overwrite, int maxRetries, int retryIntervalMs) {
        Assertions.i(Looper.myLooper() != Looper.getMainLooper());
        File fileCopyUriToFolder = null;
        if (mediaUri == null || targetDir == null) {
            return null;
        }
        long startTimeMillis = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTimeMillis < retryIntervalMs * maxRetries) {
            try {
                fileCopyUriToFolder = copyUriToFolder(context, mediaUri, fileName, targetDir, overwrite);
                if (fileCopyUriToFolder == null || !fileCopyUriToFolder.exists()) {
                    Thread.sleep(retryIntervalMs);
                    continue;
                }
            } catch (Exception e) {
            }
            break;
        }
        // Logs how long the whole try took, with the file or, when none exists, the requested
        // name.
        Log.d(TAG, String.format("trySaveUriContentToFolder() takes %d ms for %s", Long.valueOf(System.currentTimeMillis() - startTimeMillis), fileCopyUriToFolder != null ? fileCopyUriToFolder.toString() : fileName));
        return fileCopyUriToFolder;
    }

    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 the overlay permission is granted at install time, so there is nothing to
        // check.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /**
     * A colour name that Color.parseColor cannot read falls back to the default white style.
     */
    public static CaptionStyleCompat parseCaptionStyle(String colorName) {
        try {
            return createCaptionStyle(Color.parseColor(colorName));
        } catch (Exception e) {
            e.printStackTrace();
            return createCaptionStyle();
        }
    }

    /**
     * Counts "uri_list", or "video_list" when "uri_list" is absent. A single-uri intent has
     * neither and counts 0.
     */
    public static int getIntentItemCount(Intent watchingIntent) {
        Parcelable[] parcelableArrayExtra = watchingIntent.getParcelableArrayExtra("uri_list");
        if (parcelableArrayExtra == null) {
            parcelableArrayExtra = watchingIntent.getParcelableArrayExtra("video_list");
        }
        return parcelableArrayExtra != null ? parcelableArrayExtra.length : 0;
    }

    /**
     * Prefers the metadata name (field c, then title) after stripExtensionIfKnown, then the file
     * name of the uri with any extension stripped when removeExt is set and useUriName allows it,
     * then the fallback. A null metadata skips the first step.
     */
    public static String getItemDisplayName(Context context, MediaItem mediaItem, boolean useUriName, boolean removeExt, String originalFallbackTitle) {
        String title;
        if (mediaItem != null) {
            if (mediaItem.mediaMetadata != null) {
                title = getTitleOrFallback(mediaItem, "");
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

    /**
     * Imports each uri by the class of its file name. Each kind shows its success toast once per
     * batch, and a final toast reports either total failure or the added and failed counts. Media
     * files are neither added nor counted as failures.
     */
    private static void importUris(Context context, BLCollection collection, String[] sourceUris) {
        if (sourceUris != null && sourceUris.length != 0) {
            // Plain files are saved into the app files folder under their own name.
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
                String uriName = cn.valvonex.common.Utils.getFileName(context, uri);
                int fileTypeString = classifyMediaType(uriName);
                if (fileTypeString == R.string.file_type_collection) {
                    List collectionNames = collection.importFromText(readStringFromUri(context, uri));
                    if (collectionNames == null) {
                        // Not a collection after all: fall through to a plain file copy below.
                        fileTypeString = R.string.file_type_other;
                        // This uri is already counted as failed here, so if the plain copy below
                        // succeeds it counts as both failed and added.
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
                    // No password (null). The last argument, true, lets unpack use extractArchive
                    // even after the unpack trial is used. Only the first archive of the batch
                    // reports a failed copy.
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
                if (fileTypeString == R.string.file_type_media && !mediaToastShown) {
                    cn.valvonex.common.Utils.showToastRes(context, R.string.media_file_not_imported, true);
                    mediaToastShown = true;
                }
            }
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
     * Extracts with commons-compress SevenZFile, with the password turned into bytes in the
     * platform charset. Directories are skipped, and each entry path is flattened by replacing
     * both kinds of separator with pathReplaceChar, so every file lands directly in outputDir. Any
     * exception returns false, possibly after some files were already written.
     */
    public static boolean extract7zFile(File archiveFile, File outputDir, String password) {
        boolean extracted = false;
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
                        File file = new File(outputDir, entry.getName().replace('/', cn.valvonex.common.Utils.pathReplaceChar).replace('\\', cn.valvonex.common.Utils.pathReplaceChar));
                        try (OutputStream outputStream = new FileOutputStream(file)) {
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
     * Asks PixelCopy (API 24+) for the current frame of the SurfaceView at full size and returns
     * true as soon as the request is queued, not when it finishes. The result arrives on
     * mainHandler: -1 when the copy fails, otherwise saveScaledBitmap's what (1 or -1) and its
     * size Pair, sent after the bitmap is recycled. A view that has not been laid out returns
     * false.
     */
    public static boolean captureSurfaceFrame(SurfaceView surfaceView, File outputFile, int maxWidth, Handler mainHandler, String s) {
        if (surfaceView == null || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return false;
        }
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
     * The tests run in order and the first match wins, so a name that is both a text file and
     * mapped counts as a collection. The result is a string resource id that handleIncomingIntent
     * and importUris use as a type tag.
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
     * Tries the queue item at index, then the intent's uri list when it has one, then, for index
     * 0, the intent data.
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
     * Looks up a display name: queue metadata first, then the intent's title for position, then
     * the uri, where a collection uri becomes "collection/title" and any other uri its file name.
     * "Unknown" is the last resort. withIndex appends "(n/total)" through formatWithItemIndex.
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
            // With position -1 the uri step is skipped, so only the "title" extra can supply a
            // name before "Unknown".
            if (TextUtils.isEmpty(itemDisplayName) && position >= 0) {
                Uri uriAt = getUriAt(player, intent, position);
                Pair<String, Integer> pairParseCollectionUri = BLCollection.parseCollectionUri(uriAt);
                if (pairParseCollectionUri != null) {
                    BLCollection collection = playbackActivityContext.getCollection();
                    String strResolveName = collection.resolveName(pairParseCollectionUri.first);
                    // parseCollectionUri splits the uri into a collection key and an item index.
                    // resolveName maps the key to the collection's name.
                    itemDisplayName = strResolveName + "/" + collection.getTitleAtIn(strResolveName, pairParseCollectionUri.second.intValue());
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

    /**
     * Three paths. With replace and an existing entry at (collectionName, index), the user
     * confirms and the whole queue overwrites the entry. With replace but no such entry,
     * chooseForPlay lets the user pick one and this method runs again with it. Without replace,
     * the user picks a collection and then enters a title in showSaveAsDialog.
     */
    public static void showEditDialog(final IPlaybackActivityContext playbackActivityContext, final String collectionName, final int index, boolean replace) {
        final Player player = playbackActivityContext.getPlayer();
        if (player == null) {
            return;
        }
        String titleAtIn = playbackActivityContext.getCollection().getTitleAtIn(collectionName, index);
        if (titleAtIn != null && replace) {
            String str = playbackActivityContext.getString(R.string.confirm_replace, titleAtIn);
            showSimpleDialog(playbackActivityContext.getActivity(), null, str, (dialog, which) -> {
                // The whole current playlist replaces the item, and the "edited" marker is cleared
                // only when the replacement succeeded.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    List list = getPlayerItems(player, null, true);
                    JSONObject object = buildJson(playbackActivityContext.getPlaylistTitle(), list, null, null);
                    boolean replaced = playbackActivityContext.getCollection().replaceItem(collectionName, index, object);
                    if (replaced && playbackActivityContext.getIntent() != null) {
                        playbackActivityContext.getIntent().removeExtra("edited");
                    }
                    cn.valvonex.common.Utils.showShortToastRes(playbackActivityContext.getActivity(), replaced ? R.string.done : R.string.failed);
                }
            });
            return;
        }
        if (replace) {
            // chooseForPlay answers with a Pair of collection name and index. Any other answer is
            // reported as a failure.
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
        // Choosing a collection stores its index in getCollectionSelection()[0] and resets
        // getCollectionIndex()[0] to -1 before the save dialog opens.
        showSelectionDialog(playbackActivityContext.getActivity(), collection, null, new int[]{-1}, new int[]{-1}, true, false, null, (dialog, indexFinal) -> {
            playbackActivityContext.getCollectionSelection()[0] = indexFinal;
            playbackActivityContext.getCollectionIndex()[0] = -1;
            String collectionName2 = collection.getNames()[indexFinal];
            showSaveAsDialog(playbackActivityContext, playbackActivityContext.getPlaylistTitle(), collectionName2, false, null);
        });
    }

    /**
     * Extracts through 7-Zip-JBinding, skipping folders and hidden names and flattening paths as
     * extract7zFile does. The in-progress marker is set first and cleared only after success,
     * which also records the first successful unpack. When the archive cannot be opened or read,
     * false is returned and the marker stays, so isUnpackInProgress reports it. A failed single
     * item is logged and the loop goes on.
     */
    public static boolean extractArchive(Context context, File archiveFile, File outputDir, String password) {
        boolean z = true;
        setUnpackInProgress(context, true);
        RandomAccessFile randomAccessFile = null;
        IInArchive inArchive = null;
        try {
            randomAccessFile = new RandomAccessFile(archiveFile, "r");
            inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile), password);
            for (ISimpleInArchiveItem iSimpleInArchiveItem : inArchive.getSimpleInterface().getArchiveItems()) {
                if (!iSimpleInArchiveItem.isFolder() && !cn.valvonex.common.Utils.isHiddenFileName(iSimpleInArchiveItem.getPath())) {
                    File file = new File(outputDir, iSimpleInArchiveItem.getPath().replace('/', cn.valvonex.common.Utils.pathReplaceChar).replace('\\', cn.valvonex.common.Utils.pathReplaceChar));
                    // setLength(0) truncates an existing file, so a shorter entry leaves no
                    // leftover tail from an earlier one.
                    RandomAccessFile outFile = new RandomAccessFile(file, "rw");
                    outFile.setLength(0);
                    RandomAccessFileOutStream randomAccessFileOutStream = new RandomAccessFileOutStream(outFile);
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
        } finally {
            try {
                if (inArchive != null) inArchive.close();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            try {
                if (randomAccessFile != null) randomAccessFile.close();
            } catch (IOException e5) {
            }
        }
        try {
            setUnpackInProgress(context, false);
            if (!hasUnpackedOnce(context)) {
                setUnpackedOnce(context);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return z;
    }

    /**
     * Starts a chain of rename dialogs, one per id and name pair, that ends back in
     * showResumeDialog. Null lists or lists of different sizes do nothing. The lists are kept in
     * static fields and emptied in place, so the caller's lists are consumed, and a second chain
     * replaces a running one.
     */
    public static void showQueuedCollectionDialogs(Activity activity, BLCollection collection, int[] initialChannelIndex, int[] uriIndex, boolean showChannelListOnly, boolean createNew, Handler settingsHandler, List ids, List names) {
        if (ids != null && names != null && ids.size() == names.size()) {
            Utils.pendingItems = ids;
            Utils.itemList = names;
            processNextQueuedItem(activity, collection, initialChannelIndex, uriIndex, showChannelListOnly, createNew, settingsHandler);
        }
    }

    public static String getCueSheetName(Context context, Uri cueSheetUri) {
        // A label for the cue sheet path, ending in ".cue", or "UNKNOWN".
        return cn.valvonex.common.Utils.buildPathLabel(context, cueSheetUri, cn.valvonex.common.Utils.separator, ".cue", "UNKNOWN");
    }

    /**
     * A negative index returns all uris and an index in range returns that one. A single-uri
     * intent answers only index 0 or a negative index, with its data string.
     */
    public static String[] getUriStrings(Intent intent, int index) {
        Uri[] uriArrayIntentUris = getIntentUris(intent);
        if (uriArrayIntentUris == null || uriArrayIntentUris.length <= 0) {
            if (index > 0 || intent.getDataString() == null) {
                return null;
            }
            return new String[]{intent.getDataString()};
        }
        if (index < 0) {
            return cn.valvonex.common.Utils.uriArrayToStrings(uriArrayIntentUris);
        }
        if (index < uriArrayIntentUris.length) {
            return new String[]{uriArrayIntentUris[index].toString()};
        }
        return null;
    }

    /**
     * Names are used only when "video_list.name" has exactly one entry per listed uri. A
     * single-uri intent (count 0) uses "title" for index 0. Example: two uris with one name give
     * null for both indices.
     */
    public static String getIntentTitle(Intent watchingIntent, int index) {
        if (watchingIntent == null) {
            return null;
        }
        if (index < 0) {
            return watchingIntent.getStringExtra("title");
        }
        String[] stringArrayExtra = watchingIntent.getStringArrayExtra("video_list.name");
        int i = getIntentItemCount(watchingIntent);
        if (stringArrayExtra == null || stringArrayExtra.length != i || index >= stringArrayExtra.length) {
            if (index == 0 && i == 0) {
                return watchingIntent.getStringExtra("title");
            }
            return null;
        }
        return stringArrayExtra[index];
    }

    /**
     * Copies the current intent, rewrites its playlist extras from the live queue and passes it to
     * onPlaybackNotification with type 3 and the resume index as a string. When the queue cannot
     * be written, a failure toast is shown instead.
     */
    public static void saveEditedIntent(final IPlaybackActivityContext playbackActivityContext) {
        Intent intent;
        if (playbackActivityContext.getIntent() != null) {
            intent = new Intent(playbackActivityContext.getIntent());
        } else {
            intent = new Intent();
        }
        if (putPlaylistExtras(intent, playbackActivityContext.getPlayer(), playbackActivityContext.getPath2(), playbackActivityContext.getChannelIndex())) {
            playbackActivityContext.onPlaybackNotification(intent, 3, "" + findCurrentIndex(intent), 0L);
            cn.valvonex.common.Utils.showShortToastRes(playbackActivityContext.getContext(), R.string.done);
            return;
        }
        cn.valvonex.common.Utils.showShortToastRes(playbackActivityContext.getContext(), R.string.failed);
    }

    /**
     * Unpacks, deletes the archive, then looks for another archive in outputDir and repeats, so
     * archives inside archives are opened too. Any failed round makes the result false, but the
     * loop continues. Because the archive is deleted even after a failed round, it is not found
     * again and the loop ends.
     */
    public static boolean extractNestedArchives(Context context, File archiveFile, File outputDir) {
        boolean zUnpackArchive = true;
        // Keep unpacking while the output folder still contains an archive.
        while (archiveFile != null) {
            if (!unpack(context, archiveFile, outputDir, null, false)) {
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

    /**
     * Takes the next id and name together and shows their rename dialog. showRenameDialog comes
     * back here 100 ms after each successful rename, and an empty queue ends the chain in
     * showResumeDialog. A cancelled dialog ends the chain without going back to showResumeDialog.
     */
    private static void processNextQueuedItem(Activity activity, BLCollection collection, int[] initialChannelIndex, int[] uriIndex, boolean showChannelListOnly, boolean createNew, Handler settingsHandler) {
        if (pendingItems == null || pendingItems.isEmpty()) {
            showResumeDialog(activity, collection, initialChannelIndex, uriIndex, showChannelListOnly, createNew, settingsHandler);
        } else {
            long jLongValue = ((Long) pendingItems.remove(0)).longValue();
            showRenameDialog(activity, collection, (String) itemList.remove(0), jLongValue, initialChannelIndex, uriIndex, showChannelListOnly, createNew, settingsHandler);
        }
    }

    public static Uri[] getCueSheetUris(Intent intent) {
        return cn.valvonex.common.Utils.getUriArrayExtra(intent, "cue_sheet_list");
    }

    /**
     * A null indices returns every uri, or the data string alone. With indices, a multi-uri intent
     * keeps the indices in range, and a single-uri intent gives its data string for each index of
     * 0 or below. Other indices are dropped, so the result may be shorter than indices.
     */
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

    /**
     * Falls back to the "title" extra as a one-element array when there is no name list.
     */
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
        // The copy is named after the lower-cased display name, or "unknown" when there is none.
        return copyUriToFolder(context, uri, getDisplayName(context, uri, "Unknown").toLowerCase(), targetDir, overwrite);
    }

    public static boolean checkUnpackInProgress(Context context) {
        return isUnpackInProgress(context);
    }

    public static List listStorageFileItems(StorageFile file) {
        // No name filter, and supported files only.
        return listMatchingFiles(null, file, false);
    }

    public static MediaItem getCurrentMediaItem(Player player) {
        // Without it the item is reported as null.
        if (player != null && player.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
            return player.getCurrentMediaItem();
        }
        return null;
    }

    public static Uri[] getIntentUris(Intent intent) {
        // "uri_list" takes precedence over "video_list".
        Uri[] uris = cn.valvonex.common.Utils.getUriArrayExtra(intent, "uri_list");
        if (uris == null) {
            return cn.valvonex.common.Utils.getUriArrayExtra(intent, "video_list");
        }
        return uris;
    }

    /**
     * Same selection rules as getSelectedUriStrings. In a single-uri intent, index 0 gives the
     * "title" extra when it is set.
     */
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
     * Compares canonical paths with a trailing separator added, so /x/subs2/a is not taken as
     * inside /x/subs. ".." segments and symbolic links are resolved before the comparison.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Opens the source first, then prepares the folder: wiped and recreated when overwrite is set,
     * created when missing otherwise. openStream refuses sources of unknown length. The name
     * defaults to the lower-cased display name, and a name that resolves outside targetDir gives
     * null. The source stream is closed on every path after the folder check.
     */
    public static File copyUriToFolder(Context context, Uri uri, String fileName, File targetDir, boolean overwrite) {
        if (context != null && uri != null && targetDir != null) {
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
                String name = TextUtils.isEmpty(fileName) ? getDisplayName(context, uri, "Unknown").toLowerCase() : fileName;
                File outputFile;
                try {
                    outputFile = new File(targetDir, name);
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

    /**
     * Chooses an extractor. 7z files, and zip files without a password, use commons-compress on
     * API 26+. Anything else needs extractArchive, which runs when z is set or the unpack trial is
     * still unused; otherwise a toast is shown and false is returned. A null or missing file also
     * gives false.
     */
    public static boolean unpack(Context context, File file, File file1, String s, boolean z) {
        if (file != null && file.exists()) {
            PackageFileTypes types = cn.valvonex.common.Utils.getPackageFileType(file);
            if (types == PackageFileTypes.SevenZ && Build.VERSION.SDK_INT >= 26) {
                return extract7zFile(file, file1, s);
            }
            if (types == PackageFileTypes.Zip && TextUtils.isEmpty(s) && Build.VERSION.SDK_INT >= 26) {
                return unzip(file, file1);
            }
            if (z || !isUnpackTrialUsed(context)) {
                return extractArchive(context, file, file1, s);
            }
            cn.valvonex.common.Utils.showToastRes(context, R.string.A2, true);
        }
        return false;
    }

    /**
     * Saves the playing item into collectionName. withChapters is also passed to saveToCollection
     * as its createCollection flag, so a chapter save shows no collection notice. force is passed
     * on to appendItem.
     */
    public static boolean addToCollection(IPlaybackActivityContext context, String name, String title, String collectionName, boolean withChapters,
            boolean force) {
        BLCollection collection = context.getCollection();
        context.getTimeOffsets();
        context.isCollection();
        context.getTitles();
        Player player = context.getPlayer();
        context.getIndices();
        long[] chapterRanges;
        String displayName;
        if (withChapters) {
            chapterRanges = Utils_Chapter.getChapterRanges(context);
            // With withChapters set, chapter positions are saved and, if no title was given, the current
            // chapter title is used. It also becomes the title for the history entry. The display name is
            // prefixed with name unless it already starts with it: name "Movie", chapter "Part 2" gives
            // "Movie - Part 2". A given title leaves the display name as name.
            if (TextUtils.isEmpty(title)) {
                title = Utils_Chapter.getCurrentChapterTitle(context);
                if (!TextUtils.isEmpty(title)) {
                    displayName = title.startsWith(name) ? title : name + " - " + title;
                } else {
                    displayName = name;
                }
            } else {
                displayName = name;
            }
        } else {
            chapterRanges = null;
            displayName = name;
        }
        MediaItem item = getCurrentMediaItem(player);
        return saveToCollection(context.getActivity(), collection, buildPlaybackJson(context, name, item, title, chapterRanges), displayName, collectionName,
                withChapters, force);
    }

    public static String[] getPlayerRequestHeaders(Player player) {
        return getHeaders(getCurrentMediaItem(player));
    }

    /**
     * Turns each metadata entry into one segment and joins them with "; ". Known frame types get
     * compact forms: "id: value", or the frame's own string when it has a description. MP4
     * timestamps print only the positive times and always the timescale. Null when the format
     * carries no metadata.
     */
    public static String describeMetadata(Format format, boolean skipCueSheet) {
        Metadata metadata = format.metadata;
        if (metadata != null && metadata.length() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < format.metadata.length(); i++) {
                Metadata.Entry entry = format.metadata.get(i);
                if (entry instanceof VorbisComment) {
                    VorbisComment comment = (VorbisComment) entry;
                    // with skipCueSheet set, an embedded cue sheet is left out
                    if (!skipCueSheet || !comment.key.equalsIgnoreCase("cuesheet")) {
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

    private static JSONArray getYears2Array(final JSONObject obj) {
        if (obj != null) {
            return obj.optJSONArray("years2");
        } else return null;
    }

    /**
     * Stores a renamed title. A negative index, or index 0 of a single-uri intent, sets "title". A
     * non-negative index below count also sets its slot in "video_list.name". An index of count or
     * more changes nothing.
     */
    public static void setItemName(final Intent intent, final int index, final int count, final String name) {
        if (index >= count) return;
        if (index < 0 || index == 0 && !hasMultipleSources(intent)) {
            intent.putExtra("title", name);
        }
        // a negative index only sets the title
        if (index < 0) return;
        String[] names = intent.getStringArrayExtra("video_list.name");
        // When the stored names array is missing or its length differs from count, a fresh array
        // replaces it, and any earlier names are dropped. For example, count 3 with index 1 stores
        // {null, name, null}.
        if (names == null || names.length != count) {
            names = new String[count];
        }
        names[index] = name;
        intent.putExtra("video_list.name", names);
    }

    public static boolean hasUnpackedOnce(Context context) {
        // Set by setUnpackedOnce after the first successful extractArchive run.
        return cn.valvonex.common.Utils.getPrefBoolean(context, "pref_unpack_once_succeeded", false);
    }

    /**
     * Uses the base names of the given uris as filters and lists the supported and additional
     * files of folder whose names matchesAny accepts.
     */
    public static List findRelatedFiles(Context context, List list, StorageFile file) {
        List list1 = new ArrayList<>(list.size());
        for (Uri uri : (List<Uri>) list) {
            list1.add(cn.valvonex.common.Utils.getBaseName(getDisplayName(context, uri, "")));
        }
        // The listed files match their own names; only the others beside them are related.
        List related = listMatchingFiles(list1, file, true);
        related.removeAll(list);
        return related;
    }

    public static byte[] getPlayerKeyData(Player player) {
        // The init segment of the current item, decoded from its metadata extras.
        return getInitSegmentFromMetadata(getCurrentMediaItem(player));
    }

    /**
     * A non-null offset array always gives 0. Otherwise the current index when command 17
     * (Player.COMMAND_GET_TIMELINE) is available, else -1.
     */
    public static int getPlaybackIndex(Player player, int[] indexOffsets) {
        if (indexOffsets != null) {
            return 0;
        }
        if (player != null && player.isCommandAvailable(17)) {
            return player.getCurrentMediaItemIndex();
        }
        return -1;
    }

    public static List getYears2List(final JSONObject obj, final int size, final boolean[] indices) {
        return buildIntList(getYears2Array(obj), size, indices);
    }

    /**
     * With a video format, captures the SurfaceView frame scaled to at most 1280 wide. With audio
     * only, saves a copy of the bitmap shown in the ImageView found under that id. False when
     * neither applies, when the video view is not a SurfaceView, or when the capture throws.
     */
    public static boolean takeSnapshot(Context context, Player player, PlayerView view, String s, Handler handler) {
        File file = cn.valvonex.common.Utils.getSnapshotFile(context, s);
        if (player != null && getVideoFormat(player) != null) {
            View videoSurfaceView = view.getVideoSurfaceView();
            if (videoSurfaceView instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) videoSurfaceView;
                try {
                    return captureSurfaceFrame(surfaceView, file, 1280, handler, "PixelCopy SurfaceView");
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
                        // True is returned once a copy of the bitmap is handed to saveBitmap,
                        // without waiting for any result from it.
                        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        if (copy != null) {
                            saveScaledBitmap(file, copy, 1280, handler, "Bitmap processing");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean unpackUri(Context context, Uri uri, File file, boolean z, String s, boolean z1) {
        // Fetches the archive into file (copied unless it is a file uri) and unpacks it into the
        // same folder. z decides whether a failed copy is toasted, s is the password and z1
        // overrides the trial rule.
        return unpack(context, fetchArchive(context, uri, file, z), file, s, z1);
    }

    /**
     * Null indices means all items, while an empty list gives null rather than an empty result.
     * With unwrap set, each item is replaced by its "original" form. An index outside the queue
     * makes getMediaItemAt throw, and the whole call then returns null.
     */
    public static List getPlayerItems(Player player, List indices, boolean unwrap) {
        if (player != null && player.isCommandAvailable(17) && (indices == null || !indices.isEmpty())) {
            if (indices == null) {
                int count = player.getMediaItemCount();
                List allIndices = new ArrayList<>(count);
                for (int i1 = 0; i1 < count; i1++) {
                    allIndices.add(Integer.valueOf(i1));
                }
                indices = allIndices;
            }
            try {
                List items = new ArrayList<>(indices.size());
                for (Integer integer : (List<Integer>) indices) {
                    MediaItem item = player.getMediaItemAt(integer);
                    if (unwrap) {
                        item = unwrapOriginal(item);
                    }
                    items.add(item);
                }
                return items;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static Uri getResolvedPlayerUri(Player player) {
        return getUri(unwrapOriginal(getCurrentMediaItem(player)));
    }

    /**
     * Needs commands 16 and 17 (current item and timeline). Without them, or without a current
     * item, the result is -1.
     */
    public static long getPosition(Player player, boolean withStartOffset, int[] indexOffsets) {
        long l = -1L;
        if (player != null && player.isCommandAvailable(17) && player.isCommandAvailable(16)) {
            MediaItem item = player.getCurrentMediaItem();
            if (item == null) {
                return -1L;
            }
            // The start offset is added only when withStartOffset is set and the item has one. When index
            // offsets are in use, every item after the first returns the raw position plus the
            // offset of the slot before it and skips the start offset. For example, index 2 with
            // indexOffsets = {0, 5000, 9000} gives the raw position plus 5000. The first item falls through
            // to the normal sum.
            long startOffset = withStartOffset && hasStartOffset(item) ? item.clippingConfiguration.c : 0L;
            long position = player.K0();
            if (indexOffsets != null) {
                int index = player.getCurrentMediaItemIndex();
                if (index > 0) {
                    index--;
                    return position + indexOffsets[index];
                }
            }
            l = startOffset + position;
        }
        return l;
    }

    private static JSONArray getYearsArray(final JSONObject obj) {
        if (obj != null) {
            return obj.optJSONArray("years");
        } else return null;
    }

    /**
     * Case-insensitive match on display names; the first match wins.
     */
    public static DocUri findByName(Context context, Collection collection, String s) {
        for (DocUri uri : (Collection<DocUri>) collection) {
            if (uri.getDisplayName(context).equalsIgnoreCase(s)) {
                return uri;
            }
        }
        return null;
    }

    /**
     * True after the first successful extractArchive run, since hasUnpackAccess returns false.
     */
    public static boolean isUnpackTrialUsed(Context context) {
        return hasUnpackedOnce(context) && !hasUnpackAccess(context);
    }

    public static List listMatchingFiles(List names, StorageFile folder, boolean includeAdditional) {
        List uris = new ArrayList<>();
        // A null name list applies no name filter. includeAdditional also admits additional files besides
        // supported ones.
        String[] fileNames = folder.listFiltered((file1, s1) -> (names == null || cn.valvonex.common.Utils.matchesAny(s1, names, true))
                && (cn.valvonex.common.Utils.isSupportedFile(s1) || includeAdditional && cn.valvonex.common.Utils.isAdditionalFile(s1)));
        if (fileNames != null) {
            for (String s : fileNames) {
                // Child uris come back in listFiltered's order.
                uris.add(folder.getChildUri(s));
            }
        }
        return uris;
    }

    public static Uri getPlayerItemUri(Player player) {
        return getUri(getCurrentMediaItem(player));
    }

    public static long getPlaybackPositionNoOffset(Player player, int[] indexOffsets) {
        return getPosition(player, false, indexOffsets);
    }

    public static List getYearsList(final JSONObject obj, final int size, final boolean[] indices) {
        return buildIntList(getYearsArray(obj), size, indices);
    }

    /**
     * 1234 gives "1.23s". String.format uses the default locale, so the decimal mark may be a
     * comma.
     */
    public static String formatMillis(long millis) {
        return String.format("%.2fs", Float.valueOf(millis / 1000.0F));
    }

    /**
     * Reads the zip as a stream with commons-compress, so entries come in stream order and no
     * password can be given. Paths are flattened as in extract7zFile. A failed entry is logged and
     * the next one is read; only a failure to open the archive or move to the next entry returns
     * false.
     */
    public static boolean unzip(File file, File file1) {
        ZipArchiveInputStream stream = null;
        try {
            FileInputStream input = new FileInputStream(file);
            stream = new ZipArchiveInputStream(input);
            byte[] bs = new byte[8192];
            ArchiveEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // entry paths are flattened, so every file lands directly in the target folder
                File file2 = new File(file1,
                        entry.getName().replace('/', cn.valvonex.common.Utils.pathReplaceChar)
                        .replace('\\', cn.valvonex.common.Utils.pathReplaceChar));
                OutputStream output = new FileOutputStream(file2);
                try {
                    while (true) {
                        int read = stream.read(bs);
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

    public static boolean saveToCollection(Activity activity, BLCollection collection, JSONObject object, String title,
            String collectionName, boolean createCollection, boolean force) {
        if (object != null) {
            // The current time becomes the entry's timestamp, and force is passed on to
            // appendItem.
            JSONObject entry = collection.appendItem(object, title, collectionName, System.currentTimeMillis(), createCollection, force);
            if (entry != null) {
                // With createCollection set, the change notice is skipped, but the channel program is still
                // added. A null object returns false with no message. A rejected entry shows a
                // message and returns false.
                if (!createCollection) {
                    showCollectionNotice(activity, collection, collectionName);
                }
                ChannelUtils.publishCollectionProgram(activity, collection, collectionName, title, BLCollection.getMid(entry),
                        BLCollection.getItemId(entry));
                return true;
            }
            cn.valvonex.common.Utils.showMessage(activity, R.string.b);
        }
        return false;
    }

    public static Uri getPlayerOrIntentUri(Player player, Intent intent) {
        // The current queue item's uri first, then the intent data.
        Uri uri = getPlayerItemUri(player);
        if (uri != null) {
            return uri;
        }
        if (intent != null) {
            return intent.getData();
        }
        return null;
    }

    public static long getPlaybackPositionWithOffset(Player player, int[] indexOffsets) {
        return getPosition(player, true, indexOffsets);
    }

    /**
     * The artwork uri first. Otherwise, for a uri that is not a content uri, resolveSibling gives
     * a "cover.jpg" beside it. Content uris get null.
     */
    public static Uri getCoverUri(MediaItem item) {
        Uri uri = getArtworkUri(item);
        if (uri != null) {
            return uri;
        }
        Uri mediaUri = getUri(item);
        if (mediaUri != null && !"content".equals(mediaUri.getScheme())) {
            return cn.valvonex.common.Utils.resolveSibling(mediaUri, "cover.jpg");
        }
        return null;
    }

    /**
     * 1500000 gives "1.50s", with the same locale note as formatMillis.
     */
    public static String formatMicros(long micros) {
        return String.format("%.2fs", Float.valueOf(micros / 1E06F));
    }

    public static boolean renameMediaItem(Player player, int index, String title) {
        // Works only for an index inside the current item list. Both metadata fields get title, and
        // any other existing metadata is kept.
        if (player != null && !player.R0() && player.isCommandAvailable(17) && player.isCommandAvailable(20) && index >= 0
                && index < player.getMediaItemCount()) {
            MediaItem item = player.getMediaItemAt(index);
            MediaItem.Builder builder = item.buildUpon();
            MediaMetadata metadata = item.mediaMetadata;
            player.b0(index, builder.setMediaMetadata((metadata != null ? metadata.buildUpon()
                    : new MediaMetadata.Builder()).m0(title).setTitle(title).build()).build());
            return true;
        }
        return false;
    }

    /**
     * Moves item is[0] of collection s into the collection at index i. On success the picker opens
     * on that collection with is1[0] set to its list's last index; a refusal shows a failure
     * toast.
     */
    public static void onCollectionGroupChosen(BLCollection collection, String s, int[] is, int[] is1,
            Activity activity, boolean z, boolean z1, int[] is2, Handler handler, Handler handler1,
            DialogInterface di, int i) {
        if (collection.moveToGroup(s, is[0], i)) {
            JSONObject object = collection.getCollectionAt(i);
            String s1 = collection.getName(object);
            is1[0] = BLCollection.getList(object).length() - 1;
            showTrackPicker(activity, collection, s1, z, z1, false, is2, is1, handler, handler1);
            return;
        }
        cn.valvonex.common.Utils.showToastRes(activity, R.string.b, true);
    }

    /**
     * Opens with no upper length limit but still refuses a source of unknown length (-1), so such
     * a uri counts as not openable. The stream is closed at once.
     */
    public static boolean canOpen(Context context, Uri uri, DataSource.Factory factory) {
        if (uri == null) {
            return false;
        }
        DataSourceInputStream stream;
        try {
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
        return getPlaybackPositionWithOffset(context.getPlayer(), context.getIndices());
    }

    public static boolean hasMultipleSources(Intent intent) {
        // True when either list extra exists, even if it holds a single uri.
        return intent.hasExtra("uri_list") || intent.hasExtra("video_list");
    }

    public static void setUnpackedOnce(Context context) {
        cn.valvonex.common.Utils.putBooleanPref(context, "pref_unpack_once_succeeded", true);
    }

    public static boolean isUnpackSupported() {
        return true;
    }

    /**
     * Turns each checked history entry into a collection item: the intent rebuilt by toIntent is
     * converted back into a source JSON and named by its first title or by the display name of its
     * uri. zs must have at least as many entries as the history. Entries that fail to parse or
     * build are skipped.
     */
    public static JSONArray exportHistory(Context context, boolean[] zs) {
        JSONArray array = cn.valvonex.common.Utils.getHistory(context);
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (zs[i]) {
                JSONObject object = null;
                try {
                    object = array.getJSONObject(i);
                } catch (JSONException e) {}
                if (object != null) {
                    Intent intent = cn.valvonex.common.Utils.toIntent(object, false);
                    if (intent != null) {
                        String[] ss = getIntentTitles(intent);
                        String s;
                        if (ss != null && ss.length > 0) {
                            s = ss[0];
                        } else {
                            s = null;
                        }
                        if (s == null || s.isEmpty()) {
                            s = getDisplayName(context, intent.getData(), "Unknown media");
                        }
                        try {
                            JSONObject entry = BLCollection.createItem(s,
                                    buildSourceFromIntent(intent.getStringExtra("title"), intent, null,
                                    intent.getIntExtra("resume_index", 0)),
                                    cn.valvonex.common.Utils.parseLongOrZero(object.optString("id")));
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
        // -1 without command 17, so formatWithItemIndex, which needs a count above 1, adds
        // nothing.
        if (player != null && player.isCommandAvailable(17)) {
            return player.getMediaItemCount();
        }
        return -1;
    }

    /**
     * Asks AppOps about the picture-in-picture op for this app; 0 is MODE_ALLOWED.
     */
    public static boolean isPipAllowed(Context context) {
        return ((AppOpsManager) context.getSystemService("appops"))
                .checkOpNoThrow("android:picture_in_picture", context.getApplicationInfo().uid,
                context.getPackageName()) == 0;
    }

    /**
     * Writes a playlist into the intent. Several uris go to "video_list", a single uri clears both
     * list extras, and the first uri becomes the data. Subtitle and cue sheet arrays are sorted in
     * place before they are stored, so the caller's arrays change order. Returns whether any uri
     * was given.
     */
    public static boolean setUris(Intent intent, Uri[] uris, Uri[] subtitleUris, Uri[] artUris, Uri[] cueSheetUris) {
        if (uris != null && uris.length > 1) {
            intent.putExtra("video_list", uris);
        } else {
            intent.removeExtra("video_list");
            intent.removeExtra("uri_list");
        }
        intent.setData(uris != null && uris.length != 0 ? uris[0] : null);
        if (subtitleUris != null && subtitleUris.length > 0) {
            Arrays.sort(subtitleUris);
            intent.putExtra("subs.enable", subtitleUris);
        }
        if (artUris != null && artUris.length > 0) {
            intent.putExtra("art_url_list", cn.valvonex.common.Utils.uriArrayToStrings(artUris));
        }
        if (cueSheetUris != null && cueSheetUris.length > 0) {
            Arrays.sort(cueSheetUris);
            intent.putExtra("cue_sheet_list", cueSheetUris);
        }
        return uris != null && uris.length > 0;
    }

    /**
     * Mirrors unpack's choice: true when the type is known and no commons-compress path applies,
     * meaning not 7z on API 26+ and not zip on API 26+ with z unset. z blocks the zip path the way
     * a password does in unpack.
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

    public static AlertDialog.Builder createAlertDialogBuilder(IPlaybackActivityContext context) {
        return new AlertDialog.Builder(context.getContext());
    }

    public static DataSource.Factory getDataSourceFactory(Context context, Uri uri, String[] headers, byte[] prefixBytes) {
        return createDataSourceFactory(context, uri, headers, prefixBytes);
    }

    public static MediaItem getMediaItemAt(Player player, int index) {
        if (player!=null && player.isCommandAvailable(17)
            && index>=0 && index < player.getMediaItemCount())
            return player.getMediaItemAt(index);
        else
            return null;
    }

    /**
     * null matches only a null element; other values match by equals. The first match wins.
     */
    public static int indexOf(Object[] array, Object value) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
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

    /**
     * Reads a source JSON into VIEW extras. A single non-empty uri becomes only the data.
     * Otherwise the whole list goes to "video_list" with "resume_index", and the data points at
     * item "i". Only a String position is stored as "position". A Base64 error in the init
     * segments stops the extras that follow it, but the intent is still returned.
     */
    public static Intent createPlaybackIntent(Intent intent, String title, JSONObject source, Object position) {
        if (source == null) {
            return null;
        }
        if (intent == null) {
            intent = new Intent("android.intent.action.VIEW");
        }
        String[] uris = getUriStringArray(source);
        int artIndex = 0;
        int index = source.optInt("i", 0);
        if (uris != null && uris.length > 0) {
            // An "i" past the end falls back to the first item.
            if (index >= uris.length) {
                index = 0;
            }
            String firstUri;
            // A single empty uri takes the list path, so the intent still gets a one-entry
            // "video_list".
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
                // A lone title names the whole item only when neither the caller nor the source
                // supplied a title.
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
                intent.putExtra("range_list", cn.valvonex.common.Utils.toLongArray(ranges));
            }
            try {
                if (source.has("init")) {
                    intent.putExtra("init_segment", Base64.decode(source.optString("init"), 0));
                }
                if (source.optJSONArray("inits") != null) {
                    JSONArray inits = source.optJSONArray("inits");
                    byte[][] initSegments = new byte[inits.length()][];
                    for (int i = 0; i < inits.length(); i++) {
                        initSegments[i] = inits.isNull(i) ? null : Base64.decode(cn.valvonex.common.Utils.optStringOrNull(inits, i), 0);
                    }
                    intent.putExtra("init_segment_list", initSegments);
                }
                if (source.optJSONArray("arts") != null) {
                    JSONArray arts = source.optJSONArray("arts");
                    String[] artUrls = new String[arts.length()];
                    for (; artIndex < arts.length(); artIndex++) {
                        artUrls[artIndex] = cn.valvonex.common.Utils.optStringOrNull(arts, artIndex);
                    }
                    intent.putExtra("art_url_list", artUrls);
                }
                return intent;
            } catch (Exception e) {
                e.printStackTrace();
                return intent;
            }
        }
        return null;
    }

    // Creates or removes the marker file that flags an unfinished unpack.
    public static void setUnpackInProgress(Context context, boolean inProgress) {
        File cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The marker lives in the cache folder, so clearing the app cache also clears it.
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

    /**
     * Builds items for the checked entries of one collection entry, reading the parallel JSON
     * arrays at the same index. "nos" feeds the track number, "years" the totalTrackCount and
     * "years2" the discNumber. An array too short for the index gives null or 0 for that field.
     * defaultTitles supplies the title only when the entry's own title is empty, so it must reach
     * every checked index.
     */
    public static List buildMediaItems(BLCollection collection, String listName, int itemIndex, String[] defaultTitles, boolean[] selected) {
        int count = selected.length;
        List indices = cn.valvonex.common.Utils.getCheckedIndices(selected);
        List items = new ArrayList<>(indices.size());
        JSONObject item = BLCollection.getSrcAt(collection.getListByName(listName), itemIndex);
        String[] albumArtists = cn.valvonex.common.Utils.toStringArray(getAlbumsArray(item));
        String[] artists = cn.valvonex.common.Utils.toStringArray(getArtistsArray(item));
        String[] artworkUrls = cn.valvonex.common.Utils.toStringArray(getArtsArray(item));
        int[] trackNumbers = cn.valvonex.common.Utils.toIntArray(getNosArray(item));
        int[] totalTrackCounts = cn.valvonex.common.Utils.toIntArray(getYearsArray(item));
        int[] discNumbers = cn.valvonex.common.Utils.toIntArray(getYears2Array(item));
        for (Integer boxedIndex : (List<Integer>) indices) {
            int index = boxedIndex;
            String uriString = getUriAt(item, index);
            String artworkUrl = null;
            Uri uri = uriString != null ? Uri.parse(uriString) : null;
            String[] headers = getHeaders(item, index);
            byte[] initSegment = decodeInitSegment(item, index);
            long[] range = getRange(item, index);
            String displayTitle = getTitleFromObject(item, index, count);
            // Either the entry's own title or the default is used, never both: buildMetadata takes
            // the first as displayTitle and the second as title.
            String title = TextUtils.isEmpty(displayTitle) ? defaultTitles[index] : null;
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
        // Length cap of 9999999999 bytes, and a source of unknown length is refused.
        return openStream(context, uri, 9999999999L);
    }

    /**
     * numbered appends " ~n" counting from 1, so "Intro" at position 0 becomes "Intro ~1".
     */
    public static String[] getAdapterItemTexts(ArrayAdapter adapter, boolean numbered) {
        if (adapter == null) {
            return null;
        }
        int count = adapter.getCount();
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            titles[i] = new StringBuilder().append(adapter.getItem(i)).append(numbered ? " ~" + (i + 1) : "").toString();
        }
        return titles;
    }

    // Content types: 4 is "other", 2 is HLS.
    public static int inferContentType(Uri uri, String mimeType) {
        // H0 on the MIME type decides first. A result of 4, or no MIME type, lets G0 look at the
        // uri. If that also gives 4, a path containing "/m3u8" is still taken as HLS.
        int type;
        if (!TextUtils.isEmpty(mimeType)) {
            type = Util.H0(mimeType);
        } else {
            type = 4;
        }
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

    /**
     * Sets only the fields it is given. Null strings and zero numbers leave the builder's existing
     * values, unlike buildMetadata, which clears them.
     */
    private static boolean applyMetadata(String albumArtist, String artist, Uri artworkUri, int trackNumber, String title,
            String displayTitle, int totalTrackCount, int discNumber, MediaMetadata.Builder builder) {
        if (albumArtist != null) {
            builder.setAlbumTitle(albumArtist);
        }
        if (artist != null) {
            builder.setArtist(artist);
        }
        if (artworkUri != null) {
            builder.setArtworkUri(artworkUri);
        }
        if (trackNumber != 0) {
            builder.setTrackNumber(trackNumber);
        }
        if (title != null) {
            builder.setTitle(title);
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
        return false;
    }

    /**
     * Merges new values over old. An empty or zero argument takes old's value, then every field is
     * written, so a field empty in both ends up cleared. The old fields used are c for
     * displayTitle, title, albumTitle for albumArtist, artist, trackNumber, o4 for totalTrackCount
     * and r4 for discNumber.
     */
    public static MediaMetadata buildMetadata(CharSequence displayTitle, CharSequence title, CharSequence albumArtist, CharSequence artist, CharSequence artworkUrl, int trackNumber, int totalTrackCount, int discNumber, MediaMetadata old) {
        MediaMetadata.Builder builder= null;

        if (TextUtils.isEmpty(displayTitle)) displayTitle = old != null ? old.c : null;
        if (TextUtils.isEmpty(title)) title = old != null ? old.title : null;
        if (TextUtils.isEmpty(albumArtist)) albumArtist = old != null ? old.albumTitle : null;
        if (TextUtils.isEmpty(artist)) artist = old != null ? old.artist : null;
        Uri artworkUri = null;
        if (!TextUtils.isEmpty(artworkUrl)) artworkUri = Uri.parse(artworkUrl.toString());
        else if (old != null) artworkUri = old.artworkUri;
        if (trackNumber == 0 && old != null && old.trackNumber != null) trackNumber = old.trackNumber;
        if (totalTrackCount == 0 && old != null && old.o4 != null) totalTrackCount = old.o4;
        if (discNumber == 0 && old != null && old.r4 != null) discNumber = old.r4;

        if (old == null) builder = new MediaMetadata.Builder();
        else builder = old.buildUpon();
        builder.m0(displayTitle).setTitle(title).setAlbumTitle(albumArtist).setArtist(artist);
        if (artworkUri != null) builder.setArtworkUri(artworkUri);
        else builder.setArtworkUri(null);
        if (trackNumber != 0) builder.setTrackNumber(trackNumber);
        else builder.setTrackNumber(null);
        if (totalTrackCount != 0) builder.e0(totalTrackCount);
        else builder.e0(null);
        if (discNumber != 0) builder.j0(discNumber);
        else builder.j0(null);

        return builder.build();
    }

    public static DataSourceInputStream openStream(Context context, Uri uri, long timeoutUs){
        // The whole resource from offset 0 with no headers. timeoutUs is used as the largest
        // length accepted, in bytes.
        return openLimitedInputStream(context, uri, null, 0,-1, timeoutUs);
    }

    // Builds a stable id for the intent's video list and caches it in the intent.
    public static String getVideoListId(Intent intent) {
        String listId = intent.getStringExtra("video_list_id");
        if (TextUtils.isEmpty(listId)) {
            Uri[] uris = getIntentUris(intent);
            String source;
            if (uris != null && uris.length > 0) {
                int length = uris.length;
                String[] uriStrings = new String[length];
                int i = 0;
                for (int j = 0; j < uris.length; j++) {
                    Uri uri = cn.valvonex.common.Utils.normalizeUri(uris[j]);
                    uriStrings[j] = uri != null ? uri.toString() : null;
                }
                // Sorting makes the id independent of list order, so {b, a} and {a, b} give the
                // same id. Empty strings are skipped below.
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
            // Once stored, the id is reused and not recomputed, even if the uri extras change
            // later.
            intent.putExtra("video_list_id", listId);
        }
        return listId;
    }

    /**
     * Decides from the display name only. A non-empty MIME type is judged by MimeTypes.o. With
     * none, only a name ending in lower-case ".ape" counts.
     */
    public static boolean isAudio(Context context, Uri uri) {
        String fileName = getDisplayName(context, uri, "");
        String mimeType = getMimeTypeFromName(fileName);
        if (!TextUtils.isEmpty(mimeType)) {
            return MimeTypes.o(mimeType);
        }
        return fileName.endsWith(".ape");
    }

    /**
     * Accepts only "valvonex.sharing.media" messages whose payload is an object. Its "src" and
     * "position" are the same fields buildShareMessageUri writes.
     */
    public static Intent parseSharedMedia(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (cn.valvonex.common.Utils.isType(object, "valvonex.sharing.media")) {
                Object payload = cn.valvonex.common.Utils.getPayload(object);
                if (payload instanceof JSONObject) {
                    JSONObject media = (JSONObject) payload;
                    return createViewIntent(null, media.optJSONObject("src"), media.opt("position"));
                }
            }
        } catch (JSONException e) {}
        return null;
    }

    // which: -1 positive, -3 neutral, -2 negative button.
    public static void onCollectionDialogClick(boolean selectMode, Handler resultHandler, int[] selectedIndex, Activity activity, BLCollection collection, String listName,
            Handler refreshHandler, String[] names, int[] checkedIndex, int[] listPosition, boolean showDetails, boolean embedded, DialogInterface dialog, int which) {
        if (which == -1) {
            // In select mode, positive sends selectedIndex[0] to resultHandler, or, without one,
            // plays that entry and notifies refreshHandler.
            if (selectMode) {
                if (resultHandler != null) {
                    resultHandler.obtainMessage(1, Integer.valueOf(selectedIndex[0])).sendToTarget();
                    return;
                }
                openExternalPlayer(activity, collection, listName, selectedIndex[0], -1);
                if (refreshHandler != null) {
                    refreshHandler.obtainMessage(1).sendToTarget();
                }
            } else {
                // An out-of-range pick returns to the collection list with the checked index
                // reset. A valid one opens its track choices, and showTrackPicker reopens
                // afterwards.
                int index = selectedIndex[0];
                if (index < 0 || index >= names.length) {
                    checkedIndex[0] = -1;
                    showResumeDialog(activity, collection, listPosition, checkedIndex, showDetails, selectMode, refreshHandler);
                    return;
                }
                showChoiceDialog(activity, collection, listName, selectedIndex, false, resultHandler, refreshHandler, new Handler(message -> {
                    showTrackPicker(activity, collection, listName, showDetails, false, embedded, listPosition, checkedIndex, resultHandler, refreshHandler);
                    return false;
                }));
            }
        }
        if (which == -3) {
            // Embedded pickers only report message 2. Otherwise a picked entry opens the
            // collection chooser with DialogSelectListener, and no pick opens the dialog for
            // adding items.
            if (embedded) {
                if (resultHandler != null) {
                    resultHandler.obtainMessage(2).sendToTarget();
                    return;
                }
                return;
            }
            if (selectedIndex[0] >= 0) {
                cn.valvonex.common.Utils.DialogSelectCallbackInterface callback;
                callback = new DialogSelectListener(collection, listName, selectedIndex, checkedIndex, activity, showDetails, selectMode, listPosition, resultHandler, refreshHandler);
                showSelectionDialog(activity, collection, null, listPosition, checkedIndex, showDetails, selectMode, refreshHandler, callback);
            } else {
                showItemSelectionDialog(activity, collection, listName, selectMode, resultHandler);
            }
        }
        if (which == -2) {
            // Negative opens the rename prompt for the picked entry; an empty name there removes
            // the entry.
            int index = selectedIndex[0];
            if (index >= 0 && index < names.length) {
                showRenameItemDialog(activity, collection, listName, showDetails, embedded, listPosition, selectedIndex, names[index], selectMode, null, resultHandler);
            }
        }
    }

    /**
     * An adapter that reads the live queue on every call instead of keeping a copy, so a data-set
     * notification after edits is enough. Each row holds a marker glyph for the playing item or
     * the formatted number from 1, then the title or field c. For an unclipped item with chapter
     * data in getExtras, the row uses the chapter title and adds "[count]". Null when command 17
     * is missing at creation.
     */
    public static ArrayAdapter createPlaylistAdapter(IPlaybackActivityContext playbackContext, int layoutId) {
        Player player = playbackContext.getPlayer();
        if (player != null && player.isCommandAvailable(17)) {
            return new ArrayAdapter(playbackContext.getContext(), layoutId) {
                @Override
                public int getCount() {
                    Player current = player;
                    if (current != null && current.isCommandAvailable(17)) {
                        return player.getMediaItemCount();
                    }
                    return 0;
                }

                @Override
                public Object getItem(int position) {
                    Player current = player;
                    if (current != null && current.isCommandAvailable(17) && position < player.getMediaItemCount()) {
                        MediaItem item = player.getMediaItemAt(position);
                        if (item != null) {
                            MediaMetadata metadata = item.mediaMetadata;
                            if (metadata != null) {
                                String prefix = position == player.getCurrentMediaItemIndex() ? "\ud83c\udfb7" : cn.valvonex.common.Utils.formatIndex(position + 1, getCount());
                                CharSequence name = !TextUtils.isEmpty(metadata.title) ? metadata.title : metadata.c;
                                MediaItem original = Utils.unwrapOriginal(item);
                                Uri uri = Utils.getUri(original);
                                String suffix;
                                if (uri != null && !Utils.hasClipping(original)) {
                                    Map chapters = playbackContext.getExtras();
                                    String key = uri.toString();
                                    if (chapters.containsKey(key)) {
                                        String chapterTitle = ((Utils_Chapter.Chapter) chapters.get(key)).title;
                                        if (!TextUtils.isEmpty(chapterTitle)) {
                                            name = chapterTitle;
                                        }
                                        suffix = " [" + ((Utils_Chapter.Chapter) chapters.get(key)).startTimes.length + "]";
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
                    return null;
                }
            };
        }
        return null;
    }

    public static DataSourceInputStream openStream(Context context, Uri uri, DataSource.Factory factory, long timeoutUs){
        // Same cap rule as the other openStream overloads, applied to a caller-supplied factory
        // (null uses DefaultDataSource).
        return openDataSource(context, factory, uri, 0,-1, timeoutUs);
    }

    /**
     * With fromVideoList set, returns a hash of the list id. Otherwise returns key, unless it is
     * empty or on the ignore list.
     */
    public static String getListKey(Context context, Intent intent, String key, boolean fromVideoList) {
        if (intent == null) {
            return null;
        }
        if (fromVideoList) {
            return cn.valvonex.common.Utils.hashString(getVideoListId(intent), true);
        }
        if (!TextUtils.isEmpty(key) && !isListed(context, key)) {
            return key;
        }
        return null;
    }

    public static boolean hasAudioOnly(Player player) {
        // True only for a current audio format with no video format.
        return player != null && getVideoFormat(player) == null && getAudioFormat(player) != null;
    }

    /**
     * Sorts the shared paths by kind. Non-media leftovers go to the handler as message 1. When
     * media is present, the archives are unpacked into the subtitle folder if it is writable, and
     * then the playlist, subtitles, art and cue sheets are written into the intent. Returns
     * whether a playlist was set.
     */
    public static boolean handleSharedFiles(Activity activity, Intent intent, String[] paths, Handler handler) {
        List artList = new ArrayList<>();
        List mediaList = new ArrayList<>();
        List subtitleList = new ArrayList<>();
        ArrayList cueSheetList = new ArrayList<>();
        List archiveList = new ArrayList<>();
        List imageList = new ArrayList<>();
        List documentList = new ArrayList<>();
        List otherList = new ArrayList<>();
        cn.valvonex.common.Utils.classifyPaths(activity, paths, true, mediaList, subtitleList, archiveList, artList, cueSheetList, imageList, documentList, otherList);
        boolean started = false;
        // Subtitles are reported to the handler only when there is no media to attach them to.
        // Art, images, archives, documents and others are always counted.
        if (handler != null && (!mediaList.isEmpty() ? 0 : subtitleList.size()) + artList.size() + archiveList.size() + imageList.size()
                + documentList.size() + otherList.size() > 0) {
            List notifyList = new ArrayList<>(!mediaList.isEmpty() ? Collections.EMPTY_LIST : subtitleList);
            notifyList.addAll(artList);
            notifyList.addAll(imageList);
            notifyList.addAll(archiveList);
            notifyList.addAll(documentList);
            notifyList.addAll(otherList);
            handler.obtainMessage(1, DocUri.toStringArray(notifyList)).sendToTarget();
        }
        if (!mediaList.isEmpty()) {
            // Loose subtitles join the archives, so a .sub from an archive and a loose .idx of the
            // same name can be paired by extractSubtitleFiles.
            if (!archiveList.isEmpty() && cn.valvonex.common.Utils.isWritableDir(getUnzippedDir(activity))) {
                archiveList.addAll(subtitleList);
                // subtitleList is replaced by the extracted files and the subtitles passed
                // through.
                subtitleList = extractSubtitleFiles(activity, archiveList);
            }
            started = setUris(intent, DocUri.toUriArray(mediaList), DocUri.toUriArray(subtitleList), DocUri.toUriArray(artList), DocUri.toUriArray(cueSheetList));
        }
        return started;
    }

    /**
     * Scale is density × 80 / size in modules, capped at 8 pixels per module. Density 2.0 and a
     * 25-module code give 160/25, which truncates to 6, so the bitmap is (25 + 2) × 6 = 162 pixels
     * square. A scale of 0, for large codes at low density, makes createBitmap throw, and null is
     * returned.
     */
    public static Bitmap createQrCodeBitmap(String text, float density) {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        QrCode code = QrCode.encodeText(text, QrCode.Ecc.LOW);
        int scale = Math.min((int) (density * 80.0F / code.size), 8);
        int size = code.size;
        try {
            // one module of quiet zone on each side
            int bitmapSize = (size + 2) * scale;
            Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, config);
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // Pixel x in 0 to scale-1 maps to module -1; QrCode.getModule returns false
                    // outside the code, so the border stays light.
                    bitmap.setPixel(x, y, code.getModule(x / scale - 1, y / scale - 1) ? -16777216 : -1);
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DataSourceInputStream openInputStream(Context context, Uri uri, String[] headers, long position, long length) {
        // A byte range of the uri with the given headers. A length of -1 reads to the end. Sources
        // of unknown length or above 99999999999 bytes give null.
        return openLimitedInputStream(context, uri, headers, position, length, 99999999999L);
    }

    private static JSONArray getRanges(JSONObject object) {
        if (object != null) {
            return object.optJSONArray("ranges");
        }
        return null;
    }

    public static boolean hasClipping(MediaItem item) {
        // getClippingRange and createPlaylistAdapter use this test to tell clipped items from
        // whole ones.
        return (item != null && item.clippingConfiguration!=null) && (item.clippingConfiguration.d>0 || (item.clippingConfiguration.d==0 && item.clippingConfiguration.y!=Long.MIN_VALUE));
    }

    /**
     * Places the code bitmap and its text. Returns false unless both the ImageView and the
     * TextView exist, and showEditDialog then shows nothing. A listener, when given, makes both
     * views clickable.
     */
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
        return new File(cacheDir, ".unpack_in_progress").exists();
    }

    public static void copyFileAsync(Context context, Uri srcUri, String fileName, Uri folderUri, DataSource.Factory factory, Handler handler) {
        // On the main thread the blocking copy moves to a new thread; on any other thread it runs
        // inline. Failures are toasted, because pushed is false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> copyFileBlocking(context, srcUri, fileName, folderUri, factory, false, handler)).start();
        } else {
            copyFileBlocking(context, srcUri, fileName, folderUri, factory, false, handler);
        }
    }

    public static void copyFile(Context context, Uri srcUri, String fileName, Uri folderUri, Handler handler) {
        copyFileAsync(context, srcUri, fileName, folderUri, null, handler);
    }

    /**
     * Copies srcUri into destFile and reports to the handler: 1 with the source length when
     * writing starts, 2 with the bytes written at most about once a second, and finally 3 on
     * success or 4 otherwise. silent suppresses every toast. The source is opened with a cap of
     * 59999999999 bytes.
     */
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
                    cn.valvonex.common.Utils.showShortToastRes(context, R.string.A1);
                }
            } else {
                // A destination of the same known size counts as already copied
                if (dsInputStream.length != -1 && size == dsInputStream.length) {
                    success = true;
                } else {
                    // A destination already as long as a known source length is treated as copied,
                    // so no message 1 or 2 is sent.
                    outputStream = destFile.openOutputStream2(context);
                }
                if (outputStream == null && !success && !silent) {
                    cn.valvonex.common.Utils.showToastRes(context, R.string.A1, true);
                }
            }
            if (dsInputStream != null && outputStream != null) {
                if (handler != null) {
                    handler.obtainMessage(1, Long.valueOf(dsInputStream.length)).sendToTarget();
                }
                long lastTime = System.currentTimeMillis();
                byte[] buffer = new byte[65536];
                long readLength = 0;
                // The stop request is checked only when a progress message goes out, so a stop
                // takes effect within about a second of writing.
                while (!interrupt) {
                    int read = dsInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    readLength += read;
                    if (handler != null && System.currentTimeMillis() - lastTime > 1000) {
                        lastTime = System.currentTimeMillis();
                        handler.obtainMessage(2, Long.valueOf(readLength)).sendToTarget();
                        // A live handler reports a stop request through a non-null value
                        if ((handler instanceof LiveHandler) && ((LiveHandler) handler).getStopRequest() != null) {
                            interrupt = true;
                        }
                    }
                }
                // interrupt still false means the read reached the end of input.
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
        if (handler != null) {
            handler.obtainMessage(success ? 3 : 4).sendToTarget();
        }
        return success;
    }

    /**
     * Reads pair position and multiplies both values by 1000. [30, 90] at position 0 gives {30000,
     * 90000}; an invalid pair gives {-1, 0}.
     */
    public static long[] getRangeFromJson(org.json.JSONObject playList, int position) {
        long[] range = getRange(playList, position);
        if (range != null && range.length == 2 && range[0] >= 0 && range[1] > 0) {
            return new long[]{range[0] * 1000, range[1] * 1000};
        }
        return new long[]{-1, 0};
    }

    /**
     * Same scaling from "range_list": {10, 20, 30, 40} at position 1 gives {30000, 40000}. Only a
     * start of exactly -1 is refused here, so a length of 0 is accepted and scaled.
     */
    public static long[] getRangeExtra(Intent intent, int position) {
        long[] range = {-1, 0};
        if (intent != null && intent.hasExtra("range_list")) {
            long[] ranges = intent.getLongArrayExtra("range_list");
            if (ranges != null && ranges.length >= (position * 2) + 2 && ranges[position * 2] != -1) {
                range = new long[]{ranges[position * 2] * 1000, ranges[(position * 2) + 1] * 1000};
            }
        }
        return range;
    }

    /**
     * A position inside "headers_list" takes that entry, which may be null. Otherwise only
     * position 0 or a negative one falls back to the shared "headers" extra.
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

    /**
     * Reads the "headers" array that buildMediaItem put into the metadata extras; an empty array
     * counts as none.
     */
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

    /**
     * Builds the full factory stack for the uri with the headers and no prefix bytes, then opens
     * the range with expectedLength as the cap.
     */
    public static DataSourceInputStream openLimitedInputStream(Context context, Uri uri, String[] headers, long position, long byteSize, long expectedLength) {
        return openDataSource(context, createDataSourceFactory(context, uri, headers, null), uri, position, byteSize, expectedLength);
    }

    /**
     * Opens DataSpec(uri, position, byteSize), using DefaultDataSource with cross-protocol
     * redirects allowed when no factory is given. expectedLength -1 accepts any length; any other
     * value also refuses an unknown one. For example, a cap of 1000000 and a reported 1500000
     * close the source and give null. IOException gives null, and other exceptions propagate.
     */
    public static DataSourceInputStream openDataSource(Context context, DataSource.Factory factory, Uri uri, long position, long byteSize, long expectedLength) {
        try {
            DataSource source;
            if (factory == null) {
                source = new DefaultDataSource(context, true);
            } else {
                source = factory.createDataSource();
            }
            long length = source.open(new DataSpec(uri, position, byteSize));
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

    /**
     * Returns {start, length}, the form "ranges" uses, from fields c and x. An unclipped item
     * gives {-1, 0}.
     */
    public static long[] getClippingRange(MediaItem mediaItem) {
        long[] range = {-1, 0};
        if (!hasClipping(mediaItem)) {
            return range;
        }
        long start = mediaItem.clippingConfiguration.c;
        long duration = mediaItem.clippingConfiguration.x - start;
        range[0] = start;
        range[1] = duration;
        return range;
    }

    public static long[] getClippingRangeMs(MediaItem mediaItem) {
        // Multiplies by 1000, so {-1, 0} becomes {-1000, 0}.
        return scaleToMillis(getClippingRange(mediaItem));
    }

    public static boolean isClipped(MediaItem mediaItem) {
        // True only when the item has a clipping configuration with flags Y, X and T all set.
        // addMediaItems groups the items that pass this test.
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
        // MAIN plus one of the launcher categories, including the leanback and multi-window ones.
        return intent != null && "android.intent.action.MAIN".equals(intent.getAction())
                && intent.getCategories() != null
                && (intent.getCategories().contains("android.intent.category.LAUNCHER")
                || intent.getCategories().contains("android.intent.category.LEANBACK_LAUNCHER")
                || intent.getCategories().contains("android.intent.category.MULTIWINDOW_LAUNCHER"));
    }

    /**
     * On a worker thread, sends what -1 when the intent has no uris, 1 when it has some, and 2
     * with a Pair of uris and display names when every name's extension is "cue" in any case.
     */
    public static void resolveUrisAsync(Context context, Intent intent, Handler handler) {
        new Thread(() -> {
            Uri[] uris;
            String[] names;
            int type = -1;
            Object params = null;
            if (intent != null) {
                uris = getIntentUris(intent);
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
                        String ext = cn.valvonex.common.Utils.getFileExtension(names[index]).toLowerCase();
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

    /**
     * Asks for the archive password; once the unpack trial is used the prompt text is left out.
     * The unpack runs on a worker thread into the subtitle folder. Success opens that folder on
     * the main thread and shows two toasts, and failure shows one.
     */
    public static void downloadSubtitle(Activity activity, AlertDialog.Builder builder, Uri fileUri, String initialName) {
        cn.valvonex.common.Utils.showSimpleInputDialog(activity, isUnpackTrialUsed(activity) ? null : activity.getString(R.string.D2), activity.getString(R.string.s1), null, false, new Handler(msg -> {
            if (msg.what == 1) {
                new Thread(() -> {
                    Object obj = msg.obj;
                    String folderName = obj instanceof String ? (String) obj : null;
                    // The text is the archive password; an empty one is passed on as null.
                    boolean result = unpackUri(activity, fileUri, Utils.getUnzippedDir(activity), true, folderName != null && folderName.isEmpty() ? null : folderName, true);
                    if (result) {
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
        // The default style: white text with the same shadow as the coloured variant.
        return new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Integer.MIN_VALUE, null);
    }

    private static void showSingleTrackPicker(Activity activity, BLCollection playList, String groupKey, boolean byName, boolean byTitle, int[] currentIndex, int[] readIndex, Handler handler) {
        // The picker without groups mode and without a result handler.
        showTrackPicker(activity, playList, groupKey, byName, byTitle, false, currentIndex, readIndex, null, handler);
    }

    private static void showCollectionNotice(Activity activity, BLCollection playList, String groupKey) {
        // Opens the picker on groupKey with no entry current. saveToCollection uses it to show the
        // updated collection.
        showSingleTrackPicker(activity, playList, groupKey, true, false, new int[]{-1}, new int[]{-1}, null);
    }

    /**
     * Lists the tracks of entry currentIndex[0]; null names become empty strings. In the plain
     * mode a tap plays that track or reports it to handler, positive sends message 1 to handler3
     * and neutral switches modes. In the multi-choice mode the confirmed checks are reported or
     * played as a filtered channel. handler2 hears about anything played directly. A null track
     * list shows nothing.
     */
    public static void showChoiceDialog(Activity activity, BLCollection playList, String groupKey, int[] currentIndex, boolean showMore, Handler handler, Handler handler2, Handler handler3) {
        String[] trackNames = playList.getTrackNames(activity, groupKey, currentIndex[0]);
        if (trackNames == null) {
            return;
        }
        String[] items = cn.valvonex.common.Utils.fillNullElements(trackNames, "");
        String message = groupKey + "/" + playList.getTitleAtIn(groupKey, currentIndex[0]);
        String negativeText = showMore ? null : activity.getString(R.string.x);
        String positiveText = activity.getString(R.string.o);
        if (showMore) {
            cn.valvonex.common.Utils.showConfirmChoiceDialog(activity, newDialogBuilder(activity), new Handler(msg -> {
                Object obj;
                if (msg.what == 1 && (obj = msg.obj) instanceof Pair) {
                    boolean[] checked = (boolean[]) ((Pair) obj).first;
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
                // The neutral button reopens the dialog with showMore flipped.
                if (i == DialogInterface.BUTTON_NEUTRAL) {
                    showChoiceDialog(activity, playList, groupKey, currentIndex, !showMore, handler, handler2, handler3);
                } else {
                    if (i == DialogInterface.BUTTON_POSITIVE && handler3 != null) {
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

    /**
     * Lists the collection names, with groupKey's entry marked by a prefix. A tapped name goes to
     * dialogSelectCallbackInterface; the neutral button creates a collection and then reopens this
     * list.
     */
    public static void showSelectionDialog(Activity activity, BLCollection playList, String groupKey, int[] currentIndex, int[] readIndex, boolean byName, boolean byTitle, Handler handler, cn.valvonex.common.Utils.DialogSelectCallbackInterface dialogSelectCallbackInterface) {
        String[] groupNames = cn.valvonex.common.Utils.prefixItemsEqualTo(playList.getNames(), groupKey, "\u25b6\ufe0f ");
        cn.valvonex.common.Utils.showSingleChoiceDialog(newDialogBuilder(activity), activity.getString(R.string.W), groupNames, -1, true, null, activity.getString(R.string.W0), (d, w) -> onSelectionDialogClick(activity, playList, currentIndex, readIndex, byName, byTitle, handler, groupKey, dialogSelectCallbackInterface, d, w), dialogSelectCallbackInterface, null);
    }

    public static void onSelectionDialogClick(Activity activity, BLCollection playList, int[] currentIndex, int[] readIndex, boolean byName, boolean byTitle, Handler handler, String groupKey, cn.valvonex.common.Utils.DialogSelectCallbackInterface dialogSelectCallbackInterface, DialogInterface dialogInterface, int which) {
        // Item taps and other buttons are not handled here.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Reopen the selection dialog once the new-name dialog is done
            showNewNameDialog(activity, playList, currentIndex, readIndex, byName, byTitle, handler, new Handler(Looper.myLooper(), msg -> {
                showSelectionDialog(activity, playList, groupKey, currentIndex, readIndex, byName, byTitle, handler, dialogSelectCallbackInterface);
                return true;
            }));
        }
    }

    /**
     * Main picker for one collection: its titles with readIndex[0] pre-checked.
     * onChannelChoiceClick handles the taps, and onCollectionDialogClick the buttons. D-pad left
     * or right on the checked row, or a touch on either half of the title, steps to the
     * neighbouring entry through findNextIndex. readIndex must be a one-element array. An empty
     * list with a handler only sends message 0.
     */
    public static void showTrackPicker(Activity activity, BLCollection playList, String groupKey, boolean byName, boolean byTitle, boolean isGroups, int[] currentIndex, int[] readIndex, Handler handler, Handler handler2) {
        if (readIndex == null || readIndex.length != 1) {
            return;
        }
        String[] names = playList.getTitles(groupKey, "");
        if (handler != null && names.length == 0) {
            handler.obtainMessage(0).sendToTarget();
            return;
        }
        // This dialog's own copy of the checked index; onChannelChoiceClick also writes each new
        // pick into readIndex.
        int[] iArr = new int[]{readIndex[0]};
        AlertDialog.Builder builder = newDialogBuilder(activity);
        String label = names.length == 0 && !isGroups ? null : activity.getString(isGroups
                ? R.string.z
                : iArr[0] >= 0 ? R.string.V0 : R.string.p2);
        String positive = activity.getString((iArr[0] >= 0 && iArr[0] < names.length) ? android.R.string.ok : R.string.o);
        String negative = activity.getString(R.string.Y2);
        final AlertDialog dialog = cn.valvonex.common.Utils.buildSingleChoiceDialog(builder, groupKey, names, iArr[0], positive, label, negative, false,
                (d, w) -> onChannelChoiceClick(iArr, isGroups, activity, readIndex, byTitle, handler, playList, groupKey, handler2, byName, currentIndex, d, w),
                (d, w) -> onCollectionDialogClick(byTitle, handler, iArr, activity, playList, groupKey, handler2, names, readIndex, currentIndex, byName, isGroups, d, w),
                null);
        // The negative button leads to the rename prompt and starts disabled until an entry is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(iArr[0] >= 0);
        // Left/right on the checked item moves to the neighbouring entry
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (dialogInterface instanceof AlertDialog)) {
                AlertDialog altDialog = (AlertDialog) dialogInterface;
                ListView list = altDialog.getListView();
                if (list != null && list.hasFocus()) {
                    if (list.isItemChecked(list.getSelectedItemPosition())) {
                        dialogInterface.cancel();
                        int nextIndex = playList.findNextIndex(groupKey, iArr[0], keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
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
            cn.valvonex.common.Utils.setTitleListeners(dialog, null, null, (v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN && iArr[0] >= 0) {
                    int halfWidth = titleView.getWidth() / 2;
                    dialog.cancel();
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
        // An android.resource URI for drawable g in this package.
        return Uri.parse("android.resource://" + (context.getPackageName() + "/" + R.drawable.g));
    }

    public static boolean isFileNameLike(String name) {
        // A short single token with a dot: "ep01.srt" passes, "my file.srt" fails because of the
        // space, and "episode-01.mkv" fails at 14 characters.
        return name.contains(".")
                && !name.contains(" ")
                && !name.contains(cn.valvonex.common.Utils.separator)
                && !name.contains("\\")
                && !name.contains("/")
                && name.length() <= 12;
    }

    public static String getDisplayName(Context context, Uri uri, String defaultName) {
        String uriName = cn.valvonex.common.Utils.getFileName(context, uri);
        // defaultName is returned when the URI name is null or empty.
        return TextUtils.isEmpty(uriName) ? defaultName : uriName;
    }

    /**
     * Opens the subtitle provider's root in whatever handles directories. When the first match
     * belongs to a package with the prefix tested below, that activity is started with a plain
     * MAIN intent instead, without the folder uri. No handler, or a failed start, shows a toast.
     */
    public static void openSubtitleFolder(Activity activity) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".subtitles/"), "vnd.android.document/directory");
        List<ResolveInfo> queryIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!queryIntentActivities.isEmpty()) {
            ActivityInfo resolveActivityInfo = queryIntentActivities.get(0).activityInfo;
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

    /**
     * Wraps one item. With hasRange, the given ranges are replaced by getPosition and
     * getDuration2. uriVariant becomes the item's title entry; when it is null, addItem falls back
     * to field c.
     */
    public static JSONObject buildPlaybackJson(IPlaybackContext context,
            String title, MediaItem mediaItem2, String uriVariant, long[] ranges) {
        if (mediaItem2 == null) {
            return null;
        }

        long[] finalRanges = ranges;
        if (context.hasRange()) {
            long position = context.getPosition();
            long duration = context.getDuration2();
            finalRanges = new long[] { position, duration };
        }

        return buildSourceJson(title,
                java.util.List.of(mediaItem2),
                new String[] { uriVariant },
                finalRanges);
    }

    public static AlertDialog.Builder newDialogBuilder(Activity activity) {
        // A plain builder on the activity's default dialog theme.
        return new AlertDialog.Builder(activity);
    }

    /**
     * Multi-choice dialog over the titles of the list named subtitle. The checks live in a local
     * array that addSelectedItems reads when OK is pressed. A null name shows nothing.
     */
    public static void showItemSelectionDialog(Activity activity, BLCollection collection, String subtitle,
            boolean editable, Handler handler) {
        if (subtitle == null) {
            return;
        }
        String title = activity.getString(R.string.q2);
        String[] titles = collection.getTitles(subtitle, "");
        boolean[] checked = new boolean[titles.length];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String okText = activity.getString(android.R.string.ok);
        DialogInterface.OnMultiChoiceClickListener listener =
                (dialog, which, isChecked) -> checked[which] = isChecked;
        DialogInterface.OnClickListener positiveListener =
                (d, w) -> addSelectedItems(checked, titles, collection, subtitle, activity, editable, handler, d, w);
        cn.valvonex.common.Utils.createMultiChoiceDialog(builder, title, titles, checked, okText, null, null, true,
                listener, positiveListener, null);
    }

    /**
     * Creates the child document fileName in storageUri and copies into it. A failure to create it
     * is message -1 to the handler, or, without a handler, a toast unless pushed.
     */
    private static void copyFileBlocking(final Context context, final Uri uri,
            final String fileName, final Uri storageUri, final DataSource.Factory factory,
            final boolean pushed, final Handler handler) {
        StorageFile file = null;
        try {
            file = StorageFile.fromDocumentChild(context, storageUri, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (file == null) {
            if (handler != null) {
                handler.obtainMessage(-1).sendToTarget();
            } else if (!pushed) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.C1, true);
            }
        } else {
            copyStream(context, uri, file, factory, null, pushed, handler);
        }
    }

    /**
     * Entry index of "headers_list"; null when the list or the entry is missing.
     */
    public static String[] getHeaders(JSONObject json, int index) {
        JSONArray array = getHeadersArray(json);
        if (array != null) {
            String[][] headers = cn.valvonex.common.Utils.toStringArrays(array);
            if (headers != null && index < headers.length) {
                return headers[index];
            }
        }
        return null;
    }

    /**
     * Like buildPlaybackJson, without the context's range override.
     */
    public static JSONObject buildMediaItemJson(String title, MediaItem mediaItem, String uriVariant, long[] ranges) {
        if (mediaItem == null) {
            return null;
        }
        return buildSourceJson(title, java.util.List.of(mediaItem),
                new String[] { uriVariant }, ranges);
    }

    /**
     * Parses a position value; the part after the last ';' is the item index.
     */
    public static Pair parsePosition(String value) {
        boolean empty = TextUtils.isEmpty(value);
        int index = -1;
        long position;
        if (!empty) {
            // first is the index, -1 when there is no ';'. second is parseLong of the whole text.
            // An empty value gives (-1, -1).
            position = cn.valvonex.common.Utils.parseLong(value);
            if (value.contains(";")) {
                index = cn.valvonex.common.Utils.parseInt(value.substring(value.lastIndexOf(";") + 1));
            }
        } else {
            position = -1L;
        }
        return new Pair<>(index, position);
    }

    /**
     * Top-level list of collections. A tap selects a row, and a second tap on the selected row
     * opens its picker. Positive opens the picker, neutral creates a collection and reopens this
     * list, and negative renames the selected collection through the queued rename chain.
     */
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
                        // A second tap on the checked row acts like positive and closes this list.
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
                        // Every button does nothing while no entry is selected, meaning the index
                        // is -1.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showSingleTrackPicker(activity, collection,
                                    names[parentIndex[0]], isEditable, deletable, parentIndex, childrenIndex, refresh);
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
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
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (index < 0 || index >= names.length) {
                                cn.valvonex.common.Utils.showToastRes(activity, R.string.b, true);
                                return;
                            }
                            // A one-element queue: processNextQueuedItem shows its rename dialog
                            // and then comes back here.
                            List ids = cn.valvonex.common.Utils.selectLongsByIndex(namePair.second, new int[] { index });
                            List selectedNames = cn.valvonex.common.Utils.selectByIndices(namePair.first, new int[] { parentIndex[0] });
                            showQueuedCollectionDialogs(activity, collection, parentIndex, childrenIndex, isEditable, deletable, refresh, ids, selectedNames);
                        }
                    }
                },
                null
                );
    }

    public static boolean loadInBackground(final Context context, final Uri uri,
            final String fileName, final File outputDir, final DataSource.Factory factory,
            final boolean pushed, final Handler handler) {
        // On the main thread the copy runs on a new thread and false comes back at once. Elsewhere
        // it runs inline and returns its result, so importUris, which runs on a worker thread,
        // gets the real outcome.
        boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (mainThread) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    loadFileSync(context, uri, fileName, outputDir, factory, pushed, handler);
                }
            })).start();
            return false;
        } else {
            return loadFileSync(context, uri, fileName, outputDir, factory, pushed, handler);
        }
    }

    private static JSONArray getHeadersArray(JSONObject json) {
        if (json != null) {
            return json.optJSONArray("headers_list");
        }
        return null;
    }

    /**
     * Reads pair index of "ranges" as {start, length}. Missing, short or invalid pairs (start
     * below 0 or length 0 or less) give {-1, 0}. [0, 0, 120, 60] gives {120, 60} at index 1 and
     * {-1, 0} at index 0.
     */
    public static long[] getRange(JSONObject json, int index) {
        long[] range = {-1L, 0L};
        if (json != null && index >= 0) {
            JSONArray array = getRanges(json);
            if (array != null) {
                int length = array.length();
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

    /**
     * Returns true when it schedules the exit: after 100 ms the delegate is stopped and the
     * activity finishes, and 100 ms later a MAIN intent naming this activity class starts it
     * again. new Handler() needs a looper on the calling thread.
     */
    public static boolean exitPipMode(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInPictureInPictureMode()) {
            return false;
        }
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

    public static boolean loadFile(final Context context, final Uri uri, final String fileName,
            final File outputDir, boolean pushed, final Handler handler) {
        return loadInBackground(context, uri, fileName, outputDir, null, pushed, handler);
    }

    /**
     * Null when "headers_list" is present with a length other than count. Otherwise the masked
     * entries, all null when the key is absent.
     */
    public static List getHeaderList(JSONObject json, int count,
                                     boolean[] mediaIndices) {
        JSONArray arts = getHeadersArray(json);
        if (arts != null && arts.length() != count) {
            return null;
        }
        List out = new ArrayList(count);
        if (arts != null) {
            String[][] headers = cn.valvonex.common.Utils.toStringArrays(arts);
            for (int i = 0; i < headers.length; ++i) {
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

    /**
     * Flattened {start, length} pairs for the masked items, with {-1, 0} for invalid ones, so the
     * list always holds two values per kept item.
     */
    public static List getRangeList(JSONObject json, int count, boolean[] mediaIndices) {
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

    /**
     * Builds the collection uri for (collection id, position) and opens it; groupPosition of 0 or
     * more adds "0;groupPosition". A position of -1, or an unknown name (id 0), does nothing. With
     * launcher mode 1 the uri goes through openUriAtPosition, which adds only a positive offset.
     */
    public static void openExternalPlayer(final Context context, BLCollection collection,
            String subtitle, final int position, final int groupPosition) {
        if (position == -1) {
            return;
        }
        final long collectionId = collection.getIdByName(subtitle);
        if (collectionId == 0) {
            return;
        }
        final Uri collectionUri = BLCollection.buildUri(collectionId, position);
        if (cn.valvonex.common.Utils.launcher.getMode() == 1) {
            openUriAtPosition(context, collectionUri, groupPosition);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, collectionUri);
            if (groupPosition >= 0) {
                intent.putExtra("position", "0;" + groupPosition);
            }
            cn.valvonex.common.Utils.launcher.start(context, intent);
        }
    }

    /**
     * collectionId 0 means create: the text becomes a new collection, and mh hears 1 or 2.
     * Otherwise the collection is renamed. An empty name deletes its TV channels, any other name
     * updates the channel, and 100 ms later the queued chain continues. Cancel (what 2) only
     * forwards to mh.
     */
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
                                if (collectionId == 0) {
                                    ok = mCollection.createCollection(updatedLabel);
                                    Toast.makeText(activity, ok ? R.string.e : R.string.b, Toast.LENGTH_LONG).show();
                                    if (mh != null) {
                                        mh.obtainMessage(ok ? 1 : 2).sendToTarget();
                                    }
                                } else {
                                    ok = mCollection.renameCollectionById(collectionId, updatedLabel);
                                    if (ok) {
                                        if (TextUtils.isEmpty(updatedLabel)) {
                                            ChannelUtils.deleteChannelsForCollection(activity, collectionId);
                                        } else {
                                            ChannelUtils.updateCollectionChannel(activity, updatedLabel, collectionId, R.drawable.f);
                                        }
                                    }

                                    Toast.makeText(activity, ok ? R.string.e : R.string.b, Toast.LENGTH_LONG).show();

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

    /**
     * StorageFile.fromFileChild(outputDir, fileName) is the target; a null target fails with a
     * toast unless pushed.
     */
    private static boolean loadFileSync(Context context, Uri uri, String fileName,
            File outputDir, DataSource.Factory factory, boolean pushed, Handler handler) {
        StorageFile file = StorageFile.fromFileChild(outputDir, fileName);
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
        // One entry per line of the preference, in a new mutable list on each call.
        String value = cn.valvonex.common.Utils.getPrefString(context, "pref_player_title_ignore_list", null);
        if (value != null) {
            return new ArrayList<>(Arrays.asList(value.split("\n")));
        }
        return null;
    }

    /**
     * Same length and mask rules as buildIntList, for strings.
     */
    private static List getStringList(JSONArray array, int count,
                                      boolean[] mediaIndices) {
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
            final String collectionName, final int position, final boolean[] checked) {
        // Builds the filtered channel intent and opens it; a null intent does nothing.
        Intent intent = buildChannelIntent(collection, collectionName, position, checked);
        if (intent != null) {
            openPlayer(context, intent);
        }
    }

    public static void showNewNameDialog(Activity activity,
                                          BLCollection mCollection,
                                          int[] idx0, int[] idx1,
                                          boolean bool, boolean bool2, Handler handler,
                                          Handler mh) {
        // The rename dialog in create mode, with no name and id 0.
        showRenameDialog(activity, mCollection, (String)null,
                0, idx0, idx1, bool, bool2, handler, mh);
    }

    public static void loadStorageAsync(final Context context, final Uri uri, final String ref,
            final String name, final DataSource.Factory factory,
            final boolean pushed, final Handler handler) {
        // Copies uri into StorageFile.createDownload(context, ref, name). On the main thread this
        // runs on a new thread, elsewhere inline.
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

    /**
     * An in-range entry of "init_segment_list" wins. Otherwise the shared "init_segment" is
     * returned for any index, including one past the list's end.
     */
    public static byte[] getInitSegment(Intent intent, int index) {
        if (index >= 0) {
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

    /**
     * Matched by suffix after lower-casing, so "EP1.SRT" is SubRip. Unknown endings give
     * "text/x-unknown", and null or empty input gives null.
     */
    public static String guessSubtitleMimeType(String path) {
        if (path != null && !path.isEmpty()) {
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
        // A group index g is passed as -1 - g, so 0 becomes -1 and 2 becomes -3.
        Intent intent = cn.valvonex.common.Utils.getPendingIntent(context, -1 - groupIndex, true);
        if (intent != null) {
            openPlayer(context, intent);
        }
    }

    /**
     * Renames item itemIndex[0] of the list named subtitle. An empty name removes the item and
     * moves itemIndex back by one, so the picker checks the entry before it. resultHandler gets 1
     * or 2 on success and -1 or -2 on failure; without it the picker reopens after a success.
     */
    public static void showRenameItemDialog(Activity activity, BLCollection collection, String subtitle,
            boolean isPlayer, boolean switchToResume, int[] collectionIndex, int[] itemIndex, String itemTitle,
            boolean addMode, Handler resultHandler, Handler refreshHandler) {
        cn.valvonex.common.Utils.showSimpleInputDialog(activity, activity.getString(R.string.K1, subtitle),
                activity.getString(R.string.L1), itemTitle, true, new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj instanceof String) {
                    String newTitle = (String) obj;
                    if (!TextUtils.isEmpty(newTitle)) {
                        if (collection.renameItem(subtitle, itemIndex[0], newTitle)) {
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
                        if (collection.removeItem(subtitle, itemIndex[0])) {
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

    public static byte[] getInitSegmentFromMetadata(MediaItem mediaItem) {
        if (mediaItem != null) {
            MediaMetadata metadata = mediaItem.mediaMetadata;
            if (metadata != null) {
                Bundle bundle = metadata.extras;
                if (bundle != null && bundle.containsKey("initSegments")
                        && bundle.getStringArray("initSegments") != null
                        && bundle.getStringArray("initSegments").length > 0) {
                    // Only the first entry of "initSegments" is decoded.
                    return Base64.decode(bundle.getStringArray("initSegments")[0], Base64.DEFAULT);
                }
            }
        }
        return null;
    }

    /**
     * Groups MIME types into classes: 1 for SSA, 2 for the text formats (SubRip, WebVTT,
     * CEA-608/708), 3 for the bitmap formats (PGS, DVB, VobSub) and 0 for any other type. fallback
     * is used only for null.
     */
    public static int getSubtitleFormat(String mimeType, int fallback) {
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

    /**
     * -1 appends the list through C0. Any other position inserts with addMediaItems and must lie
     * within 0 to count.
     */
    public static boolean addToPlaylist(IPlaybackActivityContext d, List mediaItems, int position) {
        Player player = d.getPlayer();
        if (player == null || mediaItems == null || mediaItems.isEmpty()) {
            return false;
        }
        if (position == -1) {
            player.C0(mediaItems);
        }else {
            player.addMediaItems(position, mediaItems);
        }
        d.notifyChanged();
        return true;
    }

    /**
     * Prompts with the item's title, or field c, filled in. A non-empty answer renames the queue
     * item, copies the name into the intent through setItemName and reopens the options dialog.
     * The position must lie inside the queue, because getMediaItemAt is called directly.
     */
    public static void renameMediaItem(final IPlaybackActivityContext d, final int position) {
        final Player player = d.getPlayer();
        if (player == null || !player.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
            return;
        }
        MediaMetadata metadata = player.getMediaItemAt(position).mediaMetadata;
        String title = null;
        if (!TextUtils.isEmpty(metadata.title)) {
            title = metadata.title.toString();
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
                            if (!TextUtils.isEmpty(title)) {
                                if (renameMediaItem(player, position, title)) {
                                    if (d.getIntent() != null)
                                        setItemName(d.getIntent(), position,
                                            player.getMediaItemCount(), title);
                                    showPlaylistOptionsDialog(d);
                                } else {
                                    cn.valvonex.common.Utils.showShortToastRes(d.getContext(), R.string.b);
                                }
                                return true;
                            }
                            // An empty answer removes the single item at position instead.
                            moveItem(d, position, 1, d.getIndices());
                            showPlaylistOptionsDialog(d);
                        }
                        return true;
                    }
                }));
    }

    /**
     * Same outcome messages as copyFileBlocking, with a success notice built from string
     * resources.
     */
    private static void loadStorageFile(Context context, Uri uri, String ref,
            DataSource.Factory factory, String name, boolean pushed, Handler handler) {
        StorageFile file = StorageFile.createDownload(context, ref, name);
        if (file == null) {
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
                // A missing array or a missing entry at index gives null.
                return Base64.decode(encoded, Base64.DEFAULT);
            }
        }
        return null;
    }

    /**
     * Looks for a part that looks like a file name after '-', '_' or ' ', in that order. Failing
     * that, it keeps the last two dot parts of names that have at least three. "Show - ep1.srt"
     * gives "ep1.srt", "a.b.c" gives "b.c" and "film.mkv" gives null.
     */
    public static String extractTrailingLabel(String name) {
        if (name == null) {
            return null;
        }
        String[] separators = new String[3];
        int i = 0;
        separators[0] = "-";
        separators[1] = "_";
        separators[2] = " ";
        for (; i < 3; i++) {
            String label = extractLastPart(name, separators[i]);
            if (label != null) {
                return label;
            }
        }
        String[] parts = name.split("\\.");
        if (parts.length <= 2) {
            return null;
        }
        return parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    public static void showPlaybackDialog(final IPlaybackActivityContext d) {
        // Without names or a selection, addFromCollection ends in the playlist or options dialog.
        addFromCollection(d, null, null);
    }

    public static void showSaveAsDialog(IPlaybackActivityContext context, String defaultTitle,
            String collectionName, boolean saveCurrent, boolean[] selected) {
        // An empty answer keeps defaultTitle. Saves go into collectionName with force set.
        cn.valvonex.common.Utils.showSimpleInputDialog(context.getActivity(),
                context.getString(R.string.K1, collectionName), null, defaultTitle, true,
                new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj instanceof String) {
                    String title = (String) obj;
                    if (TextUtils.isEmpty(title)) {
                        title = defaultTitle;
                    }
                    // saveCurrent saves the item now playing. Otherwise only the items checked in
                    // selected are saved, or with no selection (showEditDialog's new entry) the whole queue.
                    if (saveCurrent) {
                        addToCollection(context, title, title, collectionName, false, true);
                        return true;
                    }
                    List indices = selected == null ? null : cn.valvonex.common.Utils.getCheckedIndices(selected);
                    JSONObject json = buildSourceForPlayback(context, title,
                            getPlayerItems(context.getPlayer(), indices, true), null);
                    saveToCollection(context.getActivity(), context.getCollection(), json, title, collectionName,
                            false, true);
                }
            }
            return true;
        }));
    }

    /**
     * The user picks a collection and items, and the transfer JSON goes to the clipboard.
     */
    public static void exportCollection(Activity activity, BLCollection collection) {
        collection.chooseForAdd(activity, new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj instanceof Pair) {
                    Pair pair = (Pair) obj;
                    boolean[] checked = (boolean[]) pair.first;
                    String name = (String) pair.second;
                    try {
                        cn.valvonex.common.Utils.copyToClipboard(activity, collection.buildTransfer(name, checked).toString());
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

    static boolean hasItems(List items) {
        // True when any pair has a non-negative start and length. toJson uses it to leave out a
        // ranges list with no usable pair.
        return hasValidRangeList(items);
    }

    public static boolean isPlayingState(Player player) {
        if (player == null) {
            return false;
        }
        // Buffering (2) or ready (3) with playWhenReady set; a paused or ended player counts as
        // not playing.
        int state = player.getPlaybackState();
        return (state == 2 || state == 3) && player.getPlayWhenReady();
    }

    public static void showSimpleDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onClickListener) {
        // A dialog with OK and, when a listener is given, Cancel.
        showDialog(activity, title, message, null, onClickListener, null);
    }

    public static void showConfirmDialog(Activity activity, int titleId, int msgId, DialogInterface.OnClickListener onClickListener) {
        // -1 for either resource id leaves that text out.
        showDialog(activity, titleId == -1 ? null : activity.getString(titleId), msgId == -1 ? null : activity.getString(msgId), null, onClickListener, null);
    }

    public static void showDialog(Activity activity, String title, String message, String neutralButton, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The negative button appears only when there is a listener, and one listener serves all
        // three buttons.
        newDialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(onClickListener != null ? activity.getString(android.R.string.cancel) : null, onClickListener).setNeutralButton(neutralButton, onClickListener).setCancelable(true).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns null when values' length differs from itemCount. Only indices marked in selection
     * are kept, and indices past its end count as unselected; a null selection keeps every index.
     * Without values, every kept entry is null, and missing ints read as 0.
     */
    private static List buildIntList(JSONArray values, int itemCount, boolean[] selection) {
        if (values != null && values.length() != itemCount) {
            return null;
        }
        List result = new ArrayList(itemCount);
        for (int i = 0; i < itemCount; i++) {
            if (selection == null || (i < selection.length && selection[i])) {
                result.add(values != null ? Integer.valueOf(values.optInt(i, 0)) : null);
            }
        }
        return result;
    }

    /**
     * A single title for an entry with several items names the whole entry, so item 0 gets "":
     * titles ["Album"] with total 3 give "" for index 0.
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
        // The "titles" entry at index under getTitleAt's single-title rule.
        return getTitleAt(getTitlesArray(json), index, total);
    }

    /**
     * Reads the "inits" array, the Base64 init segments that createPlaybackIntent decodes, with
     * the same length and mask rules. MediaSourceBuilder stores the result as its inits.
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
     * Accepts a titles array of length 1 or itemCount; getTitleAt handles a single title.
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
     * boundaries are cumulative end times. The result is the first slot whose end lies past
     * position, clamped to the last slot. With {1000, 2500, 4000}: 0 gives 0, 1000 gives 1 and
     * 9999 gives 2. An empty array gives -1.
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
     * With cumulative durations the last end is the total. Otherwise the player's duration
     * (C.TIME_UNSET when unknown), or 0 without command 16.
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
     * Rewrites the intent from the live queue, using unwrapped items. The data is item 0, and the
     * "edited" flag and the collection location are set. Either single-item extras or list extras
     * are written, each list only when some entry is non-empty. An item without a uri returns
     * false before anything is written, and so does an empty queue.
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
        // "uri_list" would take precedence over "video_list" in getIntentUris, so it is removed.
        intent.removeExtra("uri_list");
        intent.putExtra("edited", true);
        if (src != null) {
            intent.putExtra("collectionSelected", src);
            intent.putExtra("channelIndex", selected);
        }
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
        if (hasValidRange(ranges)) {
            intent.putExtra("range_list", ranges);
        }
        return true;
    }

    /**
     * First gathers the selected items into one block starting at the first selected index, moving
     * each later pick up to sit after the earlier ones, and rewrites selectedItems to match. If
     * the original selection was contiguous and a target is given, the block then moves. Example:
     * six items with 1 and 3 selected: 3 moves to 2, the selection was not contiguous, and nothing
     * else moves.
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
                    player.moveMediaItem(i, firstSelected + selectedCount);
                }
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
        if (contiguous && targetIndex >= 0) {
            // Target before the block: the block lands just after targetIndex, so 3–4 with target
            // 0 become 1–2. A block at 1 with target 0 goes to the very front.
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
            // Target past the block: the block ends at targetIndex, so 3–4 with target 5 become
            // 4–5. Targets from firstSelected-1 to the end of the block leave it in place.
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

    public static String formatWithItemIndex(String title, Player player, int[] ints) {
        // "(n/total)" is added only for queues of more than one item.
        if (getMediaItemCount(player) > 1) {
            int itemCount = getMediaItemCount(player);
            title = formatTitleWithIndex(title, getPlaybackIndex(player, ints), itemCount);
        }
        return title;
    }

    public static String extractLastPart(String text, String separator) {
        // separator is a regular expression for String.split; the ones extractTrailingLabel passes
        // have no special meaning there.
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
     * Lets the user pick items from a collection. A four-part answer is built into MediaItems on a
     * worker thread and appended on the main thread. With a selection, which comes from
     * showTrackMenu, the menu reopens with the old checks kept and the new items checked; without
     * one, the playlist dialog opens. Any other answer goes back to the menu or to the options
     * dialog.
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
                            showPlaylistDialog(context);
                        });
                    }).start();
                    return true;
                }
            }
            if (selection != null) {
                showTrackMenu(context, names, selection);
                return true;
            }
            showPlaylistOptionsDialog(context);
            return true;
        }));
    }

    /**
     * Lists the names from getCollectionNames. A second tap on the checked row, or OK, opens that
     * entry through openEpisode. Neutral, once confirmed, clears "pref_to_be_continued", and
     * negative, once confirmed, clears the collections. With no names neither button appears.
     */
    public static void showCollectionsDialog(Activity activity, String title) {
        String[] names = cn.valvonex.common.Utils.getCollectionNames(activity);
        int[] checked = {-1};
        String neutral = names.length == 0 ? null : activity.getString(R.string.v0);
        String negative = names.length != 0 ? activity.getString(R.string.l2) : null;
        cn.valvonex.common.Utils.buildSingleChoiceDialog(new AlertDialog.Builder(activity, R.style.a), title, names, checked[0],
                activity.getString(android.R.string.ok), neutral, negative, false, (dialog, which) -> {
            // Tapping the checked item a second time opens it
            int previous = checked[0];
            if (previous != which) {
                checked[0] = which;
                return;
            }
            openEpisode(activity, previous);
            dialog.cancel();
        }, (dialog, which) -> {
            if (which == -1) {
                openEpisode(activity, checked[0]);
            }
            if (which == -3) {
                showConfirmDialog(activity, R.string.v0, R.string.V2, (confirmDialog, button) -> {
                    if (button == -1) {
                        cn.valvonex.common.Utils.putStringPref(activity, "pref_to_be_continued", null);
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
     * Two-tap selection for showTrackPicker. A new row is only checked and copied into
     * lastChecked, and the first pick relabels the buttons. Tapping the checked row again closes
     * the dialog and either plays the entry directly (openDirectly, or reports it to
     * resultHandler) or opens its track list, which returns to the picker afterwards.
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
        if (openDirectly) {
            if (resultHandler != null) {
                resultHandler.obtainMessage(1, Integer.valueOf(checked[0])).sendToTarget();
                return;
            }
            openExternalPlayer(activity, collection, name, checked[0], -1);
            if (doneHandler != null) {
                doneHandler.obtainMessage(1).sendToTarget();
            }
            return;
        }
        showChoiceDialog(activity, collection, name, checked, merged, resultHandler, doneHandler, new Handler(message -> {
            showTrackPicker(activity, collection, name, merged, false, compact, indices, lastChecked, resultHandler, doneHandler);
            return false;
        }));
    }

    public static void showExportDialog(Activity activity, BLCollection collection) {
        // Neutral exports history entries and positive exports a collection; both end on the
        // clipboard.
        newDialogBuilder(activity).setTitle(R.string.i1).setMessage(R.string.m1)
                .setNeutralButton(R.string.k1, (dialog, which) -> exportSelectedCollections(activity))
                .setPositiveButton(R.string.j1, (dialog, which) -> exportCollection(activity, collection)).setCancelable(true).create().show();
    }

    public static void exportSelectedCollections(Activity activity) {
        // The checks, after normalizeSelection, pick history entries for exportHistory, and the
        // transfer JSON is copied to the clipboard.
        Handler handler = new Handler(message -> {
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj != null && obj instanceof Pair) {
                    boolean[] checked = (boolean[]) ((Pair) obj).first;
                    cn.valvonex.common.Utils.normalizeSelection(checked);
                    JSONArray array = exportHistory(activity, checked);
                    try {
                        cn.valvonex.common.Utils.copyToClipboard(activity, BLCollection.buildTransferJson(array).toString());
                        cn.valvonex.common.Utils.showToastRes(activity, R.string.e, false);
                        return true;
                    } catch (Exception e) {
                        cn.valvonex.common.Utils.showToastRes(activity, R.string.b, false);
                        return true;
                    }
                }
            }
            return true;
        });
        String[] names = cn.valvonex.common.Utils.getCollectionNames(activity);
        boolean[] selection = new boolean[names.length];
        cn.valvonex.common.Utils.showMultiChoice(activity, newDialogBuilder(activity), handler, false, names, selection, null);
    }

    /**
     * Takes subtitle and archive DocUris, removes duplicates and sorts them. Each archive is saved
     * into its own numbered folder under the subtitle folder, unpacked including nested archives,
     * and replaced in the result by its files. Other uris pass through. Any failure shows one
     * toast at the end. The work blocks, so this belongs on a worker thread.
     */
    public static List extractSubtitleFiles(Context context, List uris) {
        List result = new ArrayList<>();
        // Base names of lone .sub files with the folders they were unpacked to
        List subFolders = new ArrayList<>();
        HashSet unique = new HashSet<>(uris);
        List sorted = new ArrayList<>(unique);
        Collections.sort(sorted);
        int folderIndex = 0;
        boolean failed = false;
        for (DocUri uri : (List<DocUri>) sorted) {
            String name = uri.getDisplayName(context);
            if (cn.valvonex.common.Utils.isArchiveFile(name)) {
                int nextIndex = folderIndex + 1;
                File folder = new File(getUnzippedDir(context), String.valueOf(folderIndex));
                // Up to five attempts 3333 ms apart, a budget of 16665 ms.
                File saved = trySaveUriWithRetries(context, uri.getUri(), name, folder, false, 5, 3333);
                if (saved != null) {
                    if (!extractNestedArchives(context, saved, folder)) {
                        failed = true;
                    }
                    List files = listStorageFileItems(new StorageFile(folder));
                    if (files.size() == 1 && ((Uri) files.get(0)).toString().endsWith(".sub")) {
                        // Name the .sub after the archive so its .idx can be matched
                        String baseName = cn.valvonex.common.Utils.getBaseName(name);
                        String subName = baseName + ".sub";
                        File subFile = new File(folder, subName);
                        if (!subFile.exists() && ((Uri) files.get(0)).getPath() != null) {
                            new File(((Uri) files.get(0)).getPath()).renameTo(subFile);
                        }
                        files.remove(0);
                        files.add(Uri.fromFile(subFile));
                        subFolders.add(new Pair(baseName, folder));
                    }
                    result.addAll(DocUri.obtainAll(files));
                } else {
                    Log.w(logTag, "extractSubtitleFiles: " + saved + " save and unpack failed.");
                    failed = true;
                }
                // The folder number advances even when saving fails, so each archive keeps its own
                // folder.
                folderIndex = nextIndex;
                continue;
            }
            result.add(uri);
        }
        // Runs after all archives are handled, because the .idx may come before or after its
        // archive in the sorted list.
        for (Pair pair : (List<Pair>) subFolders) {
            String idxName = pair.first + ".idx";
            File folder = (File) pair.second;
            DocUri idxUri = findByName(context, result, idxName);
            if (idxUri != null) {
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
            Log.w(logTag, "extractSubtitleFiles: " + idxName + " not found in subtitleUris.");
        }
        if (failed) {
            cn.valvonex.common.Utils.showToastRes(context, R.string.E1, true);
        }
        return result;
    }

    public static String getCurrentItemDisplayName(IPlaybackActivityContext context, boolean full) {
        // With position -1 no queue item or uri is consulted: the result is the intent's "title"
        // or "Unknown".
        return getPlaybackItemTitle(context, -1, false, full);
    }

    public static int getIntentPlaylistHash(Intent intent) {
        // String hash of the concatenated uri list, or of the data string when there is no list; 0
        // when both are missing.
        return hashOf(cn.valvonex.common.Utils.uriArrayToStrings(getIntentUris(intent)), intent.getDataString());
    }

    public static boolean moveSelectedItems(IPlaybackActivityContext context, boolean[] selection, int target) {
        if (selection != null && selection.length > 1) {
            List indices = cn.valvonex.common.Utils.getCheckedIndices(selection);
            // Does nothing when nothing is checked, or when the only checked item already sits at
            // the target.
            if (!indices.isEmpty() && (indices.size() != 1 || ((Integer) indices.get(0)).intValue() != target)) {
                moveItems(context.getPlayer(), selection, target);
                context.notifyChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the push address with an on/off toggle: positive flips "pref_accept_wifi_push" and
     * starts or stops the messaging service. Negative opens a QR dialog for the address, which can
     * open the address or turn push on. Neutral goes to export, and tapping the message opens the
     * address.
     */
    public static void showWifiPushDialog(Activity activity, BLCollection collection, boolean useAltMessage) {
        String url = cn.valvonex.common.Utils.getWifiPushUrl(activity);
        AlertDialog.Builder builder = newDialogBuilder(activity).setTitle(R.string.r1)
                .setMessage(activity.getString(R.string.o1, url, activity.getString(useAltMessage ? R.string.q1 : R.string.p1)));
        boolean accepted = cn.valvonex.common.Utils.isWifiPushAccepted();
        builder.setPositiveButton(accepted ? R.string.g1 : R.string.h1, (dialogInterface, which) -> {
            if (accepted) {
                cn.valvonex.common.Utils.putBooleanPref(activity, "pref_accept_wifi_push", false);
                SessionConfig.invokeService(new String[]{Constants.STOP_MESSAGING_SERVICE});
                return;
            }
            cn.valvonex.common.Utils.putBooleanPref(activity, "pref_accept_wifi_push", true);
            SessionConfig.invokeService(new String[]{Constants.START_MESSAGING_SERVICE});
        });
        builder.setNegativeButton(R.string.y, (dialogInterface, which) -> {
            boolean acceptedNow = cn.valvonex.common.Utils.isWifiPushAccepted();
            showSimpleDialog(activity, activity.getString(R.string.u1), activity.getString(R.string.t1), url, null,
                    activity.getString(R.string.G), !acceptedNow ? activity.getString(R.string.h1) : null, true, true,
                    (linkDialog, button) -> {
                if (button == -3) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    cn.valvonex.common.Utils.startActivitySafely(activity, viewIntent, null);
                    return;
                }
                // Enabling push from the link dialog also hides that button.
                if (button == -2) {
                    cn.valvonex.common.Utils.putBooleanPref(activity, "pref_accept_wifi_push", true);
                    SessionConfig.invokeService(new String[]{Constants.START_MESSAGING_SERVICE});
                    ((AlertDialog) linkDialog).getButton(-2).setVisibility(View.GONE);
                }
            });
        });
        builder.setNeutralButton(R.string.i1, (dialogInterface, which) -> showExportDialog(activity, collection));
        Dialog dialog = builder.create();
        dialog.show();
        View view = (TextView) dialog.findViewById(android.R.id.message);
        if (view != null) {
            view.setOnClickListener(clicked -> {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                cn.valvonex.common.Utils.startActivitySafely(activity, viewIntent, null);
            });
        }
    }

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
     * Clip ranges are folded into the uri text before hashing, so the same uri with different
     * clips hashes differently: "a.mp4" with [10, 20] is hashed as "a.mp4#range=10+20". Ranges are
     * used only when there is exactly one pair per uri.
     */
    public static int getJsonPlaylistHash(JSONObject object) {
        String[] uris = getUriStringArray(object);
        if (uris != null && uris.length > 0) {
            long[] ranges = cn.valvonex.common.Utils.toLongArray(getRanges(object));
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

    /**
     * Removes count items starting at from, where a negative count means to the end. It refuses to
     * empty a one-item queue. Example: count 1 at index 4 removes item 4 only.
     */
    public static boolean moveItem(IPlaybackActivityContext context, int from, int count, int[] boundaries) {
        Player player = context.getPlayer();
        if (from >= 0 && player != null && player.isCommandAvailable(20) && player.isCommandAvailable(17) && from < player.getMediaItemCount()) {
            if (player.getMediaItemCount() <= 1) {
                cn.valvonex.common.Utils.showMessage(context.getContext(), R.string.b);
                return false;
            }
            // Removing the playing last item: step back to the previous one first
            if (from == player.getCurrentMediaItemIndex() && from == player.getMediaItemCount() - 1) {
                seekToItem(player, from - 1, 0L, boundaries);
            }
            player.removeMediaItems(from, count >= 0 ? count + from : player.getMediaItemCount());
            context.notifyChanged();
            return true;
        }
        return false;
    }

    /**
     * Shows a confirm-choice dialog for the given items and applies the confirmed selection to the
     * playing queue.
     */
    public static void showTrackMenu(final IPlaybackActivityContext cx, String[] items, boolean[] checked) {
        final Player p = cx.getPlayer();
        final Handler h = new Handler(Looper.myLooper(), msg -> {
            if (msg.obj instanceof Pair) {
                final boolean[] checked2 = (boolean[]) ((Pair) msg.obj).first;
                try {
                    // Positive: a checked item chosen by findCheckedIndex from the current index
                    // becomes current, then the unchecked items are removed.
                    if (msg.what == 1 && checked2 != null && checked2.length > 0) {
                        final int index = p.getCurrentMediaItemIndex();
                        int first = cn.valvonex.common.Utils.findCheckedIndex(checked2, index, true);
                        // Nothing checked: a warning is shown and the menu reopens with the
                        // original checks.
                        if (first == -1) {
                            cn.valvonex.common.Utils.showShortToastRes(cx.getContext(), R.string.R);
                            showTrackMenu(cx, items, checked);
                            return true;
                        }
                        final int[] indices = cx.getIndices();
                        if (first != index) {     // selection has been changed
                            seekToItem(p, first, 0, indices);
                        }
                        // Removing from the end backwards keeps the lower indices valid while
                        // items disappear.
                        for (int n = checked2.length - 1; n >= 0; n--) {
                            if (!checked2[n]) {
                                moveItem(cx, n, 1, indices);
                            }
                        }

                        final ArrayAdapter adapter = cx.getAdapter();
                        boolean[] current = new boolean[adapter.getCount()];
                        current[p.getCurrentMediaItemIndex()] = true;

                        // Afterwards the selection dialog opens with only the item now current
                        // checked.
                        Utils.showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, true), current, false, new int[][]{null});
                    }

                    // what 2 goes to adding from a collection, which comes back to this menu with
                    // the checks kept.
                    if (msg.what == 2) {
                        addFromCollection(cx, items, checked);
                    }

                } catch (Exception e) {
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
        // Start and end go to the clipping builder, and the single hasRange argument feeds all
        // three of its flags.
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
        // null without the tracks command; n is a track type as in getSelectedFormat.
        if (p != null && p.isCommandAvailable(Player.COMMAND_GET_TRACKS)) {

            return getSelectedFormat(p.getCurrentTracks(), n);

        }

        return null;
    }

    /**
     * Joins the strings without a separator and returns String.hashCode of the result, or of
     * string when the array is empty. Nothing at all gives 0.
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

    public static long getSeekPosition(final IPlaybackContext cx) {
        // Same value as getTotalDuration for the context's player and indices.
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

        // checked must have one entry per queue item, or nothing moves.
        if (player == null || !player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS) || !player.isCommandAvailable(Player.COMMAND_GET_TIMELINE) || player.getMediaItemCount() != checked.length) {
            cn.valvonex.common.Utils.showShortToastRes(cx.getContext(), R.string.b);
            return false;
        }

        // With two or more checks, the span from the first to the last checked item is reversed,
        // unchecked items inside it included. With fewer checks, the whole queue is reversed.
        final List<Integer> l = cn.valvonex.common.Utils.getCheckedIndices(checked);
        int start = 0, end = checked.length - 1;

        if (l.size() >= 2) {
            start = l.get(0);
            end = l.get(l.size() - 1);
        }

        // Each step moves the item at start to end - i. For A B C D this gives B C D A, then C D B
        // A, then D C B A, and the last step changes nothing. The checks are mirrored over the
        // same span during the first half of the loop.
        for (int i = 0; i <= end - start; i++) {
            player.moveMediaItem(start, end - i);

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
     * Multi-choice editor for the queue. Labels follow the check count: neutral shuffles or
     * unshuffles with none checked and otherwise starts a move; negative swaps exactly two and
     * otherwise reverses. In deleteOnly mode a tap moves the checked block to that row. The
     * item-move callback shifts the block one step up or down. Every action reopens the dialog
     * with new item texts.
     */
    public static void showSelectDialog(final IPlaybackActivityContext cx, String[] items, boolean[] checked, boolean deleteOnly, final int[][] indicesHolder) {
        final Player p = cx.getPlayer();

        if (p == null || !p.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
            return;
        }

        // _checked follows the taps and the actions below read it, while the caller's array is the
        // one the dialog shows.
        final boolean[] _checked = checked.clone();
        List<Integer> _selectedIndex = cn.valvonex.common.Utils.getCheckedIndices(_checked);

        cn.valvonex.common.Utils.showMultiChoiceDialog(Utils.createAlertDialogBuilder(cx), cx.getString(deleteOnly ? R.string.n2 : R.string.o2),
                items,
                cx.getString(deleteOnly ? R.string.f2 : android.R.string.ok),
                deleteOnly ? null : cx.getString(_selectedIndex.size() == 0 ? (indicesHolder[0] != null ? R.string.F : R.string.A) : R.string.H2),
                deleteOnly ? null : cx.getString(_selectedIndex.size() == 2 ? R.string.r3 : (_selectedIndex.size() > 2 ? R.string.h3 : R.string.g3)),

                checked,
                false,
                !deleteOnly, (dialog, which, isChecked) -> {

                    if (deleteOnly) {

                        dialog.cancel();

                        moveSelectedItems(cx, _checked, which);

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
                            // moveSelectedItems is given -1 here, then the dialog reopens in
                            // deleteOnly mode so the next tap picks the position.
                            moveSelectedItems(cx, _checked, -1);
                            showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, true, indicesHolder);
                        }
                    }
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (deleteOnly) {
                            showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, false, indicesHolder);
                            return;
                        }
                        showPlaylistDialog(cx);
                    }
                }, (dialog, which2, isFirstItem) -> {

                    final ArrayAdapter adapter = cx.getAdapter();
                    final List<Integer> l = cn.valvonex.common.Utils.getCheckedIndices(_checked);

                    if (!l.isEmpty()) {
                        final int position = l.get(0);
                        int to;

                        // Moving up targets the first index minus 2, because moveItems places a
                        // block just after its target: a first index of 4 gives target 2 and the
                        // block starts at 3. A block at 1 gets target 0 and goes to the front.
                        if (isFirstItem) {
                            to = position - 2;
                            to = Math.max(0, to);
                        }
                        else {
                            // Moving down targets the slot after the last checked item, and
                            // moveItems makes the block end there.
                            to = Math.min(_checked.length - 1, l.get(l.size() - 1) + 1);
                        }

                        moveSelectedItems(cx, _checked, to);
                    }

                    showSelectDialog(cx, Utils.getAdapterItemTexts(adapter, false), _checked, false, indicesHolder);

                    return -1;
                }, null);
    }

    /**
     * Collects parallel per-item lists and emits the playlist JSON that createPlaybackIntent and
     * buildMediaItems read. Built with true, it starts with empty lists for addItem and
     * addFromJson; built with false, every list is null until a setter installs a whole array.
     * Each list holds one entry per uri (two per uri in ranges) so the indices line up.
     * toJson(true) clears and nulls every list.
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
        /**
         * -1 means no "i" key is written.
         */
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

        /**
         * Appends the masked items of one source object to every list. A false return may come
         * after some lists were already extended, since the checks run list by list. A null object
         * or missing "uris" returns false before anything is added.
         */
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

                    // The same mask selects entries in every list below, keeping them aligned with
                    // uris.
                    if (filterItems == null || i < filterItems.length && filterItems[i]) {
                        this.uris.add(uris.get(i));
                    }

                }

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

                // The "inits" strings, read through buildTitleList.
                List inits = Utils.buildTitleList(o, capacity, filterItems);
                if (inits == null) {
                    return false;
                }
                this.inits.addAll(inits);

                // ranges always gets two values per kept item, with {-1, 0} for an invalid pair.
                this.ranges.addAll(Utils.getRangeList(o, capacity, filterItems));

                return true;
            }

        }

        /**
         * Null without uris. Null or empty lists are left out. albums, artists and arts go through
         * toJsonArrayCollapsingRepeats, and the numeric lists are left out when isListBlank says
         * so. A single uri without titles gets [""].
         */
        public JSONObject toJson(boolean flush) {

            if (uris == null || uris.isEmpty()) {
                return null;
            }

            JSONObject result = null;
            JSONObject jo = new JSONObject();

            try {
                if (index != -1) {
                    jo.put("i", index);
                }
                if (!cn.valvonex.common.Utils.isEmptyList(uris)) {
                    jo.put("uris", cn.valvonex.common.Utils.toJsonArray((String[]) uris.toArray(new String[0])));
                }
                if (!cn.valvonex.common.Utils.isEmptyList(albums)) {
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
                // ranges appears only when at least one pair is usable.
                if (ranges != null && hasItems(ranges)) {
                    jo.put("ranges", cn.valvonex.common.Utils.listToJsonArray(ranges));
                }

                result = jo;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clearing also happens when building failed. It leaves every list null, so the
            // builder takes no more items afterwards.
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

        /**
         * Appends one entry to each list from the unwrapped item. The album falls back to
         * albumTitle, the title to field c when itemTitle is null, the init segment is re-encoded
         * as NO_WRAP Base64, and a null range is taken from the item's clipping. An item without a
         * uri adds nothing to any list, which keeps the lists aligned.
         */
        public void addItem(MediaItem origin, String albumTitle,
                            String itemTitle, long[] range) {
            MediaItem mi = unwrapOriginal(origin);

            String uri = getUriString(mi);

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
            years.add(getRecordingYear(mi));
            years2.add(getReleaseYear(mi));
            headers.add(getHeaders(mi));
            byte[] initBytes = getInitSegmentFromMetadata(mi);

            if (initBytes != null && initBytes.length > 0) {
                inits.add(Base64.encodeToString(initBytes, Base64.NO_WRAP));
            } else {
                inits.add(null);
            }

            if (range == null) {
                range = getClippingRange(mi);
            }

            ranges.add(range[0]);
            ranges.add(range[1]);

        }

        public MediaSourceBuilder setArts(String[] arts) {
            // Replaces the list with a copy of arts; null drops the key.
            this.arts = arts == null ? null : new ArrayList<>(Arrays.asList(arts));
            return this;
        }

        public MediaSourceBuilder setHeaders(String[][] headers) {
            // Replaces the list with a copy of the header arrays; null drops "headers_list".
            this.headers = headers == null ? null : new ArrayList<>(Arrays.asList(headers));
            return this;
        }

        /**
         * Encodes each non-empty segment as NO_WRAP Base64 and keeps null slots for the others.
         * With no filled entry the list becomes null, so toJson leaves out "inits".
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
         * Boxes every value as it is; toJson keeps the key only when some pair is usable.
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
            // Stored as "i", the item to resume at.
            this.index = index;

            return this;
        }

        public MediaSourceBuilder setTitles(String[] titles) {
            // Copy of the titles; null drops the key.
            this.titles = titles == null ? null : new ArrayList<>(Arrays.asList(titles));
            return this;
        }

        public MediaSourceBuilder setUris(String[] uris) {
            // Copy of the uris; null makes toJson return null.
            this.uris = uris == null ? null : new ArrayList<>(Arrays.asList(uris));
            return this;
        }
    }

    /**
     * Scans the local subnet for other instances. onPreExecute takes the part of the local IP up
     * to its last dot and the device's own last number. 40 pooled workers then take addresses from
     * a shared counter and fetch each messenger URL with a 1000 ms timeout. Every non-empty reply
     * is posted as "reply@address" (what 1) to the handler. The device's own address is skipped.
     */
    static class DetectOtherBLAppsAsyncTask extends AsyncTask<String, Void, String> {
        private final Context context;
        private final Handler handler;
        private String baseUrl;
        /**
         * The device's own last number, which nextCandidate skips.
         */
        private int startPosition;
        /**
         * Next last number to probe, shared by all workers under lock.
         */
        private int index;
        private final Object lock = new Object();

        DetectOtherBLAppsAsyncTask(final Context context, final Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        protected String doInBackground(String... params) {

            if (!TextUtils.isEmpty(baseUrl)) {
                // Starts at 1, or at 2 when the device itself has last number 1.
                index = startPosition == 1 ? 2 : 1;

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
                        throw (RuntimeException) e;
                    }
                }
            }
        }

        /**
         * Gives out each last number from 1 to 254 once across all threads, skipping the device's
         * own, and returns null after 254. With own number 5 the workers get 1 to 4, then 6 to
         * 254.
         */
        private String nextCandidate() {
            synchronized (lock) {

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
            // The toast follows only a scan that had a base address.
            if (baseUrl != null) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.f1, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No local IP leaves baseUrl null, so doInBackground probes nothing and onPostExecute
            // stays silent. An IP without a usable dot shows a failure toast.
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

    // The extension renderers are always on; the state only picks whether they are preferred.
    private static boolean alwaysTrue() {
        return true;
    }

    /**
     * 0 to 3 are DASH, SmoothStreaming, HLS and RTSP, told from the scheme or from the extension of
     * the file name (or of the uri path without one); 4 is any other type.
     */
    public static int guessMediaType(Uri uri, String fileName) {
        if (uri != null && "rtsp".equalsIgnoreCase(uri.getScheme())) {
            return 3;
        }
        // A non-empty file name wins over the uri path, so "clip.mpd" gives 0 whatever the uri is.
        // A uri path ending in ".m3u8" with no name gives 2.
        String name = !TextUtils.isEmpty(fileName) ? fileName : uri != null ? uri.getPath() : null;
        if (name == null) {
            return 4;
        }
        name = name.toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".mpd")) {
            return 0;
        }
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.endsWith("/manifest")) {
            return 1;
        }
        return name.endsWith(".m3u8") ? 2 : 4;
    }

    public static boolean hasStartOffset(MediaItem item) {
        // True when field c of the clipping configuration is positive; getPosition then adds it.
        return item != null && item.clippingConfiguration != null && item.clippingConfiguration.c > 0;
    }

    public static boolean isReadyForPlayback(Player player) {
        // Only STATE_READY counts, so a buffering player gives false.
        return player != null && player.getPlaybackState() == Player.STATE_READY;
    }

    // The item that the intent resumes at, as createPlaybackIntent stores it.
    public static int findCurrentIndex(Intent intent) {
        return intent.getIntExtra("resume_index", 0);
    }

    // A file uri is unpacked where it lies; any other is first copied into dir.
    public static File fetchArchive(Context context, Uri uri, File dir, boolean report) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The copy keeps an existing folder (overwrite false). A failed copy returns null, and
        // unpack then returns false.
        File file = saveUriToFile(context, uri, dir, false);
        if (file == null && report) {
            cn.valvonex.common.Utils.showToastRes(context, R.string.A1, true);
        }
        return file;
    }

    // No purchase or licence is part of this program, so nothing grants access: the trial's rule decides.
    public static boolean hasUnpackAccess(Context context) {
        return false;
    }

    // A missing type is served as plain bytes.
    public static String normalizeMimeType(String mimeType) {
        return TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
    }

    public static void openUrl(Activity activity, String url) {
        cn.valvonex.common.Utils.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null);
    }

    // Starts the player at once, past the launcher hook (openPlayer's launch mode 1).
    public static void startPlayerActivity(Context context, Intent intent) {
        intent.setClass(context, Player2Activity.class);
        cn.valvonex.common.Utils.startIntent(context, intent, null);
    }

    // No launch check is shared with the other screens, so nothing finishes early here.
    public static boolean shouldFinishOnLaunch(Activity activity) {
        return false;
    }

    public static void setExitPromptDisabled(Context context) {
        // Stores true under "pref_exit_prompt_disabled".
        cn.valvonex.common.Utils.putBooleanPref(context, "pref_exit_prompt_disabled", true);
    }

    // The copies run on a worker thread and report to the handler as copyStream does; pushed keeps failures quiet.
    public static void saveMediaToFolder(Context context, Uri uri, String name, Uri folder, boolean pushed, Handler handler) {
        new Thread(() -> copyFileBlocking(context, uri, name, folder, null, pushed, handler)).start();
    }

    /**
     * On a worker thread, copies into StorageFile.createDownload(context, name, mimeType). Without
     * a target file the handler hears -1, or, without a handler, a toast appears unless pushed.
     */
    public static void saveMediaToMediaStore(Context context, Uri uri, String name, String mimeType, boolean pushed, Handler handler) {
        new Thread(() -> {
            StorageFile file = StorageFile.createDownload(context, name, mimeType);
            if (file != null) {
                copyStream(context, uri, file, null, null, pushed, handler);
            } else if (handler != null) {
                handler.obtainMessage(-1).sendToTarget();
            } else if (!pushed) {
                cn.valvonex.common.Utils.showToastRes(context, R.string.C1, true);
            }
        }).start();
    }

    // The target is the picked folder; the copy is a new document of that name in it.
    public static void saveMediaToUri(Context context, Uri uri, String name, Uri target, Handler handler) {
        saveMediaToFolder(context, uri, name, target, false, handler);
    }
}
