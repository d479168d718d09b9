/*
 * Stand-in for Cling's Android module (served by no registry): an Android Service that runs a
 * jUPnP UpnpServiceImpl, built from createConfiguration() with an AndroidRouter, and gives it to
 * bound clients as an AndroidUpnpService.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryImpl;
import org.jupnp.transport.Router;

public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected IBinder binder = new UpnpBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(createConfiguration()) {
            @Override
            protected Registry createRegistry(ProtocolFactory protocolFactory) {
                return new RegistryImpl(this) {
                    /*
                     * An event that comes while its subscription is pending is kept for it: look the
                     * subscription up again once no subscription is pending (jUPnP 3.0.4 returns
                     * null then, and the device's initial event is lost).
                     */
                    @Override
                    public RemoteGENASubscription getWaitRemoteSubscription(String subscriptionId) {
                        synchronized (pendingSubscriptionsLock) {
                            RemoteGENASubscription subscription = getRemoteSubscription(subscriptionId);
                            while (subscription == null && !pendingSubscriptionsLock.isEmpty()) {
                                try {
                                    pendingSubscriptionsLock.wait();
                                } catch (InterruptedException e) {
                                    return null;
                                }
                                subscription = getRemoteSubscription(subscriptionId);
                            }
                            return subscription;
                        }
                    }
                };
            }

            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return new AndroidRouter(getConfiguration(), protocolFactory, AndroidUpnpServiceImpl.this);
            }
        };
        upnpService.startup();
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class UpnpBinder extends Binder implements AndroidUpnpService {

        public UpnpService get() {
            return upnpService;
        }

        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
