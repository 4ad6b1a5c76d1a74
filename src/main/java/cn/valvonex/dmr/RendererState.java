/*
 * Keeps the last known renderer state (media info, position, volume and mute) and relays changes
 * through one static LiveDataMessenger shared by every instance. Incoming updates reach onChanged
 * as Pair messages named Subscription, and their payload, single or a list, is routed by type to
 * the mute, volume and media-info handling. Outgoing changes go out on the same messenger:
 * position as Position pairs, and mute changes and volume log text as bare values. Whatever
 * sendMessage is given reaches dispatchMessage on the main thread.
 */
package cn.valvonex.dmr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Objects;

import java.util.List;

import org.jupnp.support.model.Channel;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;

/**
 * 接收当前服务状态,供观察者观察新值.
 */
public class RendererState implements Observer {
    /**
     * Static, so all instances publish through this one messenger.
     */
    public static LiveDataMessenger messenger = new LiveDataMessenger();
    private MediaInfo mediaInfo;
    private PositionInfo positionInfo;
    private boolean muted;
    private int volume = -1; // 未知值

    public RendererState() {
        // Starts from empty MediaInfo and PositionInfo objects, so the comparisons below have a
        // stored value to compare against.
        resetInfo();
        messenger.i(this); // this.onChanged()是messenger用于分发消息的消费者, this变为observer.
    }

    public void resetInfo() {
        positionInfo = new PositionInfo();
        mediaInfo = new MediaInfo();
    }

    /**
     * Compares six fields with Objects.equals, which treats two nulls as equal; if all match, the
     * old object is kept and false is returned, otherwise the new reference is stored and true is
     * returned.
     */
    public boolean updateMediaInfo(MediaInfo mediainfo) {
        if (mediainfo == null || mediaInfo == null) {
            return true;
        }

        if (Objects.equals(mediaInfo.getCurrentURIMetaData(), mediainfo.getCurrentURIMetaData())
            && Objects.equals(mediaInfo.getCurrentURI(), mediainfo.getCurrentURI())
            && Objects.equals(mediaInfo.getNextURI(), mediainfo.getNextURI())
            && Objects.equals(mediaInfo.getNextURIMetaData(), mediainfo.getNextURIMetaData())
            && Objects.equals(mediaInfo.getNumberOfTracks(), mediainfo.getNumberOfTracks())
            && Objects.equals(mediaInfo.getMediaDuration(), mediainfo.getMediaDuration())) {
            return false;
        }

        mediaInfo = mediainfo;
        return true;
    }

    public void setPositionInfo(PositionInfo positioninfo) {
        try {
            if (positioninfo == null) {
                return;
            }

            // A change in either the relative or the absolute time replaces the stored info and
            // publishes it, while identical times publish nothing. Any exception, such as
            // compareTo on a null time string, is logged frame by frame and swallowed.
            if (positionInfo.getRelTime().compareTo(positioninfo.getRelTime()) != 0
                || positionInfo.getAbsTime().compareTo(positioninfo.getAbsTime()) != 0) {
                positionInfo = positioninfo;
                messenger.sendMessage("Position", positioninfo);
            }
        } catch (Exception e) {
            Log.e("RendererState", (e.getMessage() == null ? "setPositionInfo: " : e.getMessage()));
            StackTraceElement[] elems = e.getStackTrace();
            for (StackTraceElement element: elems) {
                Log.e("RendererState", element.toString());
            }
        }
    }

    public void setRelPosition(String relPosition) {
        try {
            if (positionInfo == null || TextUtils.isEmpty(relPosition)) {
                return;
            }

            // Changes the stored object in place, so the PositionInfo instance published earlier
            // now holds the new time as well.
            if (positionInfo.getRelTime().compareTo(relPosition) != 0) {
                positionInfo.setRelTime(relPosition);
                messenger.sendMessage("Position", positionInfo);
            }
        } catch (Exception e) {
            Log.e("RendererState", (e.getMessage() == null ? "setPosition: " : e.getMessage()));
            StackTraceElement[] elems = e.getStackTrace();
            for (StackTraceElement element: elems) {
                Log.e("RendererState", element.toString());
            }
        }
    }

    public long getTrackDuration() {
        // Converts seconds to milliseconds: 215 s gives 215000.
        return positionInfo.getTrackDurationSeconds() * 1000;
    }

    public long getTrackElapsed() {
        return positionInfo.getTrackElapsedSeconds() * 1000;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        // Stores the value without checking for a change and publishes the volume text through
        // postLog from the main thread on every call.
        this.volume = volume;
        messenger.mainHandler.post(() -> this.postLog("setVolume()", "\uD83D\uDD08 " + volume)); // \uD83D\uDD08" 大音量;  "\uD83D\uDD07" 静音
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        // Setting the current value again publishes nothing.
        if (this.muted == muted) {
            return;
        }

        this.muted = muted;
        // With a null name the ChannelMute goes out as a bare value, not wrapped in a Pair.
        messenger.sendMessage(null, new ChannelMute(Channel.Master, muted));
    }

    @Override
    public void onChanged(Object o) { // 更改属性时通知.
        /**
         * 消息由 LiveDataMessenger.dispatchMessage() 发送而来
         */
        if (o instanceof android.util.Pair) {
            Pair pair = (Pair) o;
            // Values that are not Pairs, and Pairs with any other name such as Position, are
            // ignored.
            if (!((String) pair.first).equals("Subscription")) {
                return;
            }

            Object payload = pair.second;
            // A list payload is unpacked, and each element is routed as if it had been sent alone.
            if (payload instanceof List<?>) {
                for (Object object : (List) payload) {
                    dispatch(object);
                }
                return;
            }

            dispatch(payload);
        }
    }

    private void dispatch(Object payload) {
        // Payload types not checked below fall through and are ignored.
        if (payload instanceof ChannelMute) {
            ChannelMute cm = (ChannelMute) payload;
            updateMute(cm);
            return;
        }

        if (payload instanceof ChannelVolume) {
            ChannelVolume cv = (ChannelVolume) payload;
            setVolume(cv.getVolume());
            return;
        }

        if (payload instanceof MediaInfo) {
            MediaInfo mediaInfo = (MediaInfo) payload;
            // 当前地址非空, 或下一曲地址为空时才更新
            if (!TextUtils.isEmpty(mediaInfo.getCurrentURI()) || TextUtils.isEmpty(mediaInfo.getNextURI())) {
                updateMediaInfo(mediaInfo);
            }
        }
    }

    private void updateMute(ChannelMute cm) { // mute
        // Unlike setMuted, a subscription update stores the flag without publishing it.
        muted = cm.getMute();
    }

    public void unsubscribe() {
        messenger.m(this);
    }

    public void postLog(String method, String text) {
        messenger.sendMessage(null, text); // 只发送文本, 方法名未使用
    }

    public static class LiveDataMessenger extends LiveData {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void sendMessage(String msg, Object value) {
            // On the main thread the message goes out at once; from any other thread it is posted
            // to the main Handler instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dispatchMessage(msg, value);
                return;
            }
            mainHandler.post(() -> deliverMessage(msg, value));
        }

        private void deliverMessage(String msg, Object value) {
            dispatchMessage(msg, value);
        }

        public void dispatchMessage(String msg, Object value) {
            if (msg == null) { /* 不带消息名时直接发送值 */
                super.n(value);
                return;
            }
            // Named messages are wrapped as Pair(name, value), the form that onChanged checks for.
            Pair pair = new Pair(msg, value);
            super.n(pair);
        }
    }
}
