/*
 * Stand-in for Cling's Android module (served by no registry): jUPnP's router that also tells
 * which network the phone is connected to.
 */
package org.fourthline.cling.android;

import android.content.Context;
import android.net.NetworkInfo;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {

    private final Context context;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
    }

    public NetworkInfo getNetworkInfo() {
        return NetworkUtils.getConnectedNetworkInfo(context);
    }
}
