/*
 * Runs two HTTP servers, an HttpMediaProxyServer and an HttpMessageServer, inside a started
 * service that shows a foreground notification on API 26 and later. Static helpers send start or
 * stop intents. onStartCommand forwards each intent's extras to a ServiceHandler on a background
 * HandlerThread, which starts or stops the servers in arrival order. The static serviceStopped
 * flag and server references are shared with callers such as getMessagingState. Each state change
 * is broadcast as a "messaging-message" intent with state 0 (stopped), 1 (running with Wi-Fi push)
 * or 2 (running without it), and nonzero states refresh the notification.
 */
package cn.valvonex.mplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.valvonex.common.Utils;
import cn.valvonex.dmr.service.HttpMediaProxyServer;
import cn.valvonex.dmr.service.NotificationBroadcastReceiver;
import cn.valvonex.httpserver.HttpMessageServer;
import cn.valvonex.httpserver.HttpServer;

import java.io.IOException;

public class HttpMessageService extends Service {
    private static final String logTag = HttpMessageService.class.getSimpleName();
    /**
     * Starts as true and is cleared only when the handler starts the servers; it is set again on
     * stop, on a failed start and in onDestroy.
     */
    public static boolean serviceStopped = true;
    /**
     * Static so that the static state queries can read them; each onCreate replaces both with new
     * instances.
     */
    private static HttpServer mediaProxyServer;
    private static HttpServer messageServer;
    private ServiceHandler serviceHandler;
    private Looper looper;
    /**
     * The startId of the message that stopped the service. stopSelf with a startId stops the
     * service only if no newer start request has arrived.
     */
    private int stopStartId;

    /**
     * Creating a channel with an existing id is allowed, so calling this on every foreground start
     * is fine. Only API 26 paths call it, since NotificationChannel requires API 26.
     */
    private String createNotificationChannel3(String channelId) {
        String channelName = getString(R.string.notification_channel_name);
        // IMPORTANCE_LOW keeps this ongoing service notification silent.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.GREEN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setShowBadge(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Builds three PendingIntents: a broadcast to NotificationBroadcastReceiver with the stop
     * action and notification id 202, a view of Utils.getServerUrl for the browse action, and
     * TransparentActivity for a tap. The title is notification_running for state 2 and
     * notification_stopped_running for any other state, including the 1 passed at foreground
     * start.
     */
    private Notification buildNotification(String channelId, int state) {
        Intent stopIntent = new Intent(this, NotificationBroadcastReceiver.class);
        stopIntent.setAction("notification_stop_messaging_service");
        stopIntent.putExtra("messaging_service_notification_id", 202);
        // FLAG_IMMUTABLE exists from API 23, so it is added only there.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent servicePendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, flags);

        String url = Utils.getServerUrl(this);
        flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent serverPendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)), flags);

        Intent clickIntent = new Intent(Intent.ACTION_VIEW, null, this, TransparentActivity.class);
        final PendingIntent servicePendIntent = PendingIntent.getActivity(this, 0, clickIntent,
                PendingIntent.FLAG_IMMUTABLE);

        String title;
        if (state == 2) {
            title = getString(R.string.notification_running);
        } else {
            title = getString(R.string.notification_stopped_running);
        }

        return new NotificationCompat.Builder(this, channelId)
                .z(true)
                .q(servicePendIntent)
                .D(2131689472)
                .B(Notification.PRIORITY_MIN)
                .n(Notification.CATEGORY_SERVICE)
                .r(title)
                .a(0, getString(R.string.stop), servicePendingIntent)
                .b(new NotificationCompat.Action(0, getString(R.string.browse), serverPendingIntent))
                .c();
    }

    /**
     * Example: running with Wi-Fi push on gives 1, running with it off gives 2, and stopped gives
     * 0 whatever the server state.
     */
    public static int getMessagingState() {
        return serviceStopped ? 0 : isMessageServerRunning() ? 1 : 2;
    }

    /**
     * Returns false when the service is stopped or when messageServer is not an HttpMessageServer.
     */
    public static boolean isMessageServerRunning() {
        if (!serviceStopped && messageServer instanceof HttpMessageServer) {
            return ((HttpMessageServer) messageServer).isWifiPushEnabled();
        }
        return false;
    }

    private void broadcastState(int state) {
        Intent broadIntent = new Intent("messaging-message");
        broadIntent.putExtra("state", state);
        sendBroadcast(broadIntent);
        // State 0 is sent after stopForeground(true) has removed the notification, so only nonzero
        // states post it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && state != 0) {
            notifyMessagingState(state);
        }
    }

    /**
     * Called from onCreate and from every onStartCommand, because a service started with
     * startForegroundService must call startForeground soon after each start.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "wifi_messaging_service";
            startForeground(202,
                    buildNotification(createNotificationChannel3(NOTIFICATION_CHANNEL_ID), 1));
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public static void startFromPreference(Context context) {
        boolean enabled = Utils.getPrefBoolean(context, "pref_accept_wifi_push", false);
        sendStartIntent(context, enabled);
    }

    public static void startMessagingService(Context context) {
        sendStartIntent(context, true);
    }

    /**
     * The action string is also stored as an extra under its own name, and ServiceHandler checks
     * that extra; wifi_push carries the flag. On API 26 and later a thrown exception is printed
     * and the start is dropped.
     */
    private static void sendStartIntent(Context context, boolean enabled) {
        Intent webServerIntent = new Intent(context, HttpMessageService.class);
        webServerIntent.setAction("actionhttpservicestart");
        webServerIntent.putExtra("actionhttpservicestart", "actionhttpservicestart");
        webServerIntent.putExtra("wifi_push", enabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(webServerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            context.startService(webServerIntent);
        }
    }

    public static void stopMessagingService(Context context) {
        sendStopIntent(context);
    }

    /**
     * No start extra is added, so the handler treats this as a stop. It uses plain startService on
     * every API level.
     */
    public static void sendStopIntent(Context context) {
        Intent webServerIntent = new Intent(context, HttpMessageService.class);
        webServerIntent.setAction("actionhttpservicestop");
        webServerIntent.putExtra("actionhttpservicestop", "actionhttpservicestop");
        context.startService(webServerIntent);
    }

    private void stopSelfAndForeground() {
        stopForeground(true);
        // Uses the recorded startId, so a later start request that is already queued keeps the
        // service alive.
        stopSelf(stopStartId);
    }

    /**
     * Does nothing unless Wi-Fi push is active. Otherwise it sends start again with wifi_push
     * false, which keeps the servers running and moves the state to 2.
     */
    public static void restartWithoutWifiPush(Context context) {
        if (!isMessageServerRunning())
            return;
        sendStartIntent(context, false);
    }

    /**
     * Reuses id 202 so the foreground notification is replaced rather than duplicated. It relies
     * on the channel created by startForegroundNotification.
     */
    private void notifyMessagingState(int state) {
        String NOTIFICATION_CHANNEL_ID = "wifi_messaging_service";
        Notification notification = this.buildNotification(NOTIFICATION_CHANNEL_ID, state);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(202, notification);
    }

    @Override
    public void onCreate() {
        startForegroundNotification();

        // Server work runs on this background thread, one message at a time and in order.
        HandlerThread thread = new HandlerThread(
                "ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        // The servers are only constructed here; ServiceHandler starts them.
        mediaProxyServer = new HttpMediaProxyServer(58081, getCacheDir(), getApplicationContext());
        messageServer = new HttpMessageServer(null, Utils.getMessagingPort(), Utils.getCacheDirectory(this, true), getApplicationContext());
    }

    @Override
    public void onDestroy() {
        if (mediaProxyServer != null)
            mediaProxyServer.stop();
        if (messageServer != null)
            messageServer.stop();
        // Looper.quit drops any messages still queued for the handler.
        this.looper.quit();
        serviceStopped = true;
        Log.i(logTag, "HttpMessageService onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) {
            msg.setData(intent.getExtras());
        }

        serviceHandler.sendMessage(msg);
        return START_STICKY;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String action = null;
            Bundle bundle = msg.getData();
            if (bundle != null && bundle.containsKey("actionhttpservicestart")) {
                action = bundle.getString("actionhttpservicestart");
            }
            // A missing bundle or a missing start extra means stop.
            if (action == null)
                action = "actionhttpservicestop";
            if ("actionhttpservicestop".equals(action)) {
                if (mediaProxyServer != null)
                    mediaProxyServer.stop();
                if (messageServer != null) {
                    messageServer.stop();
                    // serviceStopped is set here only when messageServer exists.
                    serviceStopped = true;
                }
                stopStartId = msg.arg1;
                HttpMessageService.this.stopSelfAndForeground();
                HttpMessageService.this.broadcastState(0);
            } else if ("actionhttpservicestart".equals(action)) {
                try {
                    // The wifi_push flag is applied on every start request, even when the servers
                    // are already running, so a repeated start changes only the push mode; a
                    // missing flag defaults to true.
                    if (messageServer instanceof HttpMessageServer)
                        ((HttpMessageServer) messageServer).setWifiPushEnabled(bundle.getBoolean("wifi_push", true));
                    // The servers start only on the change from stopped to running, message server
                    // first and then media proxy.
                    if (serviceStopped) {
                        serviceStopped = false;
                        messageServer.start();
                        mediaProxyServer.start();
                    }
                    HttpMessageService.this.broadcastState(((HttpMessageServer) messageServer).isWifiPushEnabled() ? 1 : 2);
                } catch (IOException e) {
                    // On IOException the service goes back to stopped, stops the message server,
                    // stops itself and broadcasts state 0.
                    serviceStopped = true;
                    Log.e(logTag, "Failed to start servers", e);
                    if (messageServer != null)
                        messageServer.stop();
                    stopStartId = msg.arg1;
                    HttpMessageService.this.stopSelfAndForeground();
                    HttpMessageService.this.broadcastState(0);
                }
            }
        }

    }
}
