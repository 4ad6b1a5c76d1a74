// Stand-in for org.jupnp.android.AndroidUpnpService (jUPnP's Android part is not published):
// what the bound AndroidUpnpServiceImpl hands its clients.
package org.jupnp.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();
}
