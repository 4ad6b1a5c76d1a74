/*
 * Keeps a map from playlist item id to DlnaTimeline.ItemData across calls and builds a
 * DlnaTimeline from a DlnaCPController's playlist. buildTimeline first drops entries whose ids no
 * longer appear in the controller's media status, then refreshes the current item and then every
 * playlist item through updateItem. updateItem merges new values over stored ones, keeping the
 * stored duration or default position when given the unset markers. clearPosition resets a stored
 * duration to unset and leaves the other fields as they were. Because the map outlives each call,
 * a duration learned once survives later rebuilds until its id disappears.
 */
package cn.valvonex.dmr.player;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@UnstableApi
final class DlnaTimelineTracker {

    /**
     * Lives across buildTimeline calls; keys are the item ids reported by the controller, and
     * values hold duration, default position and media item.
     */
    private final Map<Object, DlnaTimeline.ItemData> itemDataById =
            new HashMap<>();

    private final String tag = "DlnaTimelineTracker";

    public void onItemsUpdated(List remotePlaylistStates) {
    }


    /**
     * 根据控制器的播放列表构建时间线，列表项的默认起始位置为 0
     */
    public DlnaTimeline buildTimeline(DlnaCPController controller, long cpUpdatePositionMs) {
        String[] playListItemId = controller.getMediaStatus().getItemIds();
        // Pruning is skipped when the status reports no ids, so an empty id list leaves every
        // stored item in place instead of wiping the map.
        if(playListItemId.length > 0) {
            removeStaleItems(playListItemId);
        }

        if (controller.getMediaItemCount() == 0) {
            return DlnaTimeline.EMPTY; // 空时间线
        }

        String currentPlaylistItemId = controller.getCurrentItemId();
        MediaItem currentMediaItem = controller.getCurrentItem();

        if (currentMediaItem != null) {
            // Milliseconds become microseconds, e.g. 5000 ms gives 5000000 us; an unset input
            // stays unset.
            long currentDuration = (cpUpdatePositionMs != C.TIME_UNSET) ? cpUpdatePositionMs * 1000 : C.TIME_UNSET;
            // Zero or negative results also become unset, so updateItem falls back to the duration
            // already stored for this id.
            currentDuration = currentDuration > 0 ? currentDuration: C.TIME_UNSET;
            // A default position of -1 tells updateItem to keep the stored default position for
            // the current item.
            updateItem(currentPlaylistItemId, currentMediaItem,  currentDuration, -1L);
        }

        for (int i = 0; i < controller.getMediaItemCount(); i++) {
            MediaItem inlinedMediaItem = controller.getItemAt(i);
            // Each playlist item keeps its stored duration, because unset is passed, but gets its
            // default position set to 0.
            updateItem(inlinedMediaItem.mediaId, inlinedMediaItem, C.TIME_UNSET, 0L);
        }
        return new DlnaTimeline(playListItemId, itemDataById);
    }

    private void removeStaleItems(Object[] newWindowUids) {
        HashSet<Object> uids = new HashSet<>(newWindowUids.length);
        for (Object uid : newWindowUids) {
            uids.add(uid);
        }
        Iterator<Map.Entry<Object, DlnaTimeline.ItemData>> iterator = itemDataById.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DlnaTimeline.ItemData> entry = iterator.next();
            if (!uids.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    private void updateItem(
            Object uid, MediaItem timelineUpdate, long durationUs, long defaultPositionUs) {
        DlnaTimeline.ItemData currentWindowData =
                itemDataById.containsKey(uid) ? itemDataById.get(uid) : DlnaTimeline.ItemData.EMPTY;
        if (durationUs == C.TIME_UNSET) {
            durationUs = currentWindowData.durationUs;
        }
        // -1 is the keep-existing marker; for an id seen for the first time,
        // DlnaTimeline.ItemData.EMPTY supplies the kept values.
        if (defaultPositionUs == -1) {
            defaultPositionUs = currentWindowData.defaultPositionUs;
        }
        itemDataById.put(uid, currentWindowData.copyWith(durationUs, defaultPositionUs, timelineUpdate));
    }

    /**
     * 修改一个MediaItem的duration为默认值。
     * @param playlistItemId: 播放任务的唯一ID
     */
    public boolean clearPosition(String playlistItemId) {
        if (itemDataById.containsKey(playlistItemId)) {
            DlnaTimeline.ItemData currentItemData =
                    itemDataById.get(playlistItemId);
            itemDataById.put(
                    playlistItemId,
                    currentItemData.copyWith(C.TIME_UNSET,
                            currentItemData.defaultPositionUs,
                            currentItemData.mediaItem));
            return true;
        }
        return false;
    }
}
