/*
 * Holds app-wide state for the process. On start it loads settings, registers activity and network
 * callbacks, installs the SMB and WebDAV data source factories and registers itself as the
 * SessionConfig listener. It binds to BLUpnpService on demand, keeps the returned
 * BLAndroidUpnpService binder and the DMR active flag, and hands the binder to
 * RendererState.messenger. When a watched network becomes available it unbinds and binds again two
 * seconds later. Messaging commands from SessionConfig go to static HttpMessageService helpers,
 * and a static flag decides whether a plain start request is honoured.
 */
package cn.valvonex.mplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import cn.valvonex.common.Constants;
import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.Utils;
import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;
import cn.valvonex.dmr.DmrStatus;
import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.service.BLAndroidUpnpService;
import cn.valvonex.dmr.service.BLUpnpService;
import cn.valvonex.mplayer.dataSource.SmbDataSource;
import cn.valvonex.mplayer.dataSource.WebDavDataSource;
import cn.valvonex.player2.BLDataSourceFactory;
import cn.valvonex.player2.BLDataSourceFactoryCandidate;

import java.util.ArrayList;
import java.util.List;

public class DmrApplication extends MultiDexApplication implements SessionConfig.IActionListener {
    /**
     * Set in onCreate and returned by getInstance; an Application object lives as long as its
     * process.
     */
    @SuppressLint("StaticFieldLeak")
    private static DmrApplication instance;
    /**
     * Set to true by a stop or web-stop command with include, and cleared by a start command with
     * include; while it is true, run2 ignores a start without include.
     */
    private static boolean sessionActive = false;
    /**
     * Created once by registerNetworkCallback2; while it is non-null, a second registration is
     * blocked.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    private BLAndroidUpnpService upnpService;
    /**
     * On API 28 and later this is true from the start of a bind until the connection calls back;
     * restartDlnaService2 does nothing while it is set.
     */
    private boolean serviceBindingPending = false;
    /**
     * Holds the DMR active flag read by isDmrEnabled; it is created in onCreate and is null before
     * that.
     */
    private DmrStatus status;
    /**
     * Non-null from the start of a bind until stopDmrService unbinds; startDmrService treats
     * non-null as already bound and does not bind again.
     */
    private ServiceConnection serviceConnection;

    private Application.ActivityLifecycleCallbacks createActivityCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Runs each time any activity resumes and restarts messaging if the service is
                // stopped and Wi-Fi push is enabled; the default false keeps it off when the
                // preference was never written.
                if (HttpMessageService.serviceStopped
                        && Utils.getPrefBoolean(getApplicationContext(), "pref_accept_wifi_push", false)) {
                    SessionConfig.invokeService(new String[]{Constants.START_MESSAGING_SERVICE});
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    public static synchronized DmrApplication getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException if called before onCreate has created status.
     */
    public synchronized boolean isDmrEnabled() {
        return status.active;
    }

    @Override
    public String run2(String[] messages, boolean include, Handler messageHandler) {
        if (messages == null || messages.length == 0) return null;
        if (Constants.START_MESSAGING_SERVICE.equals(messages[0])) {
            if (include) {
                sessionActive = false;
            }
            if (include || !sessionActive) {
                HttpMessageService.startMessagingService(this);
            }
        } else if (Constants.STOP_MESSAGING_SERVICE.equals(messages[0])) {
            if (include) {
                sessionActive = true;
            }
            // restartWithoutWifiPush does nothing unless Wi-Fi push is currently on.
            HttpMessageService.restartWithoutWifiPush(this);
        } else if (Constants.STOP_WEB_SERVICE.equals(messages[0])) {
            if (include) {
                sessionActive = true;
            }
            HttpMessageService.stopMessagingService(this);
        } else if (Constants.QUERY_MESSAGING_SERVICE.equals(messages[0])) {
            return String.valueOf(HttpMessageService.getMessagingState());
        }
        return null;
    }

    public ServiceConnection getServiceConnection(boolean force) {
        return serviceConnection;
    }

    public synchronized BLAndroidUpnpService getUpnpService() {
        return upnpService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code reached from the later steps can call getInstance.
        instance = this;
        // Created before the network callback is registered, because its onAvailable path reads
        // isDmrEnabled.
        status = new DmrStatus();
        SessionConfig.loadPreferences(this,
                new String[]{"key_use_mix"},
                new String[]{"pref_ass_offset"},
                new String[]{"pref_assrt_token"});
        registerActivityLifecycleCallbacks(createActivityCallbacks());
        SessionConfig.setServiceListener(this);
        registerNetworkCallback2();
        // Replaces the shared web folder list with the folders loaded for this context.
        WebFolderSettings.replaceAll(WebFolderUtils.loadWebFolders(this));
        // A new factory list, SMB first and then WebDAV, is built and handed over as a whole.
        List<BLDataSourceFactoryCandidate> factories = new ArrayList<>();
        factories.add(new SmbDataSource.Factory(this));
        factories.add(new WebDavDataSource.Factory(this));
        BLDataSourceFactory.setCandidates(factories);
        ThirdPartyPlayer.registerResolver();
    }

    private void attachUpnpRenderer() {
        // Sends the current binder to RendererState.messenger, even if it is null.
        RendererState.messenger.sendMessage(null, getUpnpService());
    }

    /**
     * Rebinds after a restart. If DMR was active, the rebind goes through autoStartDmr, which
     * binds only when the auto-start preferences allow it; if it declines, neither the bind nor
     * the callback happens. Otherwise the service is bound in plain UPnP mode. The callback runs
     * once the service is bound, or at once if a connection already exists.
     */
    private void startUpnpThenAttach(boolean dmrEnabled) {
        Runnable attachUpnpRunnable = this::attachUpnpRenderer;
        if (dmrEnabled) {
            autoStartDmr(false, attachUpnpRunnable);
        } else {
            startDmrService(false, attachUpnpRunnable);
        }
    }

    /**
     * Runs one second after stopDmrService finishes and calls the static
     * BLUpnpService.requestStop.
     */
    private void startUpnpService() {
        BLUpnpService.requestStop(getApplicationContext());
    }

    /**
     * Binders of any other type are ignored, and upnpService is left unchanged. With dmrEnabled,
     * the DMR flag copies the service's playing state rather than being forced to true, so start
     * success is recorded only when it is playing.
     */
    private void handleServiceBound(IBinder binder, boolean dmrEnabled, Runnable attachUpnpRunnable) {
        if (binder instanceof BLAndroidUpnpService) {
            upnpService = (BLAndroidUpnpService) binder;
            if (dmrEnabled) {
                enableDmr(upnpService.isPlaying());
            }
            RendererState.messenger.sendMessage(null, upnpService);
            if (attachUpnpRunnable != null) {
                attachUpnpRunnable.run();
            }
        }
    }

    private void restartDlnaService2() {
        // Returns early when nothing is bound or a bind is still pending, so repeated onAvailable
        // events do not stack restarts.
        ServiceConnection serviceConnection = getInstance().getServiceConnection(false);
        if (serviceConnection == null || serviceBindingPending) {
            return;
        }

        Log.w("DmrApplication", "-------restartDlnaService()");
        // The flag is read before stopping. Passing force as true makes stopDmrService unbind even
        // when a device is active, and the rebind is posted two seconds later on the main looper,
        // after the one-second stop request that stopDmrService schedules.
        boolean dmrEnabled = getInstance().isDmrEnabled();
        getInstance().stopDmrService(false, true);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startUpnpThenAttach(dmrEnabled);
        }, 2000);
    }

    private void registerNetworkCallback2() {
        try {
            // Registers only on API 23 and later, and only once. Any exception is printed and
            // registration is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && networkCallback == null) {
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        Log.w("DmrApplication", "ConnectivityManager network onAvailable(): " + network);
                        // Each newly available matching network (Bluetooth, Ethernet, VPN or
                        // Wi-Fi) triggers a full unbind and rebind of the UPnP service.
                        restartDlnaService2();
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        Log.w("DmrApplication", "ConnectivityManager network onLost(): " + network);
                    }

                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                        Log.w("DmrApplication", "ConnectivityManager network onCapabilitiesChanged(): " + network);
                    }
                };
                final ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a true value writes start_dmr_succeeded, which autoStartDmr clears before each start;
     * false leaves the preference as it is.
     */
    public synchronized void enableDmr(boolean enable) {
        setDmrStatus(enable);
        if (enable) {
            Utils.putBooleanPref(this, "start_dmr_succeeded", true);
        }
    }

    public synchronized void setDmrStatus(boolean enable) {
        status.active = enable;
    }

    /**
     * A bound service with no active device counts as not connected.
     */
    public boolean isUpnpServiceConnected() {
        return upnpService != null && upnpService.getActiveDevice() != null;
    }

    /**
     * With force, auto_start_dmr is stored as true and it always proceeds. Without force, it
     * proceeds only if auto_start_dmr is true and start_dmr_succeeded is true, the latter
     * defaulting to true when never written. Example: a start that binds but never reaches
     * enableDmr(true) leaves start_dmr_succeeded false, so the next unforced call returns false
     * without binding.
     */
    public synchronized boolean autoStartDmr(boolean force, Runnable callback) {
        if (force) {
            Utils.putBooleanPref(this, "auto_start_dmr", true);
        } else if (Utils.getPrefBoolean(this, "auto_start_dmr", false)
                && Utils.getPrefBoolean(this, "start_dmr_succeeded", true)) {
        } else {
            return false;
        }
        Utils.putBooleanPref(this, "start_dmr_succeeded", false);
        return startDmrService(true, callback);
    }

    /**
     * If a connection already exists it does not bind again: with enable it refreshes the DMR flag
     * from the playing state, runs the callback at once and returns true. Otherwise it returns the
     * result of bindService, and the callback runs later from handleServiceBound once a
     * BLAndroidUpnpService binder arrives.
     */
    public synchronized boolean startDmrService(boolean enable, final Runnable callback) {
        if (serviceConnection != null) {
            if (upnpService != null && enable) {
                enableDmr(upnpService.isPlaying());
            }
            if (callback != null) {
                callback.run();
            }
            return true;
        }
        Intent binding = new Intent(this, BLUpnpService.class);
        // The action selects DMR mode when enable is true and plain UPnP mode otherwise.
        binding.setAction(enable ? "action_dmr_service_start" : "action_upnp_service_start");
        binding.setPackage(getPackageName());

        int sdk = Build.VERSION.SDK_INT;
        // This branch also handles onBindingDied and onNullBinding. Only this branch sets
        // serviceBindingPending, so on older versions restartDlnaService2 never waits for a bind.
        if (sdk >= Build.VERSION_CODES.P) {
            serviceBindingPending = true;
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    handleServiceBound(service, enable, callback);
                    serviceBindingPending = false;
                }

                public void onServiceDisconnected(ComponentName className) {
                    // Clears the binder but keeps serviceConnection, so startDmrService still
                    // treats the app as bound.
                    upnpService = null;
                    serviceBindingPending = false;
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    upnpService = null;
                    serviceBindingPending = false;
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    upnpService = null;
                    serviceBindingPending = false;
                }
            };
        } else {
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    handleServiceBound(service, enable, callback);
                    serviceBindingPending = false;
                }

                public void onServiceDisconnected(ComponentName className) {
                    upnpService = null;
                    serviceBindingPending = false;
                }
            };
        }

        // In DMR mode on API 26 and later, the service is started in the foreground before
        // binding. If that throws, the connection is dropped and false is returned without
        // binding.
        if (enable && sdk >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(binding);
            } catch (Exception e) {
                e.printStackTrace();
                serviceConnection = null;
                serviceBindingPending = false;
                return false;
            }
        }

        return bindService(binding, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * With signout, auto-start is turned off. Without force, a bound service with an active device
     * stays bound, and its isReady result is returned without scheduling the stop request. In
     * every other case any binding is released and true is returned.
     */
    public synchronized boolean stopDmrService(boolean signout, boolean force) {
        if (signout) {
            Utils.putBooleanPref(this, "auto_start_dmr", false);
        }

        if (serviceConnection != null) {
            if (!force && (upnpService != null && upnpService.getActiveDevice() != null)) {
                return upnpService.isReady();
            } else {
                unbindService(serviceConnection);
                serviceConnection = null;
                upnpService = null;
            }
        }

        // new Handler() uses the calling thread's looper, so the calling thread needs a Looper;
        // the stop request runs one second later.
        new Handler().postDelayed(this::startUpnpService, 1000);

        return true;
    }
}
