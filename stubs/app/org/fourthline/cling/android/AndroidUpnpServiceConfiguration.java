/*
 * Stand-in for Cling's Android module (served by no registry): the configuration of the Android
 * UPnP service, jUPnP's defaults (Jetty transport, a stream server on a free port), with registry
 * listeners told of a device's discovery start at once, before it can be added.
 */
package org.fourthline.cling.android;

import org.jupnp.DefaultUpnpServiceConfiguration;

import java.util.concurrent.Executor;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        // jUPnP refuses its plain configuration on Android unless the runtime check is off
        super(false);
    }

    @Override
    public Executor getRegistryListenerExecutor() {
        return Runnable::run;
    }
}
