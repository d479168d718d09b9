/*
 * Stand-in for Cling's Android module (served by no registry): the configuration of the Android
 * UPnP service, jUPnP's defaults (Jetty transport, a stream server on a free port) with registry
 * listeners told of each device in order, its discovery start before its addition.
 */
package org.fourthline.cling.android;

import org.jupnp.DefaultUpnpServiceConfiguration;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor();

    public AndroidUpnpServiceConfiguration() {
        // jUPnP refuses its plain configuration on Android unless the runtime check is off
        super(false);
    }

    @Override
    public Executor getRegistryListenerExecutor() {
        return listenerExecutor;
    }

    @Override
    public Executor getRemoteListenerExecutor() {
        return listenerExecutor;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        listenerExecutor.shutdown();
    }
}
