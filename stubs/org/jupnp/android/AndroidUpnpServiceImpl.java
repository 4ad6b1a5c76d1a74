// Stand-in for org.jupnp.android.AndroidUpnpServiceImpl (jUPnP's Android part is not published):
// an Android Service that creates and starts jUPnP's real UpnpServiceImpl (Jetty transport) and
// hands it out through its Binder. Network interfaces come from jUPnP's own setting
// -Dorg.jupnp.network.useInterfaces (comma-separated names); a named loopback interface ("lo")
// is used too, so that runs and tests keep SSDP and HTTP on this machine.
package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class AndroidUpnpServiceImpl extends Service {
    /** c: the running jUPnP service (upnpService). */
    protected UpnpService c;
    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        c = new UpnpServiceImpl(new Configuration());
        c.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        c.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return c.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return c.getControlPoint();
        }
    }

    static class Configuration extends DefaultUpnpServiceConfiguration {
        Configuration() {
            super(false); // the default refuses to run on Android
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    if (iface.isLoopback() && useInterfaces.contains(iface.getName())) {
                        return iface.isUp();
                    }
                    return super.isUsableNetworkInterface(iface);
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                    if (address.isLoopbackAddress() && useInterfaces.contains(iface.getName())) {
                        return address instanceof java.net.Inet4Address;
                    }
                    return super.isUsableAddress(iface, address);
                }
            };
        }
    }
}
