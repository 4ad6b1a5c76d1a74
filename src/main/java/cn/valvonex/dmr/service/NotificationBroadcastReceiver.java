/*
 * Handles two notification button actions, checked independently: one stops the DMR service
 * through the application instance, and the other stops the HTTP messaging service.
 */
package cn.valvonex.dmr.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.valvonex.mplayer.DmrApplication;
import cn.valvonex.mplayer.HttpMessageService;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_stop_dmr_service".equals(intent.getAction())) {
            DmrApplication.getInstance().stopDmrService(false, true);
        }
        if ("notification_stop_messaging_service".equals(intent.getAction())) {
            HttpMessageService.stopMessagingService(context);
        }
    }

}
