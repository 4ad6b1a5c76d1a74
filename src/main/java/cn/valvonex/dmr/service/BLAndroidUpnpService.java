/*
 * Extends the jUPnP Android service contract with renderer accessors: the protocol info map,
 * readiness and playing flags, the DmrProxy, renderer state, the DlnaCPController, the local
 * device, and a getter and setter for the active device.
 */
package cn.valvonex.dmr.service;

import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.player.DlnaCPController;

import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;

public interface BLAndroidUpnpService extends AndroidUpnpService {

    /**
     * 渲染设备的协议信息
     */
    ConcurrentHashMap getProtocolInfos();

    boolean isReady();

    boolean isPlaying();

    DmrProxy getDmrProxy();

    RendererState getState();

    Device getActiveDevice();

    DlnaCPController getCpController();

    LocalDevice getLocalDevice();

    void setActiveDevice(Device device);
}
