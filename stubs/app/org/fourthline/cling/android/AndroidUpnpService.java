/*
 * Stand-in for Cling's Android module (served by no registry): the interface that
 * AndroidUpnpServiceImpl's binder gives to the app, handing on to a jUPnP UpnpService.
 */
package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
