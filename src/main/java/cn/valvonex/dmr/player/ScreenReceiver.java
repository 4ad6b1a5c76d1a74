package cn.valvonex.dmr.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Records whether the screen is off and since when, so play/pause requests that arrive with the
 * screen going off can be told apart from the user's.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public static boolean screenOff;
    public static long screenOffTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOff = true;
            screenOffTime = SystemClock.elapsedRealtime();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOff = false;
        }
    }
}
