// Stand-in for androidx.media3 (exoplayer EventLogger): logs the player's state changes.
package androidx.media3.exoplayer.util;

import android.util.Log;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

public class EventLogger implements AnalyticsListener {
    @Override
    public void onPlaybackStateChanged(int state) {
        Log.d("EventLogger", "state [" + state + "]");
    }
}
