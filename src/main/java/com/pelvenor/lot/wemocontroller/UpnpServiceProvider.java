/*
 * Keeps one process-wide helper that binds and unbinds callers to ControllerUpnpService through
 * the application context, so a binding does not hold onto an activity. Each bindService call is
 * paired with an unbindService call that passes the same ServiceConnection.
 */
package com.pelvenor.lot.wemocontroller;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class UpnpServiceProvider {
    private static final String TAG = "UpnpServiceProvider";
    private Intent mControllerUpnpService;
    private Context mContext;

    private static UpnpServiceProvider sUpnpServiceProvider;

    public UpnpServiceProvider(Context context) {
        mContext = context.getApplicationContext();
        mControllerUpnpService = new Intent(mContext.getApplicationContext(), ControllerUpnpService.class);
    }

    /**
     * Only the first call's application context is kept; later arguments are ignored.
     */
    public static UpnpServiceProvider get(Context context) {
        if (sUpnpServiceProvider == null) {
            sUpnpServiceProvider = new UpnpServiceProvider(context);
        }
        return sUpnpServiceProvider;
    }

    public void bindService(ServiceConnection serviceConnection) {
        // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while any
        // connection stays bound.
        mContext.getApplicationContext().bindService(
                mControllerUpnpService, serviceConnection,Context.BIND_AUTO_CREATE
        );
    }

    public void unbindService(ServiceConnection serviceConnection) {
        mContext.getApplicationContext().unbindService(serviceConnection);
    }
}
