/*
 * Keeps a local play queue that mirrors what a DLNA renderer is playing, and forwards transport
 * commands to the DmrProxy of the UPnP service. MediaStatus holds the queue together with an id
 * list and an id-to-index map, which rebuildIndex regenerates after each edit; insertItems,
 * removeItems, moveItems and setItemAt change the queue, and the first three then call
 * Callback.onUpdate. Renderer events reach MediaStatus as a DmrEventListener, which matches the
 * remote URI metadata against queue ids and posts state or media changes to the main handler,
 * where they fan out to Callbacks. Position and StopService messages arrive through the
 * OnGoingPlayManager observer, which is passed to RendererState.messenger.i at construction and to
 * messenger.m in release2. A remote item id that is not in the queue is parked in currentItemId
 * until insertItems adds a matching item.
 */
package cn.valvonex.dmr.player;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.Observer;
import androidx.media3.common.MediaItem;

import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.URIMetadata;
import cn.valvonex.dmr.service.BLAndroidUpnpService;
import cn.valvonex.dmr.service.DmrProxy;
import cn.valvonex.player2.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.TransportState;

public class DlnaCPController {

    /**
     * Filled from DlnaUtils.getHostWithPort and passed to convertItems, so every inserted item is
     * rewritten through DlnaUtils.rewriteForProxy.
     */
    private final String deviceUdn;
    private final MediaStatus mediaStatus;
    private final BLAndroidUpnpService upnpService;
    /**
     * A HashSet, so adding the same callback twice has no effect and the order of notification is
     * not defined.
     */
    private final Set<Callback> callbacks = new HashSet<>();
    private final Set<ProgressListener> progressListeners = new HashSet<>();
    /**
     * Id reported by the renderer that could not be found in the queue; it is null once matched.
     * Set by trySetCurrentItemIdFromRemote2 and removeItemsById, and cleared by
     * updateCurrentItemAfterInsert.
     */
    public String currentItemId;
    /**
     * Becomes true when a remote id matches the queue while an earlier unmatched id was still
     * pending.
     */
    public boolean currentItemReplaced;
    /**
     * Last metadata parsed from the renderer, stored whether or not its item id matched the queue.
     */
    public URIMetadata uriMetadata;
    private final RendererState rendererState;

    private OnGoingPlayManager onGoingPlayManager;
    /**
     * Uses the elapsedRealtime clock; StopService messages stamped earlier than this are ignored
     * by the observer.
     */
    private final long createdAt;

    public DlnaCPController(Context context, BLAndroidUpnpService upnpService) {
        Log.i("DlnaCPController", "-----DlnaCPController created" + this);
        this.deviceUdn = DlnaUtils.getHostWithPort(context);
        this.mediaStatus = new MediaStatus();
        this.upnpService = upnpService;
        this.rendererState = new RendererState();
        this.createdAt = SystemClock.elapsedRealtime();
        RendererState.messenger.i(getOrCreatePlayManager());
    }

    /**
     * Reads elapsed time and duration once, so every listener gets the same pair of values.
     */
    private void notifyProgressListeners() {
        long trackElapsed = rendererState.getTrackElapsed();
        long trackDuration = rendererState.getTrackDuration();
        progressListeners.forEach(progressListener -> progressListener.onProgress(trackElapsed, trackDuration));
    }

    private void handleMediaChange() {
        notifyCurrentItemChanged();
    }

    private void handleStateChange() {
        notifyStateChanged();
    }

    private void notifyCallbacksUpdated() {
        callbacks.forEach(Callback::onUpdate);
    }

    /**
     * The post methods defer work to the main looper, so callbacks run on the main thread
     * whichever thread the renderer event arrived on.
     */
    private void postProgressUpdate() {
        Utils.mainHandler.post(this::notifyProgressListeners);
    }

    private void postMediaChange() {
        Utils.mainHandler.post(this::handleMediaChange);
    }

    /**
     * A change of current item is reported to callbacks through onPause.
     */
    private void notifyCurrentItemChanged() {
        callbacks.forEach(Callback::onPause);
    }

    private void postStateChange() {
        Utils.mainHandler.post(this::handleStateChange);
    }

    /**
     * A successful match of the remote item is reported to callbacks through onComplete.
     */
    private void notifyStateChanged() {
        callbacks.forEach(Callback::onComplete);
    }

    /**
     * Scans the raw inserted list for the pending remote id. An exact match wins; otherwise the
     * first id accepted by matchesItemId becomes the fallback candidate.
     */
    private void updateCurrentItemAfterInsert(List list) {
        String candidateId = null;
        if (currentItemId == null) {
            return;
        }

        for (MediaItem item : (List<MediaItem>) list) {
            if (currentItemId.equals(item.mediaId)) {
                // The pending id is dropped before the lookup, so it is gone even if
                // trySetCurrentItemIdToResume then fails.
                currentItemId = null;
                if (mediaStatus.trySetCurrentItemIdToResume(item.mediaId)) {
                    Log.i("DlnaCPController", "insertItems() setCurrentItemIdToMatched " + item.mediaId);
                    notifyCurrentItemChanged();
                }
                break;
            } else if (candidateId == null && matchesItemId(currentItemId, item.mediaId)) {
                candidateId = item.mediaId;
            }
        }

        // The fallback is used only when no exact match cleared the pending id, and the id is
        // cleared only if the candidate is found in the queue.
        if (currentItemId != null && candidateId != null &&
                mediaStatus.trySetCurrentItemIdToResume(candidateId)) {
            currentItemId = null;
            Log.i("DlnaCPController", "insertItems() setCurrentItemIdToMatched2 " + candidateId);
            notifyCurrentItemChanged();
        }
    }

    private boolean matchesItemId(String currentId, String candidateId) {
        // Delegates to matchesUpToSeparator with ':' as the separator.
        return cn.valvonex.common.Utils.matchesUpToSeparator(currentId, candidateId, ':');
    }

    public static void dispatchProgress(long trackElapsed, long trackDuration, ProgressListener listener) {
        listener.onProgress(trackElapsed, trackDuration);
    }

    /**
     * These static accessors give the nested and anonymous classes a way to reach private state
     * and to post work.
     */
    static Set<Callback> getCallbacks(DlnaCPController dlnaCPController) {
        return dlnaCPController.callbacks;
    }

    static long getCreatedAt(DlnaCPController dlnaCPController) {
        return dlnaCPController.createdAt;
    }

    static BLAndroidUpnpService getUpnpService(DlnaCPController dlnaCPController) {
        return dlnaCPController.upnpService;
    }

    static void triggerProgressUpdate(DlnaCPController dlnaCPController) {
        dlnaCPController.postProgressUpdate();
    }

    static void triggerMediaChange(DlnaCPController dlnaCPController) {
        dlnaCPController.postMediaChange();
    }

    static void triggerStateChange(DlnaCPController dlnaCPController) {
        dlnaCPController.postStateChange();
    }

    /**
     * Returns null for a null list; otherwise it returns a new list in the same order, with each
     * item rewritten for the proxy host.
     */
    public static List convertItems(List list, String deviceUdn, String host) {
        if (list != null) {
            ArrayList arrayList = new ArrayList();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                MediaItem mediaItem = (MediaItem) it.next();
                arrayList.add(DlnaUtils.rewriteForProxy(mediaItem, deviceUdn, host));
            }
            return arrayList;
        }
        return null;
    }

    /**
     * Created lazily and only once, until release2 clears the field; a later call then builds a
     * fresh observer.
     */
    private OnGoingPlayManager getOrCreatePlayManager() {
        if (this.onGoingPlayManager == null) {
            this.onGoingPlayManager = new OnGoingPlayManager() {

                // Releases first, so the observer is detached before any callback learns of the
                // stop.
                private void onStopService() {
                    release2();
                    getCallbacks(DlnaCPController.this).forEach(Callback::onStop);
                }

                @Override
                public void onChanged(Object obj) {
                    if (obj instanceof Pair) {
                        Pair pair = (Pair) obj;
                        String str = (String) pair.first;
                        if ("Position".equals(str)) {
                            triggerProgressUpdate(DlnaCPController.this);
                        } else if ("StopService".equals(str) && ((Long) pair.second).longValue() >= getCreatedAt(DlnaCPController.this)) {
                            // Only stop requests issued after this controller was created apply to it
                            Utils.mainHandler.post(this::onStopService);
                        }
                    }
                }
            };
        }
        return this.onGoingPlayManager;
    }

    // 移动歌曲
    public void moveItems(Object[] ids, Object beforeId) {
        // Ids missing from the queue are skipped; see moveItemsBefore for where the moved items
        // land.
        this.mediaStatus.moveItemsBefore(ids, beforeId);
        notifyCallbacksUpdated();
    }

    public void playRenderer() {
        // Sends unmute to the proxy.
        upnpService.getDmrProxy().unmute();
    }

    public void registerHandler(Handler handler) {
        upnpService.getDmrProxy().requestTransportInfo(handler);
    }

    public void setChannel(int i, Handler handler) {
    }

    public void setTransportState(TransportState transportState) {
        upnpService.getDmrProxy().setTransportState(transportState);
    }

    public void setVolume(double d, Handler handler) {
    }

    public void stopRenderer() {
        // Sends mute to the proxy.
        upnpService.getDmrProxy().mute();
    }

    // 注册回调
    public void addCallback(Callback callback) {
        // A null callback is ignored.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void registerUpdateHandler(Handler handler) {
        // Sends stopRemote to the proxy, passing the handler through.
        upnpService.getDmrProxy().stopRemote(handler);
    }

    public void registerItemHandler(MediaItem item, Handler handler) {
        upnpService.getDmrProxy().setMedia(item, handler);
    }

    public void registerPositionHandler(long positionMs, Handler handler) {
        upnpService.getDmrProxy().seek(positionMs, handler);
    }

    public void registerTimedHandler(long time, Handler handler) {
        upnpService.getDmrProxy().advanceToNext(time, handler);
    }

    /**
     * Resets renderer info and detaches the observer, nulling the field so that a repeated call
     * only resets the info again.
     */
    public void release2() {
        Log.i("DlnaCPController", "-----DlnaCPController release() " + this);
        this.rendererState.resetInfo();
        if (onGoingPlayManager != null) {
            RendererState.messenger.m(onGoingPlayManager);
            onGoingPlayManager = null;
        }
    }

    // 删除歌曲
    public void removeItems(Object[] objArr) {
        // Onupdate fires after the removal, even when no id matched.
        this.mediaStatus.removeItemsById(objArr);
        notifyCallbacksUpdated();
    }

    // 反注册回调
    public void removeCallback(Callback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    // 取消注册进度监听
    public void removeProgressListener(ProgressListener progressListener) {
        progressListeners.remove(progressListener);
    }

    public void setItemAt(MediaItem mediaItem, int i) {
        // Only indexes below the queue size are replaced. rebuildIndex is needed because the new
        // item may carry a different id.
        if (i < MediaStatus.getItems(mediaStatus).size()) {
            MediaStatus.getItems(mediaStatus).set(i, mediaItem);
            mediaStatus.rebuildIndex();
        }
    }

    public void registerHandler2(Handler handler) {
        upnpService.getDmrProxy().requestPositionInfo(handler);
    }

    // 注册进度监听
    public boolean addProgressListener(ProgressListener progressListener, long j) {
        // Returns true only when the listener was newly added; null and duplicates give false.
        if (progressListener == null || progressListeners.contains(progressListener)) {
            return false;
        }
        progressListeners.add(progressListener);
        return true;
    }

    public MediaItem getCurrentItem() {
        // The lookup may itself change the current id; see resolveCurrentItem.
        return MediaStatus.getCurrentItemOf(mediaStatus);
    }

    // 获取当前播放条目ID
    public String getCurrentItemId() {
        return MediaStatus.getCurrentItemIdOf(mediaStatus);
    }

    // 获取播放队列大小
    public int getMediaItemCount() {
        return MediaStatus.getSizeOf(mediaStatus);
    }

    // 获取指定位置条目
    public MediaItem getItemAt(int i) {
        return MediaStatus.getItemAtOf(mediaStatus, i);
    }

    // 获取媒体状态
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    // 获取TransportState
    public TransportState getTransportState() {
        // When the proxy has no state yet, CUSTOM is returned instead of null.
        if (upnpService.getDmrProxy().transportState != null) {
            return upnpService.getDmrProxy().transportState;
        } else {
            return TransportState.CUSTOM;
        }
    }

    public String getDeviceName() {
        BLAndroidUpnpService upnpService = this.upnpService;
        // Returns null when there is no service or no active device.
        if (upnpService == null || upnpService.getActiveDevice() == null) {
            return null;
        }
        return this.upnpService.getActiveDevice().getDetails().getFriendlyName();
    }

    public RendererState getRendererState() {
        return rendererState;
    }

    public RendererState getRendererStateSnapshot() {
        // Returns the same live instance as getRendererState, not a copy.
        return rendererState;
    }

    public void insertItems(List list, Object obj) {
        String host = DlnaUtils.getDeviceHost(upnpService);
        // Items go in at the index of obj, which puts them ahead of that item; an unknown or null
        // obj appends them.
        mediaStatus.insertItemsAfter(obj, convertItems(list, this.deviceUdn, host));
        if (currentItemId != null) {
            // The original list is passed, not the converted one, so matching uses the ids of the
            // items as given.
            updateCurrentItemAfterInsert(list);
        }
        notifyCallbacksUpdated();
    }

    public boolean isPaused() {
        return getTransportState() == TransportState.PAUSED_PLAYBACK;
    }

    public void playItemOrFail(MediaItem mediaItem, long startPosition, Handler handler) {
        // A null item sends a message with what -1 to the handler, if one was given, in place of
        // playback.
        if (mediaItem != null) {
            seekToItem(mediaItem, startPosition, handler);
        } else if (handler != null) {
            handler.obtainMessage(-1).sendToTarget();
        }
    }

    // 播放指定位置条目
    public void seekToItem(MediaItem mediaItem, long startPosition, Handler handler) {
        upnpService.getDmrProxy().loadMedia(mediaItem, startPosition, handler);
    }

    public interface ProgressListener {
        void onProgress(long trackElapsed, long trackDuration);
    }

    /**
     * onUpdate follows queue edits, onPause a current-item or transport change, onComplete a
     * successful remote match, onPlay an advance, and onStop a StopService message. Every method
     * except onUpdate has an empty default.
     */
    public abstract static class Callback {
        public void onComplete() {}

        public abstract void onUpdate();

        public void onPlay() {}

        public void onPause() {}

        public void onStop() {}
    }

    // 媒体状态内部类
    public class MediaStatus implements DmrProxy.DmrEventListener {
        /**
         * Kept in step with items by rebuildIndex; it and indexMap go stale after any direct edit
         * of items until the next rebuild.
         */
        final List itemIds = new ArrayList();
        private final List items = new ArrayList();
        /**
         * Maps mediaId to position. If ids repeat, the later position overwrites the earlier one.
         */
        private final Map indexMap = new HashMap();
        /**
         * May name an id that is not in the queue; resolveCurrentItem then falls back to the first
         * item.
         */
        private String currentItemIdValue;
        private int currentIndex;

        private void notifyPlaylistChanged() {
            getCallbacks(DlnaCPController.this).forEach(Callback::onPlay);
        }

        static List getItems(MediaStatus mediaStatus) {
            return mediaStatus.items;
        }

        static MediaItem getCurrentItemOf(MediaStatus mediaStatus) {
            return mediaStatus.resolveCurrentItem();
        }

        static String getCurrentItemIdOf(MediaStatus mediaStatus) {
            return mediaStatus.resolveCurrentItemId();
        }

        static int getSizeOf(MediaStatus mediaStatus) {
            return mediaStatus.size2();
        }

        static MediaItem getItemAtOf(MediaStatus mediaStatus, int index) {
            return mediaStatus.itemAt(index);
        }

        private MediaItem resolveCurrentItem() {
            // When the current id is unknown and the queue is not empty, the first item is chosen
            // and stored as current. An empty queue gives null.
            MediaItem item = getItemById(currentItemIdValue);
            if (item == null && !items.isEmpty()) {
                item = (MediaItem) items.get(0);
                setCurrentItemId(item.mediaId);
            }
            return item;
        }

        private String resolveCurrentItemId() {
            MediaItem mediaItem = resolveCurrentItem();
            return mediaItem != null ? mediaItem.mediaId : null;
        }

        private int size2() {
            return items.size();
        }

        private MediaItem itemAt(int i) {
            if (i < 0 || i >= items.size()) return null;
            return (MediaItem) items.get(i);
        }

        private void onStatusChanged() {
            notifyPlaylistChanged();
        }

        /**
         * A removed id that is the current one is copied into the outer pending currentItemId, so
         * a later insert of that id can become current again.
         */
        public void removeItemsById(Object[] ids) {
            int index;
            ArrayList indices = new ArrayList(ids.length);
            for (Object id : ids) {
                if ((index = indexOf(id)) >= 0) {
                    indices.add(index);
                    if (id.equals(currentItemIdValue)) {
                        currentItemId = currentItemIdValue;
                    }
                }
            }
            // Indexes are sorted and removed from highest to lowest so that each removal does not
            // shift the ones still to go; for example, [3, 1] is sorted to [1, 3] and removes 3
            // first, then 1.
            Collections.sort(indices);
            for (int i = indices.size() - 1; i >= 0; i--) {
                // The cast to int selects List.remove(int), removing by position rather than by
                // object.
                items.remove((int) (Integer) indices.get(i));
            }
            rebuildIndex();
        }

        public void setCurrentItemId(String str) {
            currentItemIdValue = str;
        }

        public boolean trySetCurrentItemId(String itemId) {
            if (indexOf(itemId) == -1) {
                return false;
            }
            setCurrentItemId(itemId);
            return true;
        }

        public boolean trySetCurrentItemIdFromRemote2(String metaData) {
            // Metadata without an item id changes nothing and returns false. Otherwise a match
            // clears the pending id, while a miss stores the remote id as pending.
            URIMetadata metaInfo = URIMetadata.parse(metaData);
            if (metaInfo != null && !TextUtils.isEmpty(metaInfo.itemId)) {
                boolean replaced = false;
                if (currentItemId != null)
                    replaced = true;
                boolean trySetCurrentItemId = trySetCurrentItemId(metaInfo.itemId);
                uriMetadata = metaInfo;
                currentItemId = trySetCurrentItemId ? null : metaInfo.itemId;
                if (!trySetCurrentItemId) {
                    Log.d("DlnaCPController", "trySetCurrentItemIdFromRemote() beyondItem=" + currentItemId);
                } else if (replaced) {
                    currentItemReplaced = true;
                }
                return trySetCurrentItemId;
            }
            return false;
        }

        /**
         * Same check as trySetCurrentItemId, with a log line when the id is missing.
         */
        public boolean trySetCurrentItemIdToResume(String str) {
            if (indexOf(str) == -1) {
                Log.i("DlnaCPController", "------trySetCurrentItemIdToResume: itemId lookup failed " + str);
                return false;
            }
            setCurrentItemId(str);
            return true;
        }

        public void handleRemoteList(List list) {
            // State lists that carry no track URI are ignored.
            if (DlnaUtils.getTrackUri(list) == null) {
                return;
            }
            String metaDataFromState = DlnaUtils.getMetaDataFromState(list);
            // A matched id leads to onComplete; an unmatched one leads to onPause through the
            // media-change path.
            if (trySetCurrentItemIdFromRemote2(metaDataFromState)) {
                triggerStateChange(DlnaCPController.this);
            } else {
                triggerMediaChange(DlnaCPController.this);
            }
        }

        @Override
        public boolean filterMediaInfo(MediaInfo mediaInfo) {
            if (DlnaUtils.getNonEmptyUri(mediaInfo) == null) {
                return false;
            }
            // Returns whether the remote id matched the queue; an unmatched or empty-URI update
            // triggers no callback here.
            boolean removed = trySetCurrentItemIdFromRemote2(DlnaUtils.getNonEmptyMetaData(mediaInfo));

            if (removed) {
                // When the proxy still has media pending, a match is reported as a media change
                // rather than a state change.
                if (getUpnpService(DlnaCPController.this).getDmrProxy().pendingMedia != null) {
                    triggerMediaChange(DlnaCPController.this);
                } else {
                    triggerStateChange(DlnaCPController.this);
                }
            }
            return removed;
        }

        @Override
        public void onAdvance() {
            // An advance on the renderer is reported to callbacks through onPlay.
            Utils.mainHandler.post(this::onStatusChanged);
        }

        private void notifyTransportUpdated() {
            getCallbacks(DlnaCPController.this).forEach(Callback::onPause);
        }

        @Override
        public void onTransportStateChanged(TransportState transportState) {
            // Reported through onPause; the new state is read later with getTransportState.
            Utils.mainHandler.post(this::notifyTransportUpdated);
        }

        @Override
        public void onStateChanged(List values) {
            handleRemoteList(values);
        }

        @Override
        public void onUriChanged(String s) {
            // Same outcome as handleRemoteList, but without the check for a track URI.
            if (trySetCurrentItemIdFromRemote2(s)) {
                triggerStateChange(DlnaCPController.this);
            } else {
                triggerMediaChange(DlnaCPController.this);
            }
        }

        /**
         * Rebuilds both lookups from scratch in O(n). Each mutation of items must end with this,
         * since indexOf and getItemById read only the map.
         */
        public void rebuildIndex() {
            if (items == null) return;
            itemIds.clear();
            indexMap.clear();
            int count = items.size();
            for (int i = 0; i < count; i++) {
                MediaItem item = (MediaItem) items.get(i);
                itemIds.add(item.mediaId);
                indexMap.put(item.mediaId, i);
            }
        }

        // 获取当前播放索引
        public int getCurrentIndex() {
            return currentIndex;
        }

        // 获取条目在队列中的索引
        public int indexOf(Object itemId) {
            // Returns -1 for a null id, an empty queue or an id that is not mapped.
            if (itemId == null || items == null || items.isEmpty()) return -1;
            Integer index = (Integer) indexMap.get(itemId);
            return index != null ? index : -1;
        }

        // 根据ID获取条目
        public MediaItem getItemById(Object itemId) {
            Integer idx = (Integer) indexMap.get(itemId);
            // Returns null for ids that are not mapped.
            return idx != null ? (MediaItem) items.get(idx) : null;
        }

        public String[] getItemIds() {
            // Returns a new array, so the caller cannot change itemIds through it.
            return (String[]) itemIds.toArray(new String[0]);
        }

        // 播放速度，固定返回 1.0
        public double getSpeed() {
            return 1.0;
        }

        public void insertItemsAfter(Object itemId, List itemsToInsert) {
            int index = indexOf(itemId);
            // The index lies inside the list whenever it is found, so items go in at the target's
            // own position, ahead of it: [A,B,C] with target B and new X gives [A,X,B,C]. An
            // unknown target appends.
            int dest = (index >= 0 && index <= items.size()) ? index : items.size();
            items.addAll(dest, itemsToInsert);
            rebuildIndex();
        }

        public void moveItemsBefore(Object[] itemIds, Object destIdOrPos) {
            // The moved items keep the order of the ids array, and ids not in the queue are
            // skipped.
            List toMove = new ArrayList(itemIds.length);
            int index;
            for (Object id : itemIds) {
                index = indexOf(id);
                if (index != -1) {
                    toMove.add((MediaItem) items.get(index));
                    items.remove(index);
                    rebuildIndex();   // 每次移除后重建索引，保证后续索引有效
                }
            }
            rebuildIndex();   // 移除后重建索引
            // The destination is looked up after the removals, so a destination that was itself
            // moved is no longer mapped and the items are appended. Example: [A,B,C,D], moving [D]
            // before B, removes D to give [A,B,C], then inserts at index 1 to give [A,D,B,C].
            int destPos = indexOf(destIdOrPos);
            int dest = (destPos >= 0 && destPos <= items.size()) ? destPos : items.size();
            items.addAll(dest, toMove);
            rebuildIndex();   // 插入后重建索引
        }
    }

    /**
     * An androidx lifecycle Observer; the anonymous subclass in getOrCreatePlayManager supplies
     * onChanged.
     */
    public abstract static class OnGoingPlayManager implements Observer {
    }
}
