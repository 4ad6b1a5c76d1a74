package cn.valvonex.player2.tv;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.media3.common.util.Util;
import androidx.tvprovider.media.tv.BasePreviewProgram;
import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import cn.valvonex.common.Utils;
import cn.valvonex.player2.BLCollection;
import cn.valvonex.player2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelUtils {
    static void refreshProgramPoster(Context context, PreviewChannelHelper helper, PreviewProgram program, String poster) {
        if ((null == context) || (null == helper) || (null == program) || TextUtils.isEmpty(poster)) {
            return;
        }
        // Width is packed in the high 32 bits and height in the low 32, e.g. 1920x1080 arrives as
        // (1920 << 32) | 1080; zero in either half means the dimensions are unknown, and the
        // program is left untouched.
        long dt = Utils.getImageDimensions(context, poster);
        int width = (int)(dt >>> 32);
        int height = (int)(dt);
        if ((0 == width) || (0 == height)) {
            return;
        }
        // The second argument is the current time in whole hours (7,200,000 ms gives 2), so the
        // URI stays the same within an hour and changes at most once per hour.
        Uri posterUri = Utils.buildPreviewUriById("" + poster, System.currentTimeMillis() / 3600000);
        // Starts from a copy of the existing program, so only the two values set here differ, and
        // the update below goes to the row identified by program.a(); 4:3 is only the fallback for
        // non-positive sizes, which were already rejected above.
        PreviewProgram.Builder builder = new PreviewProgram.Builder(program)
                .p(posterUri)
                .S(getAspectRatioType(width, height, TvContractCompat.PreviewPrograms.ASPECT_RATIO_4_3));
        PreviewProgram updated = builder.c0();
        helper.updatePreviewProgram(program.a(), updated);
    }

    static void addPreviewProgram(Context context, PreviewChannelHelper helper,
                                  long channelId, String title, long collectionId, long mediaId, long itemId) {
        // Skips programs with no usable channel or with a zero ID, which is what parseLongOrZero
        // and the collection getters yield for missing values; addPreviewProgram therefore
        // silently drops such items during a rebuild.
        if (((-1 == channelId) || (collectionId == 0) || (mediaId == 0) || (itemId == 0))) {
            return;
        }
        // Unlike refreshProgramPoster, unknown dimensions do not abort: width and height stay 0
        // and getAspectRatioType falls back to the 4:3 default.
        long dt = Utils.getImageDimensions(context, "" + mediaId);
        int width = (int)(dt >>> 32);
        int height = (int)(dt);
        Uri posterUri = Utils.buildPreviewUriById("" + mediaId, System.currentTimeMillis() / 3600000);
        // The collection/item intent URI built here is the form that handleDeepLink's last branch
        // parses back into collection and item IDs.
        PreviewProgram.Builder builder = new PreviewProgram.Builder()
                .d0(channelId)
                .b0(TvContractCompat.PreviewPrograms.TYPE_MOVIE)
                .y(title)
                .I(Uri.parse("bltv://valvonex/collection/" + collectionId + "/item/" + itemId))
                .L("" + itemId)
                .p(posterUri)
                .S(getAspectRatioType(width, height, TvContractCompat.PreviewPrograms.ASPECT_RATIO_4_3));
        helper.publishPreviewProgram(builder.c0());
    }

    /**
     * Looks up the channel whose internal ID is the collection ID as text and adds one program to
     * the first match; nothing is published when no such channel exists yet, so
     * updateCollectionChannel or createChannel must have run first.
     */
    public static void publishCollectionProgram(Context context, cn.valvonex.player2.BLCollection blCollection, String collectionName, String title, long mediaId, long itemId) {
        if (!isTvSupported(context)) {
            return;
        }
        PreviewChannelHelper helper = new PreviewChannelHelper(context);
        long collectionId = blCollection.getIdByName(collectionName);
        List<PreviewChannel> channels = getChannels(context, "" + collectionId);
        if ((null == channels) || channels.isEmpty()) {
            return;
        }
        long channelId = channels.get(0).b();
        addPreviewProgram(context, helper, channelId, title, collectionId, mediaId, itemId);
    }

    /**
     * Returns true only when the context is non-null, Util.R0 passes and a query on the Watch Next
     * table returns a cursor; any exception from the query, such as a missing provider or
     * permission, counts as unsupported.
     */
    public static boolean isTvSupported(Context context) {
        if ((null == context)
                || (null == TvContractCompat.WatchNextPrograms.CONTENT_URI)) {
            return false;
        }
        if (!Util.R0(context)) {
            return false;
        }
        try {
            Cursor cursor = context.getContentResolver().query(TvContractCompat.WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION,
                    null, null, null);
            if (null == cursor) {
                return false;
            }
            // The cursor is only a probe, so it is closed immediately without reading rows.
            cursor.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void clearTbcChannels(Context context) {
        if (!isTvSupported(context)) {
            return;
        }
        // With removeExtraChannels false, pruneChannels deletes every channel carrying the tbc
        // internal ID rather than keeping one.
        pruneChannels(context, ChannelUtils.TBC_CHANNEL_INTERNAL_ID, false);
    }

    /**
     * Passes forceUpdate true, so an existing channel for the collection gets its name, intent URI
     * and logo updated, but no channel is created and no browsable request is made.
     */
    public static void updateCollectionChannel(Context context, String collectionTitle, long collectionId, int logoId) {
        if (!isTvSupported(context)) {
            return;
        }
        createOrUpdateChannel(context, collectionTitle, "" + collectionId,
                Uri.parse("bltv://valvonex/collections/" + collectionId), logoId, 0, true);
    }

    /**
     * Internal ID of the history channel built by rebuildChannelPrograms; removeChannelsExcept
     * never deletes a channel with this ID.
     */
    public final static String TBC_CHANNEL_INTERNAL_ID = "channel_tbc";

    static PreviewChannel getTbcChannel(Context context, boolean removeExtraChannels) {
        return pruneChannels(context, TBC_CHANNEL_INTERNAL_ID, removeExtraChannels);
    }

    static boolean deletePreviewProgram(Context context, long programId) {
        Uri previewProgramUri = TvContractCompat.d(programId);
        // True only when at least one row was deleted; a missing row gives false rather than an
        // exception.
        return 0 < context.getContentResolver().delete(previewProgramUri, null, null);
    }

    public static boolean hasChannel(Context context, long channelId) {
        if (!isTvSupported(context)) {
            return false;
        }
        // 0 and -1 are treated as "no channel" and rejected without querying.
        if ((0 == channelId) || (-1 == channelId)) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(
                TvContractCompat.Channels.CONTENT_URI,
                new String[]{TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID},
                null, null, null);
        while ((null != cursor) && cursor.moveToNext()) {
            // Matches the channel's internal provider ID column as text, so channelId 12 matches
            // only the string "12".
            if (cursor.getString(0).equals("" + channelId)) {
                cursor.close();
                return true;
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return false;
    }

    /**
     * Returns one flag per entry of channelIds telling whether a channel with that numeric
     * internal ID exists, e.g. IDs {5, 9} with channels "5", "7" and "channel_tbc" give {true,
     * false}. Channels not in the list, apart from the tbc channel, are deleted only when
     * removeExtraChannels is true.
     */
    public static boolean[] removeChannelsExcept(Context context, long[] channelIds, boolean removeExtraChannels) {
        if (null == channelIds) {
            return null;
        }
        boolean[] isSpecifiedChannelExisting = new boolean[channelIds.length];
        Cursor channelsCursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI, PreviewChannel.Columns.PROJECTION,
                null, null, null);
        List<Long> channelsShouldBeRemove = new ArrayList<>();
        while ((null != channelsCursor) && channelsCursor.moveToNext()) {
            PreviewChannel ch = PreviewChannel.fromCursor(channelsCursor);
            // Non-numeric internal IDs parse to 0, so they count as specified only if channelIds
            // contains 0.
            long channelId = Utils.parseLongOrZero(ch.c());
            boolean specified = false;
            for (int i = 0; i < channelIds.length; ++i) {
                if (channelIds[i] == channelId) {
                    specified = true;
                    isSpecifiedChannelExisting[i] = true;
                    break;
                }
            }
            if (!specified) {
                String internalId = ch.c();
                if (!internalId.equals(TBC_CHANNEL_INTERNAL_ID)) {
                    channelsShouldBeRemove.add(ch.b());
                }
            }
        }
        // Deletion happens after the cursor is closed so rows are not removed while the cursor is
        // still being read.
        if (null != channelsCursor) {
            channelsCursor.close();
        }
        if (removeExtraChannels && !channelsShouldBeRemove.isEmpty()) {
            for (long channelId : channelsShouldBeRemove) {
                deleteChannel(context, channelId);
            }
        }
        return isSpecifiedChannelExisting;
    }

    public static void removeWatchNextForUri(Context context, Uri uri) {
        if (!isTvSupported(context)) {
            return;
        }
        if (null == uri) {
            return;
        }
        List<WatchNextProgram> programs = getWatchNextPrograms(context, uri.getLastPathSegment());
        deleteWatchNextPrograms(context, programs);
    }

    /**
     * A null list is a no-op; each program is deleted by its own row URI, one delete call per
     * program.
     */
    static void deleteWatchNextPrograms(Context context, List<WatchNextProgram> programs) {
        if (null != programs) {
            for (BasePreviewProgram program : programs) {
                long programId = program.a();
                Uri uri = TvContractCompat.e(programId);
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    /**
     * Returns false only for intents whose data is not a bltv URI; every bltv URI counts as
     * handled, including ones with fewer than two path segments, which are ignored. Lookup
     * failures in the media and collection-item branches throw IllegalArgumentException.
     */
    public static boolean handleDeepLink(Context context, cn.valvonex.player2.BLCollection blCollection, Intent intent, Handler handler) {
        Uri uri = intent.getData();
        BLCollection collection = blCollection;
        if ((null != uri) && "bltv".equals(uri.getScheme())) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() < 2) {
                return true;
            }
            if ("tbc".equals(segments.get(0))) {
                // bltv://valvonex/tbc/{MEDIAID}
                String mediaId = segments.get(1);
                // Entries found via findEntryIndex can themselves point to another bltv URI; in
                // that case the search resumes after the matched index so the same entry is not
                // applied twice.
                int offset = 0;
                while (true) {
                    Pair<JSONObject, Integer> result = Utils.findEntryIndex(context, mediaId, null, offset);
                    if (null == result) {
                        intent.setData(null);
                    } else {
                        Utils.applyIntentFromJson(intent, result.first, true);
                    }
                    if ((null != intent.getData()) && "bltv".equals(intent.getData().getScheme())) {
                        offset = result.second + 1;
                        continue;
                    } else {
                        // Once the intent no longer holds a bltv URI (or data was cleared because
                        // no entry matched), the recursive call returns false and the original tbc
                        // link is still reported as handled.
                        handleDeepLink(context, collection, intent, handler);
                        return true;
                    }
                }
            }

            String deepLink = null;
            long collectionId = -1;
            // Accepts both media/{MEDIAID} and collection/{COLLECTION_ID}/media/{MEDIAID}; only
            // the four-segment form sets collectionId, so -1 means "no collection given".
            if (("media".equals(segments.get(0)))
                    || ((segments.size() == 4)
                    && "media".equals(segments.get(2))
                    && "collection".equals(segments.get(0)))) {
                // bltv://valvonex/media/{MEDIAID}
                int mediaIndex = segments.size() == 4 ? 3 : 1;
                deepLink = segments.get(mediaIndex);
                if (segments.size() == 4) {
                    collectionId = Utils.parseLongOrZero(segments.get(1));
                }
                Pair<JSONObject, Integer> result = null;
                // The entry lookup by deep link runs only without a collection; with a collection,
                // the item is looked up in that collection directly.
                if (-1 == collectionId) {
                    result = Utils.findEntryIndex(context, null, deepLink, 0);
                }
                if (null != result) {
                    if (!Utils.applyIntentFromJson(intent, result.first, true)) {
                        throw new IllegalArgumentException();
                    }
                } else {
                    JSONObject collectionObject;
                    long mediaId = Utils.parseLongOrZero(deepLink);
                    collectionObject = blCollection.findItemInCollections(collectionId, mediaId);
                    if (null == collectionObject) {
                        throw new IllegalArgumentException();
                    }
                    Intent playbackIntent = cn.valvonex.player2.Utils.createPlaybackIntent(intent,
                            collectionObject.optString("title"),
                            collectionObject.optJSONObject("src"),
                            null);
                    if (null == playbackIntent) {
                        throw new IllegalArgumentException();
                    }
                    // Reports the collection name and the item's index to the handler as message
                    // 1; this is skipped for plain media links, where collectionId stays -1.
                    if ((-1 != collectionId) && (null != handler)) {
                        String collectionName = blCollection.getNameById(collectionId);
                        handler.obtainMessage(1,
                                new Pair<>(collectionName, blCollection.getItemIndexByMid(collectionId, mediaId))
                        ).sendToTarget();
                    }
                }
            } else if ((segments.size() == 4)
                    && ("collection".equals(segments.get(0)))
                    && "item".equals(segments.get(2))) {
                // bltv://valvonex/collection/{COLLECTION_ID}/item/{ITEM_ID}
                collectionId = Utils.parseLongOrZero(segments.get(1));
                long itemId = Utils.parseLongOrZero(segments.get(3));
                // Position is a pair whose second value is passed to the handler as the item
                // index; getItemByPosition returning null makes the branch throw.
                Pair<Integer, Integer> collectionPos = blCollection.findPosition(collectionId, itemId);
                JSONObject collectionObject = blCollection.getItemByPosition(collectionPos);
                if (null == collectionObject) {
                    throw new IllegalArgumentException();
                }
                Intent playbackIntent = cn.valvonex.player2.Utils.createPlaybackIntent(intent,
                        collectionObject.optString("title"),
                        collectionObject.optJSONObject("src"),
                        null);
                if (null == playbackIntent) {
                    throw new IllegalArgumentException();
                }
                if ((-1 != collectionId) && (null != handler)) {
                    String collectionName = blCollection.getNameById(collectionId);
                    handler.obtainMessage(1,
                            new Pair<>(collectionName, collectionPos.second)
                    ).sendToTarget();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds a collection channel from the collection's item list, one preview program per item
     * through addPreviewProgram; returns true even when the list is empty or some items are
     * skipped for zero IDs.
     */
    public static boolean refreshCollectionChannel(Context context, cn.valvonex.player2.BLCollection blCollection, long collectionId, Uri channelUri) {
        if (!isTvSupported(context)) {
            return false;
        }
        if (null == channelUri) {
            return false;
        }
        // parseId reads the trailing numeric segment of the channel URI; -1 stops the rebuild.
        long channelId = ContentUris.parseId(channelUri);
        if (-1 == channelId) {
            return false;
        }
        ChannelUtils.deletePreviewProgram(context, channelId);
        JSONArray array = blCollection.getListById(collectionId);
        if ((null != array) && (0 != array.length())) {
            PreviewChannelHelper helper = new PreviewChannelHelper(context);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.optJSONObject(i);
                long itemId = cn.valvonex.player2.BLCollection.getItemId(item);
                long mediaId = cn.valvonex.player2.BLCollection.getMid(item);
                String title = cn.valvonex.player2.BLCollection.getTitle(item);
                addPreviewProgram(context, helper, channelId, title, collectionId, mediaId, itemId);
            }
        }

        return true;

    }

    /**
     * Inserts or updates the Watch Next row for mediaId, or removes it, depending on
     * Utils.shouldReportStall; returns false only when TV support is missing.
     */
    public static boolean updateWatchNext(Context context,
                                          String mediaId, String mediaTitle, long collectionId,
                                          long position, long duration,
                                          int width, int height, boolean audioOnly,
                                          boolean scrubbing) {
        if (!isTvSupported(context)) {
            return false;
        }
        List<WatchNextProgram> programs = getWatchNextPrograms(context, mediaId);
        // Only the first existing row for the media ID is updated; any further duplicates are left
        // as they are.
        boolean isInsert = programs.isEmpty();
        if (!Utils.shouldReportStall(position, duration, scrubbing)) {
            WatchNextProgram.Builder builder = isInsert
                    ? new WatchNextProgram.Builder()
                    : new WatchNextProgram.Builder(programs.get(0));
            // Uses the raw millisecond time here, unlike the hourly value used for preview
            // programs, so each update yields a different poster URI.
            Uri posterUri = ((width > 0) && (height > 0))
                    ? Utils.buildPreviewUriById(mediaId, System.currentTimeMillis())
                    : cn.valvonex.player2.Utils.getDefaultArtworkUri(context);
            // The fallback ratio is 1:1 for audio and 16:9 for video, used only when width or
            // height is not positive; position and duration are cast to int, so values above
            // Integer.MAX_VALUE wrap.
            builder.b0(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                    .y(mediaTitle)
                    .d(null)
                    .p(posterUri)
                    .S(getAspectRatioType(width, height, audioOnly ? TvContractCompat.PreviewPrograms.ASPECT_RATIO_1_1 : TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9))
                    .I(Uri.parse("bltv://valvonex/media/" + mediaId))
                    .L(mediaId)
                    .d0(collectionId)
                    .N((int) position)
                    .F((int) duration);
            WatchNextProgram program = builder.c0();
            PreviewChannelHelper helper = new PreviewChannelHelper(context);
            if (isInsert) {
                helper.publishWatchNextProgram(program);
            } else {
                try {
                    helper.updateWatchNextProgram(program, program.a());
                } catch (Exception ex) {
                    // If the update throws, the existing row is deleted instead, so the next call
                    // sees no rows and inserts a fresh program.
                    Uri uri = TvContractCompat.e(program.a());
                    context.getContentResolver().delete(uri, null, null);
                }
            }
        } else if (!programs.isEmpty()) {
            // Existing rows are removed only when both position and duration are positive;
            // otherwise they stay.
            if ((0 < duration)
                    && (0 < position)) {
                deleteWatchNextPrograms(context, programs);
            }
        }
        return true;
    }

    /**
     * Publishes one preview program per history entry from Utils.buildHistoryList into the given
     * channel; each entry must hold at least five strings, where index 2 is the media ID used in
     * the tbc deep link, index 3 the poster name and index 4 a duration.
     */
    static boolean rebuildChannelPrograms(Context context, long channelId) {
        if (-1 == channelId) {
            return false;
        }
        ChannelUtils.deletePreviewProgram(context, channelId);
        List<List<String>> mediaList = Utils.buildHistoryList(context);
        PreviewChannelHelper helper = new PreviewChannelHelper(context);
        // Iterates from the last entry to the first, so the last history entry is published first.
        for (int i = mediaList.size() - 1; i >= 0; --i) {
            List<String> item = mediaList.get(i);
            String id = item.get(2);
            String vposter = item.get(3);
            long dt = Utils.getImageDimensions(context, vposter);
            int width = (int) (dt >>> 32);
            int height = (int) (dt);
            String duration = item.get(4);
            PreviewProgram.Builder builder = new PreviewProgram.Builder()
                    .d0(channelId)
                    .b0(TvContractCompat.PreviewPrograms.TYPE_MOVIE)
                    .y(item.get(0))
                    .d(item.get(1))
                    .I(Uri.parse("bltv://valvonex/tbc/" + id))
                    .L(id)
                    .p((width > 0) ? Utils.buildPreviewUri(vposter, id) : cn.valvonex.player2.Utils.getDefaultArtworkUri(context))
                    .S(getAspectRatioType(width, height, TvContractCompat.PreviewPrograms.ASPECT_RATIO_1_1))
                    .F(Utils.parseIntOrZero(duration));
            helper.publishPreviewProgram(builder.c0());
        }
        return true;
    }

    /**
     * The count covers every channel with the tbc internal ID, so duplicates also give true.
     */
    public static boolean hasTbcChannel(Context context) {
        if (!isTvSupported(context)) {
            return false;
        }
        return getChannels(context, TBC_CHANNEL_INTERNAL_ID).size() > 0;
    }

    // picks the widest aspect ratio type that is not wider than the image
    static int getAspectRatioType(int width, int height, int defaultRatio) {
        // The returned value is an index into ARS below, in the same order as TvContractCompat's
        // aspect-ratio constants (16:9 = 0, 3:2 = 1, 4:3 = 2, 1:1 = 3, 2:3 = 4).
        if ((width <= 0) || (height <= 0)) {
            return defaultRatio;
        }
        final float ARS[] = {16f/9f, 3f/2f, 4f/3f, 1f, 2f/3f};
        float ar = (float) width / (float) height;
        // 5 is returned for images narrower than 2:3, e.g. 100x200 gives ratio 0.5, no entry
        // matches and the result is 5; 1000x1000 gives 1.0, fails 16:9, 3:2 and 4:3 and returns 3.
        int arType = 5;
        for (int i = 0; i < 5; ++i) {
            if (ar >= ARS[i]) {
                arType = i;
                break;
            }
        }
        return arType;
    }

    public static Uri createChannel(Context context, String name, String internalId, Uri intentUri,
                                    int resId, int browsableResult) {
        if (!isTvSupported(context)) {
            return null;
        }
        return createOrUpdateChannel(context, name, internalId, intentUri, resId, browsableResult, false);
    }

    /**
     * Returns the channel URI after creating or updating, or null when TV work failed, when
     * forceUpdate finds no channel, or whenever forceUpdate is true.
     */
    static Uri createOrUpdateChannel(Context context, String name, String internalId, Uri intentUri, int resId, int browsableResult, boolean forceUpdate) {
        // if forceUpdate is false, create channel if needed, and request to browsable
        // otherwise, update channel and won't request to browsable
        List<PreviewChannel> channels = getChannels(context, internalId);
        if (forceUpdate && ((null == channels) || channels.isEmpty())) {
            return null;
        }
        // modify existing channel
        PreviewChannel originalChannel = ((null == channels) || channels.isEmpty())
                ? null
                : channels.get(0);
        PreviewChannel.Builder channelBuilder = (null == originalChannel)
                ? new PreviewChannel.Builder()
                : new PreviewChannel.Builder(originalChannel);
        // The logo is decoded from resId on every call, even when only updating an existing
        // channel.
        Bitmap badgeImage = BitmapFactory.decodeResource(context.getResources(), resId);
        PreviewChannel channel = channelBuilder.k(internalId)
                .d(name)
                .b(intentUri)
                .setLogo(badgeImage)
                .a();
        // create or update the channel
        long channelId = -1;
        PreviewChannelHelper channelHelper = new PreviewChannelHelper(context);
        try {
            if (null == originalChannel) {
                channelId = channelHelper.h(channel);
            } else {
                channelId = channel.b();
                channelHelper.updatePreviewChannel(channelId, channel);
            }
        } catch (Exception e) {
            // A failed insert or update is only logged; channelId stays -1 on a failed insert and
            // null is returned below.
            e.printStackTrace();
        }
        if ((-1 == channelId) || forceUpdate) {
            return null;
        }
        Uri channelUri = TvContractCompat.b(channelId);
        // Re-reads the channel row after writing so the browsable check sees the provider's
        // current state.
        channels = getChannelsByUri(context, channelUri);
        if ((browsableResult == 0) && !channels.isEmpty() && !channels.get(0).g()) {
            // request browsable status for a channel that is not browsable yet
            TvContractCompat.requestChannelBrowsable(context, channelId);
        } else if (browsableResult != 0) {
            // set the channel as browsable
            TvContractCompat.requestChannelBrowsable(context, channelId);
            // With a non-zero browsableResult the request is also sent as an
            // ACTION_REQUEST_CHANNEL_BROWSABLE intent through Utils.startIntent, using
            // browsableResult as its request value; any failure to start it is ignored.
            try {
                Intent intent = new Intent(TvContractCompat.ACTION_REQUEST_CHANNEL_BROWSABLE);
                intent.putExtra(TvContractCompat.EXTRA_CHANNEL_ID, channelId);
                Utils.startIntent(context, intent, browsableResult);
            } catch (Exception e) {
            }
        }
        return channelUri;
    }

    public static Uri createTbcChannel(Context context, int resId, int browsableResult) {
        if (!isTvSupported(context)) {
            return null;
        }
        // Removes duplicate tbc channels first, keeping one, so createOrUpdateChannel below
        // updates that one instead of adding another.
        getTbcChannel(context, true);
        Uri channelUri = ChannelUtils.createChannel(context,
                context.getString(R.string.P),
                ChannelUtils.TBC_CHANNEL_INTERNAL_ID,
                Uri.parse("bltv://valvonex/tbc"),
                resId,
                browsableResult);
        if (null != channelUri) {
            // Fills the channel from the history list after every create or update.
            rebuildChannelPrograms(context, ContentUris.parseId(channelUri));
        }
        return channelUri;
    }

    static List<PreviewProgram> getProgramsForChannel(Context context, long channelId) {
        List<PreviewProgram> ret = new ArrayList<>();
        // Reads all preview programs visible to this app and keeps those whose k() equals
        // channelId; cost grows with the total number of programs, not just this channel's.
        Cursor cursor = context.getContentResolver().query(TvContractCompat.PreviewPrograms.CONTENT_URI, PreviewProgram.PROJECTION,
                null, null, null);
        while ((null != cursor) && cursor.moveToNext()) {
            PreviewProgram pp = PreviewProgram.fromCursor(cursor);
            if (channelId == pp.k()) {
                ret.add(pp);
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return ret;
    }

    static List<PreviewChannel> getChannelsByUri(Context context, Uri uri) {
        List<PreviewChannel> ret = new ArrayList<>();
        // Returns every channel row at the URI, which for a single-channel URI is at most one
        // entry; a null cursor gives an empty list.
        Cursor cursor = context.getContentResolver().query(uri, PreviewChannel.Columns.PROJECTION,
                null, null, null);
        while ((null != cursor) && cursor.moveToNext()) {
            PreviewChannel ch = PreviewChannel.fromCursor(cursor);
            ret.add(ch);
        }
        if (null != cursor) {
            cursor.close();
        }
        return ret;
    }

    /**
     * A null internalId returns all channels; otherwise only channels whose c() equals it. The
     * list is never null, only possibly empty.
     */
    static List<PreviewChannel> getChannels(Context context, String internalId) {
        List<PreviewChannel> ret = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI, PreviewChannel.Columns.PROJECTION,
                null, null, null);
        while ((null != cursor) && cursor.moveToNext()) {
            PreviewChannel ch = PreviewChannel.fromCursor(cursor);
            if ((null == internalId) || internalId.equals(ch.c())) {
                ret.add(ch);
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return ret;
    }

    /**
     * A null mediaId returns every Watch Next row; otherwise only rows whose g() equals mediaId.
     */
    static List<WatchNextProgram> getWatchNextPrograms(Context context, String mediaId) {
        List<WatchNextProgram> ret = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TvContractCompat.WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION,
                null, null, null);
        while ((null != cursor) && cursor.moveToNext()) {
            WatchNextProgram pp = WatchNextProgram.fromCursor(cursor);
            if ((null == mediaId) || mediaId.equals(pp.g())) {
                ret.add(pp);
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return ret;
    }

    public static void refreshChannelPosters(Context context, long channelId) {
        if (!isTvSupported(context)) {
            return;
        }
        // The channel is looked up by channelId as its internal ID text; its b() value then
        // selects the programs whose posters are refreshed.
        List<PreviewChannel> channels = getChannels(context, "" + channelId);
        if ((null == channels) || channels.isEmpty()) {
            return;
        }
        long tbcChannelId = channels.get(0).b();
        List<PreviewProgram> programs = getProgramsForChannel(context, tbcChannelId);
        PreviewChannelHelper helper = new PreviewChannelHelper(context);
        for (PreviewProgram program : programs) {
            // The poster file name comes from each program's b() value through
            // Utils.getJpgFileName; empty names and unknown image sizes are skipped by
            // refreshProgramPoster.
            String fileName = Utils.getJpgFileName(program.b());
            refreshProgramPoster(context, helper, program, fileName);
        }
    }

    /**
     * Rebuilds only the first tbc channel found and returns false when there is none; it never
     * creates one.
     */
    public static boolean rebuildTbcChannel(Context context) {
        if (!isTvSupported(context)) {
            return false;
        }
        List<PreviewChannel> channels = getChannels(context, TBC_CHANNEL_INTERNAL_ID);
        if (!channels.isEmpty()) {
            rebuildChannelPrograms(context, channels.get(0).b());
            return true;
        }
        return false;
    }

    /**
     * The Long is unboxed when building the URI, so a null channelId throws a
     * NullPointerException.
     */
    static boolean deleteChannel(Context context, Long channelId) {
        Uri channelUri = TvContractCompat.b(channelId);
        return 0 < context.getContentResolver().delete(channelUri, null, null);
    }

    public static void deleteChannelsForCollection(Context context, Long collectionId) {
        if (!isTvSupported(context)) {
            return;
        }
        // Deletes every channel matching the collection ID text, so duplicates are removed too.
        List<PreviewChannel> channels = getChannels(context, "" + collectionId);
        if (null != channels) {
            for (PreviewChannel channel : channels) {
                deleteChannel(context, channel.b());
            }
        }
    }

    /**
     * With removeExtraChannels true, keeps and returns the last matching channel and deletes the
     * rest; with false, deletes all matches and returns null. For three matches, true deletes
     * indices 0 and 1 and returns index 2, false deletes all three.
     */
    static PreviewChannel pruneChannels(Context context, String internalId, boolean removeExtraChannels) {
        List<PreviewChannel> channels = getChannels(context, internalId);
        if (channels.isEmpty()) {
            return null;
        }
        // A single match needs no deletion and is returned directly.
        if (removeExtraChannels && (channels.size() == 1)) {
            return channels.get(0);
        }
        int start = 0;
        int end = channels.size();
        PreviewChannel retChannel = null;
        if (removeExtraChannels) {
            --end;
        }
        if (removeExtraChannels) {
            retChannel = channels.get(channels.size() - 1);
        }
        for (int i = start; i < end; ++i) {
            deleteChannel(context, channels.get(i).b());
        }
        return retChannel;
    }
}
