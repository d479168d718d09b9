/*
 * Stand-in for the Wemo devices on a home network: a jUPnP UpnpService of its own that publishes
 * stand-in devices; run it only inside the project's network namespace (tools/netns).
 */
package standin.wemo;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyServletContainer;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;

import java.lang.reflect.Constructor;

public class StandInNetwork implements AutoCloseable {

    private final UpnpService upnpService;

    public StandInNetwork(StandInWemo... devices) throws Exception {
        // false: no refusal of the plain configuration when Android classes are on the class path
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(
                        ownServletContainer(), networkAddressFactory.getStreamListenPort()));
            }
        });
        upnpService.startup();
        for (StandInWemo device : devices) {
            upnpService.getRegistry().addDevice(device.toLocalDevice());
        }
    }

    /**
     * The devices get a Jetty server of their own, as on their own hardware: jUPnP's is one a JVM,
     * and the app's service in this JVM needs it for its event callbacks.
     */
    private static ServletContainerAdapter ownServletContainer() {
        try {
            Constructor<JettyServletContainer> constructor = JettyServletContainer.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        upnpService.shutdown();
    }
}
