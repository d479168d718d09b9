package com.pelvenor.lot.wemocontroller.setuphelper;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

/**
 * The PollAPService is used to check whether AP found is a known new Wemo.
 * This service would be kicked off by a recurrent alarm, so that it is
 * able to check whether there are new Wemo Devices available.
 */

public class PollAPService extends IntentService {
    private static final String TAG = "PollAPService";
    /**
     * 6000 ms between polls.
     */
    private static final int POLL_INTERVAL = 1000 * 6; // Check WeMo AP every 6 seconds

    /**
     * Set only by newIntent. onHandleIntent uses the service's own context instead, as the alarm
     * may start the service in a new process, where this is null.
     */
    private static Context mContext;

    public PollAPService() {
        super(TAG);
    }

    public static Intent newIntent(Context context) {
        mContext = context;
        return new Intent(context, PollAPService.class);
    }

    /**
     * Manage the alarm to check whether new WeMo devices are available.
     *
     * @param context the Context pass to the alarm manager
     * @param isOn    Turn on or off the polling
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = PollAPService.newIntent(context);
        // Request code 0 with no flags gives the same PendingIntent for an equal Intent, so the
        // off branch cancels the alarm the on branch set.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isOn) {
            // Set the interval for the alarm to come off.
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    POLL_INTERVAL,
                    pi);
        } else {
            // cancel the alarm.
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.i(TAG, "Received an intent: " + intent);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registered for this scan's results only: the receiver unregisters itself once they come.
        getApplicationContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Only starts a scan. Results arrive later as a SCAN_RESULTS_AVAILABLE_ACTION broadcast.
        wifiManager.startScan();
    }

    /**
     * BroadCastReceiver that is used to receive SCAN_RESULTS and log the WeMo APs found.
     */

    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "PollAPService.onReceive");
            context.unregisterReceiver(this);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult scanResult : scanResults) {
                    // Matches only the "Wemo." spelling, unlike FindNewDialog, which also accepts
                    // "WeMo.".
                    if (scanResult.SSID.contains("Wemo.") ) {
                        Log.i(TAG, "Found " + scanResult.SSID);
                    }
                }
            }
        }
    };

}
