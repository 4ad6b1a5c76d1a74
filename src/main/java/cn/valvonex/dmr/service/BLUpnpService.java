/*
 * Runs an Android UPnP service that discovers devices, hosts a local HTTP media server and exposes
 * renderer control through its Binder. onCreate works in order: it posts a foreground notification
 * on Android 8.0+, registers the registry listener, creates the message Handler, then builds the
 * DlnaCPController and a fallback DmrProxy, starts a device search and starts the HTTP server.
 * Start and stop intents are delayed 200 ms through the Handler, and a stop request ends the
 * service. The Binder hands out the active device's proxy, or the fallback when none is active,
 * and the registry listener collects protocol info for renderers.
 */
package cn.valvonex.dmr.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.player.DlnaCPController;
import cn.valvonex.httpserver.HttpServer;
import cn.valvonex.mplayer.Dmr;
import cn.valvonex.mplayer.DmrApplication;
import cn.valvonex.mplayer.TransparentActivity;

import java.util.concurrent.ConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

/**
 * UPnP 服务
 *
 * 能创建Dmr服务；停止Dmr服务；
 * 控制播放。
 */
public class BLUpnpService extends AndroidUpnpServiceImpl{
    private static final String tag = "BLUpnpService";

    // monitor upnp service , other objects(such as activity) can observe
    public static NotificationCenter notificationCenter = new NotificationCenter();
    @Override
    public void onCreate() {
        Log.d(tag, "------UPNP Service onCreate()");
        // The parent creates the UPnP stack that the registry and control point calls below depend
        // on, so it has to run first.
        super.onCreate();

        // Start the service in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a started service must enter the foreground promptly, so
            // the notification is posted before the rest of the setup.
            startForegroundNotification();
        }
        // Has to come before anything that calls cancelPendingMessages or postIntentDelayed,
        // because both use the handler created here.
        initMessaging();
        cpController = new DlnaCPController(getApplicationContext(), binder);
        // Built with a null device; getDmrProxy returns it whenever no device has been made
        // active.
        fallbackDmrProxy = new DmrProxy(binder, null, cpController.getMediaStatus(), cpController.getRendererState());

        // Starts discovery, so the registry listener added in initMessaging sees devices as they
        // are found.
        c.getControlPoint().search();

        // Start HTTP server
        httpServer = new HttpMediaProxyServer(58082, getCacheDir(),getApplicationContext());
        // A failed start is only logged, and the service keeps running without the HTTP server.
        try {
            httpServer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Playback on the active renderer is stopped before the proxy reference is dropped.
        if (activeDmrProxy != null) {
            activeDmrProxy.stopPlayback();
            activeDmrProxy = null;
        }
        if (registryListener != null) {
            c.getRegistry().removeListener(registryListener);
            registryListener = null;
        }
        if (dmr != null) {
            dmr.unregisterDevice();
            dmr = null;
        }
        // Removes any queued start or stop message so none is handled after destruction.
        cancelPendingMessages();
        DmrApplication.getInstance().enableDmr(false);
        // NotificationCenter sets its changed flag itself, so observers are reached every time.
        notificationCenter.notifyObservers();

        // Stop HTTP server
        httpServer.stop();
        super.onDestroy();
        Log.d(tag, "------DLNA Service onDestroy" );
    }

    /**
     * 返回 Binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so it is checked before
        // reading the action.
        if (intent != null) {
            String action = intent.getAction();
            // The match ignores case, so ACTION_DMR_SERVICE_STOP also qualifies; any other action
            // goes straight to the parent.
            if ("action_dmr_service_start".equalsIgnoreCase(action)
                    || "action_dmr_service_stop".equalsIgnoreCase(action)) {
                // Copies the action into the extras so it travels with the message data.
                intent.putExtra("action_dmr_service", action);
                postIntentDelayed(intent);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 延迟添加进message queue, 并处理message
     */
    private void postIntentDelayed(Intent intent) {
        // Only the latest request survives: a start followed within 200 ms by a stop leaves just
        // the stop message queued.
        cancelPendingMessages();
        Message msg = handler.obtainMessage();
        msg.what = 1;
        // The message carries the intent extras, which handleMessage reads to decide whether to
        // stop.
        msg.setData(intent.getExtras());
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * 注册设备监听，并创建处理服务启停消息的 Handler
     */
    private void initMessaging() {
        // getRegistryListener returns the cached instance, so onDestroy can later remove exactly
        // this listener.
        c.getRegistry().addListener(getRegistryListener());
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) { // dmr service
                    if (msg.getData() != null) {
                        // Reads extra_dmr_service, the key requestStop sets; with any other value
                        // the message only notifies observers.
                        if ("action_dmr_service_stop".equals(msg.getData().getString("extra_dmr_service"))) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The foreground notification is removed before stopSelf.
                                BLUpnpService.this.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                            }
                            BLUpnpService.this.stopSelf();
                        }

                        // Runs for both start and stop messages, after any stop has been
                        // requested.
                        BLUpnpService.notificationCenter.notifyObservers();
                    }
                }
            }
        };
    }

    private void cancelPendingMessages() {
        // 1 is the only message type this handler processes.
        handler.removeMessages(1);
    }

    /**
     * Android 8.0 额外步骤
     */
    private boolean startForegroundNotification() {
        String channelId = "dmr_service_channel_id";
        // A notification channel has to exist before a notification posted on it can be shown on
        // Android 8.0+.
        createNotificationChannel2(channelId, getString(2131886555));

        String content = getString(2131886556);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        Intent stopIntent = new Intent(this, NotificationBroadcastReceiver.class);
        stopIntent.setAction("notification_stop_dmr_service");
        // The stop intent carries the same id, 301, that is passed to startForeground below.
        stopIntent.putExtra("dmr_service_notification_id", 301);
        PendingIntent piStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent clickIntent = new Intent(Intent.ACTION_VIEW, null, this, TransparentActivity.class);
        PendingIntent piClickIntent = PendingIntent.getActivity(this, 0, clickIntent,PendingIntent.FLAG_IMMUTABLE);
        Notification notification = mBuilder.z(true).q(piClickIntent).D(2131689472).B(-2).n("service").r(content).a(0, getString(2131886552), piStopIntent).c();
        // Returns false instead of throwing when the foreground start fails; onCreate does not
        // check the result.
        try {
            startForeground(301, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private String createNotificationChannel2(String channelId, String channelName) {
        // Low importance shows the notification without a sound.
        NotificationChannel chan = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.GREEN);
        // Private visibility hides the notification's content on a secure lock screen.
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setShowBadge(false);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel again with an existing id does not add a duplicate, so repeated
        // onCreate calls leave a single channel.
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Sends a start-service intent whose action and extra both name the stop request;
     * onStartCommand delays it 200 ms, and handleMessage then stops the service.
     */
    public static void requestStop(Context context) {
        Intent intent = new Intent(context, BLUpnpService.class);
        intent.setAction("action_dmr_service_stop");
        intent.putExtra("extra_dmr_service", "action_dmr_service_stop");
        context.startService(intent);
    }

    /**
     * 协议信息表，每次写入后同步到 RendererState
     */
    public class BLRenderProtocolInfos extends ConcurrentHashMap {
        @Override
        public Object put(Object key, Object value) {
            // The write happens first, then the whole map goes to RendererState's messenger, so
            // each put publishes the updated table.
            Object put = super.put(key, value);
            RendererState.messenger.sendMessage("RenderProtocolInfos",this);
            return put;
        }
    }

    /**
     * Nested,protected class
     * 嵌套类创建实例:
     * BLUpnpService.Binder binder1 = blUpnpService.new Binder();
     */
    protected class Binder extends AndroidUpnpServiceImpl.Binder implements BLAndroidUpnpService {

        @Override
        public DmrProxy getDmrProxy() {
            // The proxy set by setActiveDevice wins; otherwise the fallback from onCreate is
            // returned.
            if (activeDmrProxy != null){
                return activeDmrProxy;
            }
            return fallbackDmrProxy;
        }

        @Override
        public LocalDevice getLocalDevice() {
            // Null until createDmr has built a Dmr.
            return dmr!=null ?dmr.getRegisteredDevice(): null;
        }

        @Override
        public ConcurrentHashMap getProtocolInfos() {
            return protocolInfos;
        }

        @Override
        public boolean isReady() {
            return dmr!=null ? dmr.unregisterDevice(): true;
        }



        /**
         * 按需创建 Dmr 后查询其状态
         */
        @Override
        public boolean isPlaying() {
            Dmr ret = createDmr();
            return ret != null ? ret.registerDevice() : false;
        }

        @Override
        public RendererState getState() {
            // Uses getRendererStateSnapshot, not the getRendererState object that DmrProxy
            // instances are built with.
            return cpController.getRendererStateSnapshot();
        }

        @Override
        public Device getActiveDevice() {
            return device;
        }

        @Override
        public void setActiveDevice(Device device) {
            // Passing null clears the active device, and getDmrProxy then returns the fallback
            // proxy.
            Device previousDevice = BLUpnpService.this.device;
            BLUpnpService.this.device = device;
            if (previousDevice != null) { // previous device exists
                proxyByDevice.remove(previousDevice);
                activeDmrProxy.stopPlayback();
                activeDmrProxy = null;
            }
            if (device != null) {
                // The new proxy shares the controller's media status and renderer state with the
                // fallback, is stored in proxyByDevice, and only then starts monitoring.
                activeDmrProxy = new DmrProxy(this, device, cpController.getMediaStatus(), cpController.getRendererState());
                proxyByDevice.put(device, activeDmrProxy);
                activeDmrProxy.startMonitoring();
            }
        }

        @Override
        public DlnaCPController getCpController() {
            return cpController;
        }
    }

    /**
     * 每次通知前标记为已变更
     */
    public static class NotificationCenter extends Observable {
        @Override
        public void notifyObservers() {
            // Observable.notifyObservers does nothing unless the changed flag is set, so it is set
            // on every call.
            setChanged();
            super.notifyObservers();
        }
    }

    private RegistryListener getRegistryListener() {
        // Created once and cached, so onDestroy removes the same instance that initMessaging
        // added.
        if (registryListener == null) {
            registryListener = new DefaultRegistryListener() {
                // MediaRenderer 类型的设备交给 DlnaUtils 处理协议信息
                @Override
                public void localDeviceAdded(Registry registry, LocalDevice device) {
                    super.localDeviceAdded(registry, device);
                    // Compares only the device type name, ignoring case, e.g. MediaRenderer from
                    // urn:schemas-upnp-org:device:MediaRenderer:1.
                    boolean ret = "MediaRenderer".equalsIgnoreCase(device.getType().getType());
                    if (ret) {
                        // protocolInfos is passed along, and its put publishes each change to
                        // RendererState.
                        DlnaUtils.fetchProtocolInfos(BLUpnpService.this.c.getControlPoint(), device ,protocolInfos);
                    }
                }

                @Override
                public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                    super.remoteDeviceAdded(registry, device);
                    // Remote renderers get the same handling as local ones.
                    if ("MediaRenderer".equalsIgnoreCase(device.getType().getType())) {
                        DlnaUtils.fetchProtocolInfos(BLUpnpService.this.c.getControlPoint(), device, protocolInfos);
                    }
                }
            };
        }
        return registryListener;
    }

    private Dmr createDmr() {
        // Built once on demand; if construction throws, dmr stays null and the next call tries
        // again.
        if (dmr == null) {
            try {
                dmr = new Dmr(getApplicationContext(), binder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return dmr;
    }

    private HttpServer httpServer;
    private Dmr dmr;
    /**
     * Created along with the instance, so onCreate can hand it to the controller and to the
     * fallback proxy.
     */
    protected final BLUpnpService.Binder binder = new BLUpnpService.Binder();
    private Handler handler;
    private RegistryListener registryListener;
    private Device device;
    private DlnaCPController cpController;
    private DmrProxy fallbackDmrProxy;
    private DmrProxy activeDmrProxy;
    /**
     * setActiveDevice removes the previous device before adding the new one, so this map holds at
     * most one entry.
     */
    private Map proxyByDevice = new HashMap();
    /**
     * Final and returned by getProtocolInfos, so callers see the same table the registry listener
     * passes to DlnaUtils.
     */
    private final BLRenderProtocolInfos protocolInfos = new BLRenderProtocolInfos();
}
