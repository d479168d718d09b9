/*
 * Builds and shows a wifi chooser for access points whose SSID contains "Wemo." or "WeMo.", then
 * connects the phone to the one picked. The constructor shows a search progress, registers a scan
 * receiver and a connectivity receiver, and starts a wifi scan; the scan receiver fills
 * mFoundDevices and calls show(), which builds the list dialog. Pressing SETUP records
 * mTargetSSID, shows a connecting progress and calls wifi_connect_to_ap, which reuses or adds an
 * open-network configuration and enables it. The connectivity receiver closes that progress once
 * the connected SSID matches mTargetSSID.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.pelvenor.lot.wemocontroller.R;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.NetworkUtils;

public class FindNewDialog extends AlertDialog.Builder {
    private static final String TAG = "FindNewDialog";
    /**
     * Filled only by the scan receiver, in scan-result order; its indexes match the chooser's item
     * positions and mSelected.
     */
    private ArrayList<String> mFoundDevices;
    private ProgressDialog mSearchProgress;

    private WifiManager mWifiManager;
    private Context mContext;
    /**
     * Stays null until SETUP is pressed; the dismiss listener and the connectivity receiver both
     * read it to tell whether a connection is under way.
     */
    private String mTargetSSID;
    /**
     * Defaults to 0, matching item 0 preselected in show(), so SETUP without a tap connects to the
     * first device found.
     */
    private int mSelected;
    private ProgressDialog mSwitchSSIDProgress;
    private AlertDialog mAlertDialog;

    public FindNewDialog(@NonNull final Context context) {
        super(context);
        mContext = context;
        mFoundDevices = new ArrayList<>();

        // Shown at once, before the scan starts; it closes with the scan's results or when this
        // dialog is dismissed.
        mSearchProgress = ProgressDialog.show(context, "Searching", "Please wait while looking for a unconfigured device...");
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Collects WeMo access points from the wifi scan results
        mSiteScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Wifi Scan result onReceive");
                // One scan, one chooser: the scans the system makes later are not listened to.
                mContext.unregisterReceiver(this);
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    List<ScanResult> scanResults = mWifiManager.getScanResults();
                    for (ScanResult scanResult : scanResults) {
                        Log.i(TAG, "SSID : " + scanResult.SSID);
                        // Both spellings are accepted; an SSID that appears twice in the results
                        // is added twice.
                        if (scanResult.SSID.contains("Wemo.") || scanResult.SSID.contains("WeMo.") ) {
                            Log.i(TAG, "Found " + scanResult.SSID);
                            mFoundDevices.add(scanResult.SSID);
                        }
                    }
                    // The chooser opens only from here, after the results arrive, so it never
                    // lists an empty list because the scan was still running.
                    show();
                }
                // The search progress closes with the scan's results.
                mSearchProgress.dismiss();
            }
        };

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.d(TAG, "Network connectivity changed...");
                    NetworkInfo networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
                    if (NetworkUtils.isWifi(networkInfo)) {

                        String ssid_connected = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                        Log.d(TAG, "connected to " + ssid_connected);

                        // The extra is compared in quoted form: a target of Wemo.X matches only
                        // the string "Wemo.X" with its double quotes.
                        if (mTargetSSID != null && String.format("\"%s\"", mTargetSSID).equals(ssid_connected)) {
                            // Non-null here, because SETUP assigns mSwitchSSIDProgress before it
                            // sets mTargetSSID.
                            mSwitchSSIDProgress.dismiss();
                            mContext.unregisterReceiver(this);
                        }
                    }
                }
            }
        };

        // Start scanning
        context.registerReceiver(mSiteScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        context.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both receivers are registered in the constructor; the scan receiver unregisters itself
        // with the scan's results. After SETUP, the connectivity receiver and the connecting
        // progress stay until the chosen network is joined; otherwise they end with this dialog.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mTargetSSID == null)
                    mContext.unregisterReceiver(mBroadcastReceiver);

                if (mSearchProgress != null)
                    mSearchProgress.dismiss();
            }
        });
        // Started last, after both receivers are registered, so the results broadcast is not
        // missed.
        mWifiManager.startScan();
    }

    @Override
    public AlertDialog show() {

        // Copied into an array because setSingleChoiceItems takes a String array.
        String[] result = new String[mFoundDevices.size()];
        for (int i = 0; i < mFoundDevices.size(); i++) {
            result[i] = mFoundDevices.get(i);
        }

        if (mFoundDevices.size() > 0) {
            setTitle("New Devices found");
            // Item 0 starts checked; a tap only updates mSelected, and nothing connects until
            // SETUP.
            this.setSingleChoiceItems(result, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.d(TAG, "single choice : " + i);
                    mSelected = i;
                }
            });
            this.setNegativeButton(R.string.cancel, null);
            this.setPositiveButton("SETUP", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.d(TAG, "setup index : " + i);

                    // The progress is created before mTargetSSID is set, so the connectivity
                    // receiver never sees a target without a progress to dismiss.
                    mSwitchSSIDProgress = ProgressDialog.show(mContext, "Connecting", "Please wait while connecting to "+ mFoundDevices.get(mSelected));
                    mTargetSSID = mFoundDevices.get(mSelected);
                    // A null passphrase makes wifi_connect_to_ap configure an open network.
                    wifi_connect_to_ap(mTargetSSID, null);
                }
            });
        } else {
            setTitle("No new device found");
            this.setNegativeButton(R.string.cancel, null);
        }

        mAlertDialog = super.show();
        return mAlertDialog;
    }

    /**
     * Connects to ssid; a null passphrase means an open network with KeyMgmt.NONE. A null ssid
     * does nothing. Returns early, without enabling any network, if adding the configuration
     * fails.
     */
    public void wifi_connect_to_ap(String ssid, String passphrase) {
        WifiConfiguration wifi_configuration = new WifiConfiguration();

        if (ssid != null) {
            // WifiConfiguration takes the SSID wrapped in double quotes, and wifi_network_exist
            // compares in this same quoted form.
            wifi_configuration.SSID = String.format("\"%s\"", ssid);
            if (passphrase != null) {
                wifi_configuration.preSharedKey = String.format("\"%s\"", passphrase);
            } else {
                wifi_configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            // reuse the existing network id if the network is already configured
            if (wifi_network_exist(wifi_configuration)) {
                // The networkId was copied from the saved entry by wifi_network_exist, so no new
                // network is added.
                wifi_configuration.status = WifiConfiguration.Status.ENABLED;
                wifi_configuration.priority = 40;
            } else {
                boolean result = mWifiManager.getConfiguredNetworks().add(wifi_configuration);
                if (!result)
                    return;
                wifi_configuration.status = WifiConfiguration.Status.ENABLED;
                wifi_configuration.priority = 40;

                // addNetwork returns -1 on failure, and the method then stops before
                // enableNetwork.
                wifi_configuration.networkId = mWifiManager.addNetwork(wifi_configuration);
                if (wifi_configuration.networkId == -1)
                    return;
            }
            // Passing true disables the other saved networks, so the device moves to this one;
            // saveConfiguration then keeps the change.
            mWifiManager.enableNetwork(wifi_configuration.networkId, true);
            mWifiManager.saveConfiguration();
        }
    }

    private BroadcastReceiver mSiteScanReceiver, mBroadcastReceiver;

    /**
     * Compares the quoted SSID with each saved network; on the first match it copies that entry's
     * networkId into conf and returns true.
     */
    private boolean wifi_network_exist(WifiConfiguration conf) {
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : configuredNetworks) {
            if (conf.SSID.equals(existingConfig.SSID)) {
                conf.networkId = existingConfig.networkId;
                return true;
            }
        }
        return false;
    }
}
