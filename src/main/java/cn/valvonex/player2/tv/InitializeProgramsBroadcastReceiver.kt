/*
 * Reacts to a received broadcast by calling createTbcChannel from ChannelUtils.
 */
package cn.valvonex.player2.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.valvonex.player2.R
import cn.valvonex.player2.tv.ChannelUtils.createTbcChannel

class InitializeProgramsBroadcastReceiver  : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent?) {
        // The intent is ignored, so every delivery repeats this same call.
        createTbcChannel(context, R.drawable.f, 0)
    }
}
