/*
 * Stand-in for Cling's Android module (served by no registry): the phone's connected network,
 * from Android's ConnectivityManager.
 */
package org.fourthline.cling.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** The active network when it is connected, else null. */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isWifi(NetworkInfo info) {
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
