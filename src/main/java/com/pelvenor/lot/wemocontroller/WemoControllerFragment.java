/*
 * Shows UPnP devices on the current Wi-Fi network as a grid of toggle cards and helps the user
 * join an unconfigured device's access point. A bound AndroidUpnpService feeds a registry
 * listener. On the UI thread, that listener either stores each device in DeviceLab and refreshes
 * the RecyclerView through setupAdapter, or opens setup when the phone is on a device's own
 * network. Icons are fetched on the IconDownloader thread and cached as PNG files. Binding follows
 * onStart and onStop, and the registry pauses in onPause and resumes with new searches in
 * onResume. Any connectivity change clears DeviceLab and searches again.
 */
package com.pelvenor.lot.wemocontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.pelvenor.lot.wemocontroller.setuphelper.DeviceSetupActivity;
import com.pelvenor.lot.wemocontroller.setuphelper.SearchNewDeviceFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.fourthline.cling.android.NetworkUtils;
import org.jupnp.model.message.header.RootDeviceHeader;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.seamless.util.logging.LoggingUtil;

public class WemoControllerFragment extends Fragment {
    private static final String TAG = "WemoControllerFragment";
    /**
     * Fragment-manager tag under which handleFindDevices shows the dialog listing candidate access
     * points.
     */
    private static final String DIALOG_FINDNEW = "DialogFindNew";

    private RecyclerView mWemoControllerRecyclerView;
    private DeviceAdapter mAdapter;
    /**
     * Null until onServiceConnected runs, so onResume, onPause, onDestroy, the refresh menu item
     * and the connectivity receiver all test it before use.
     */
    private AndroidUpnpService upnpService;
    /**
     * A single listener instance lives as long as the fragment, so removeListener in onDestroy
     * removes the same object that onServiceConnected added.
     */
    private upnpRegistryListener registryListener = new upnpRegistryListener();
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Main-looper handler passed into every UpnpDevice built in deviceAdded; here it only logs the
     * messages it receives, and onDestroyView removes pending messages with what 0.
     */
    private Handler mHandler;
    /**
     * Created anew by each handleFindDevices call. The flag records whether it is registered, so
     * onStop and onActivityResult unregister it at most once; unregistering a receiver twice
     * throws IllegalArgumentException.
     */
    private BroadcastReceiver mSiteScanReceiver;
    private boolean mSiteScanReceiverRegistered = false;
    /**
     * Shown while the phone switches to the SSID chosen in the finder. ConnectivityReceiver
     * dismisses it once the connected SSID equals mTargetSSID.
     */
    private ProgressDialog mSwitchSSIDProgress;
    private String mTargetSSID;
    private BottomNavigationView mBottomNavigationView;
    private AdView mAdView;

    /**
     * Keyed by device UDN, so the download callback can look the device up again in DeviceLab.
     */
    private IconDownloader<UDN> mIconDownloader;
    /**
     * True shows only the devices DeviceLab reports online (home tab), and false shows every
     * device (dashboard tab). It starts true in onCreate, and every setupAdapter call passes it.
     */
    private Boolean mViewOnline;


    public static WemoControllerFragment newInstance() { return new WemoControllerFragment(); }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the registry listener, icon thread and connectivity receiver
        // across rotation, and onCreate and onDestroy run once per fragment rather than once per
        // activity. That is why these long-lived objects are built here and not in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Routes java.util.logging output to the Android log, then silences the
        // org.fourthline.cling logger.
        LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
        Logger.getLogger("org.fourthline.cling").setLevel(Level.OFF);

        // Called only for its side effect; the provider is fetched again in onStart and onStop
        // rather than kept.
        UpnpServiceProvider.get(getActivity());

        mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage (Message msg) {
                Log.d (TAG, "Received msg");
                super.handleMessage(msg);
            }
        };

        // Created on the thread running onCreate, the main thread, so IconDownloader can post
        // results back to the UI looper.
        Handler responseHandler = new Handler();
        mIconDownloader = new IconDownloader<>(responseHandler);
        mIconDownloader.setIconDownloaderListener(new IconDownloader.IconDownloadListener<UDN>() {
            @Override
            public void onIconDownloaded(UDN target, Bitmap bitmap) {
                // A null bitmap is ignored. The device may also have left DeviceLab, for example
                // after ConnectivityReceiver cleared it, so a missing entry is skipped.
                if (bitmap != null) {
                    DeviceLab lab = DeviceLab.get(getActivity());
                    UpnpDevice devItem = lab.getDevice(target);
                    if (devItem != null) {
                        // The PNG is written only while the item has no bitmap yet, so a second
                        // download for the same UDN does not rewrite the file. A failed write is
                        // only printed, and the bitmap is still kept in memory below.
                        if (devItem.getIconBitmap() == null) {
                            // Save the Icon to a file
                            File icon_file = devItem.getIconFile(getActivity());
                            try (OutputStream outStream = new FileOutputStream(icon_file)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Nothing is redrawn here; bindDevice shows this bitmap the next time the
                        // card is bound.
                        devItem.setIconBitmap(bitmap);
                        // Resets the flag that onBindViewHolder set when it queued this download.
                        devItem.setIconDownloadRequestSent(false);
                    }
                }
            }
        });
        // Started once per retained fragment and stopped with quit in onDestroy.
        mIconDownloader.start();
        mIconDownloader.getLooper();

        mViewOnline = true;
        mBroadcastReceiver = new ConnectivityReceiver();
        // Registered for the whole fragment lifetime and unregistered in onDestroy. The retained
        // fragment outlives the activity it was created with, so it goes through the application.
        getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Initialize the Google mobile ads instance
        MobileAds.initialize(getActivity().getApplicationContext(), "YOUR_ADMOB_APP_ID");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wemo_controller, container, false);

        mWemoControllerRecyclerView = v.findViewById(R.id.fragment_wemo_controller_recycler_view);
        // Three columns in portrait and five in landscape. The view is rebuilt after rotation even
        // though the fragment is retained, so the column count follows the new orientation.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            mWemoControllerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        else
            mWemoControllerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));

        mBottomNavigationView = v.findViewById(R.id.navigation);
        // The listener field is set by its initializer when the fragment is constructed, so it is
        // already non-null here.
        mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Control ad view
        mAdView = v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Log.d(TAG, "onCreateView");
        
        return v ;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        UpnpServiceProvider upnpServiceProvider = UpnpServiceProvider.get(getActivity());
        // Binding in onStart and unbinding in onStop ties the connection, and the searches it
        // starts in onServiceConnected, to the fragment's visible lifetime.
        upnpServiceProvider.bindService(serviceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // upnpService may already be null if the service disconnected, so the registry cleanup is
        // skipped in that case.
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(registryListener);
            upnpService.getRegistry().removeAllRemoteDevices();
        }
        mIconDownloader.quit();
        Log.i(TAG, "Icon downloader thread destroyed");

        // Unregistered through the same application context used in onCreate. Clearing the field
        // afterwards leaves no handle to a receiver that is no longer registered.
        getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // Rebuilds or refreshes the list every time the fragment returns. onPause emptied the
        // registry, so the grid then shows only what DeviceLab still holds.
        setupAdapter(mViewOnline);

        if (upnpService != null) {
            // Resumes the registry paused in onPause. On the first start upnpService is usually
            // still null here, and the searches run from onServiceConnected instead.
            if (upnpService.getRegistry().isPaused())
                upnpService.getRegistry().resume();

            Log.d(TAG, "Search upnp devices...");
            // Three M-SEARCH requests go out: one for all devices, one for root devices only and
            // one for devices offering the basicevent:1 service type. The refresh menu item,
            // ConnectivityReceiver and onServiceConnected send the same three.
            ServiceType serviceType = new ServiceType("Belkin", "basicevent", 1);
            upnpService.getControlPoint().search();
            upnpService.getControlPoint().search(new RootDeviceHeader());
            upnpService.getControlPoint().search(new ServiceTypeHeader(serviceType));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        if (upnpService != null) {
            // Remote devices are dropped before pausing, so after onResume the registry is
            // refilled only by fresh discovery.
            upnpService.getRegistry().removeAllRemoteDevices();
            if (!upnpService.getRegistry().isPaused())
                upnpService.getRegistry().pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // setupAdapter calls setAdapter only when mAdapter is null. Clearing it here makes the
        // next setupAdapter attach a new adapter to the RecyclerView inflated by the next
        // onCreateView.
        mAdapter = null;

        // Drops icon requests still waiting for the destroyed view; the downloader thread keeps
        // running until onDestroy.
        mIconDownloader.clearQueue();
        Log.d(TAG, "onDestroyView");
        mHandler.removeMessages(0);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mSiteScanReceiverRegistered) {
            // Unregistered through the activity it was registered with in handleFindDevices.
            getActivity().unregisterReceiver(mSiteScanReceiver);
            mSiteScanReceiverRegistered = false;
        }

        UpnpServiceProvider upnpServiceProvider = UpnpServiceProvider.get(getActivity());
        // onServiceDisconnected does not run on an unbind, so upnpService keeps the last binder
        // while the fragment is stopped.
        upnpServiceProvider.unbindService(serviceConnection);

        Log.d(TAG, "onStop");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the setup intent: ssid of the new device.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SETUP) {
             // SearchNewDeviceFragment returns the chosen SSID through this extra because
             // handleFindDevices set this fragment as its target with REQUEST_SETUP. The SSID is
             // kept in mTargetSSID so ConnectivityReceiver can tell when the phone has arrived.
             String new_device_name = (String) data.getSerializableExtra(SearchNewDeviceFragment.EXTRA_NEW_DEVICE_SSID);
            Log.d(TAG, "Now it's time to work on glueing setup with this ssid: " + new_device_name);

            mTargetSSID = new_device_name;
            mSwitchSSIDProgress = ProgressDialog.show(getActivity(), "Connecting", "Please wait while connecting to " + new_device_name);
            // Wifi connect to the new device.
            wifi_connect_to_ap(new_device_name, null);
        }

        // On any result, the scan receiver from handleFindDevices is unregistered and dropped, so
        // a later scan broadcast cannot open the finder dialog again.
        if (mSiteScanReceiverRegistered) {
            getActivity().unregisterReceiver(mSiteScanReceiver);
            mSiteScanReceiver = null;
            mSiteScanReceiverRegistered = false;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_wemo_controller, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                // Unlike onResume, refresh first removes every remote device so stale entries
                // vanish before the new searches answer. With no service bound, the item does
                // nothing but is still reported as handled.
                if (upnpService != null) {
                    ServiceType serviceType = new ServiceType("Belkin", "basicevent", 1);
                    Toast.makeText(getActivity(), R.string.refresh, Toast.LENGTH_LONG).show();
                    upnpService.getRegistry().removeAllRemoteDevices();
                    upnpService.getControlPoint().search();
                    upnpService.getControlPoint().search(new RootDeviceHeader());
                    upnpService.getControlPoint().search(new ServiceTypeHeader(serviceType));
                }
                return true;
            case R.id.menu_item_find_new:
                handleFindDevices();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Request code set on the finder dialog's target fragment and matched in onActivityResult.
     */
    private static final int REQUEST_SETUP = 0;

    /**
     * Shows a progress dialog, registers a receiver for scan results and then starts a Wi-Fi scan.
     * The receiver picks out candidate SSIDs and opens the finder dialog, whose choice comes back
     * through onActivityResult.
     */
    private void handleFindDevices() {
        WifiManager wifiManager = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        ProgressDialog searchProgressDialog = ProgressDialog.show(getActivity(), "Searching", "Please wait while looking for a unconfigured device...");
        mSiteScanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                List<ScanResult> results;
                ArrayList<String> candidates = new ArrayList<String>();

                Log.d(TAG, "Wifi Scan result onReceive");

                // The receiver is registered only for the scan-results action, but the dialog is
                // shown even if this check fails, in which case it lists no candidates.
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    results = wifiManager.getScanResults();
                    for (ScanResult result : results) {
                        Log.i(TAG, "SSID : " + result.SSID);
                        // Keeps SSIDs that contain either of the two marker substrings. For
                        // example, a scan listing four networks with one match yields a
                        // one-element array for the dialog.
                        if (result.SSID.contains("Wemo.") ||
                                result.SSID.contains("WeMo.")) {
                            Log.i(TAG, "Found " + result.SSID);
                            candidates.add(result.SSID);
                        }
                    }
                }

                // The receiver stays registered after this, until onActivityResult or onStop
                // unregisters it.
                searchProgressDialog.dismiss();
                String[] filteredResults = new String[candidates.size()];
                for (int i = 0; i < candidates.size(); i++) {
                    filteredResults[i] = candidates.get(i);
                }
                FragmentManager fm = getFragmentManager();
                SearchNewDeviceFragment dialog = SearchNewDeviceFragment.newInstance(filteredResults);
                // Makes the dialog report its choice to onActivityResult with REQUEST_SETUP.
                dialog.setTargetFragment(WemoControllerFragment.this, REQUEST_SETUP);
                dialog.show(fm, DIALOG_FINDNEW);
            }
        };

        getActivity().registerReceiver(mSiteScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mSiteScanReceiverRegistered = true;
        // Results arrive asynchronously as the SCAN_RESULTS_AVAILABLE_ACTION broadcast handled
        // above.
        wifiManager.startScan();
    }


    /*
     * If the device update is required, should be used.
     * For example, device online/offline, on/off, device name, etc.
     */
    private void setupAdapter (Boolean online){
        // Registry callbacks and broadcasts can arrive while the fragment is not attached. isAdded
        // stops them from using getActivity or the RecyclerView at that point.
        if (isAdded()) {
            Log.d(TAG, "setupAdapter()");
            DeviceLab devLab = DeviceLab.get(getActivity());

            List<UpnpDevice> devs;
            if (online)
                devs = devLab.getDevicesOnline();
            else
                devs = devLab.getDevices();

            // mAdapter is null on the first call and after onDestroyView. Otherwise the same
            // adapter is given the new list reference, which it holds directly and does not copy.
            if (mAdapter == null) {
                Log.d(TAG, "setupAdapter : mAdapter null");
                mAdapter = new DeviceAdapter(devs);
                mWemoControllerRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.setDevices(devs);
                Log.d(TAG, "setupAdapter : mAdapter not null");
                // update the dataset without creating a new adapter
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * When there is a change of what connected network, try to do search one more time.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * The SSID comes from NetworkInfo.getExtraInfo with its quotes stripped, so an extra info
         * of "Home" in quotes becomes Home, the unquoted form that mTargetSSID holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d (TAG, "Network connectivity changed...");
                NetworkInfo current_networkinfo = NetworkUtils.getConnectedNetworkInfo(context);
                if (NetworkUtils.isWifi(current_networkinfo)) {
                    String extra_info = current_networkinfo.getExtraInfo();
                    String current_ssid = extra_info != null ? extra_info.replace("\"", "") : null;

                    if (current_ssid != null) {
                        // The phone is on the access point chosen in the finder: it has connected.
                        if (mSwitchSSIDProgress != null && current_ssid.equals(mTargetSSID))
                            mSwitchSSIDProgress.dismiss();
                        if (upnpService != null) {
                            Log.d(TAG, "Search upnp devices in ConnectivityReceiver.onReceive...");
                            ServiceType serviceType = new ServiceType("Belkin", "basicevent", 1);
                            upnpService.getControlPoint().search();
                            upnpService.getControlPoint().search(new RootDeviceHeader());
                            upnpService.getControlPoint().search(new ServiceTypeHeader(serviceType));
                        }
                    }
                }
                // Runs on every connectivity change, Wi-Fi or not. DeviceLab is emptied and the
                // grid redrawn, so only devices that answer searches on the new network come back.
                DeviceLab.get(getActivity()).destroy(); //Clear the device connected to the previous wifi AP.
                setupAdapter(mViewOnline);
            }
        }
    }

    /**
     * Builds a WifiConfiguration for ssid; a null password gives an open network with key
     * management NONE. A saved network with the same quoted SSID is enabled by its id; otherwise
     * the configuration is added through addNetwork. The method then opens the system Wi-Fi
     * picker, and a null ssid does nothing.
     */
    public void wifi_connect_to_ap (String ssid, String password) {
        WifiManager wifiManager = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifi_configuration = new WifiConfiguration();
        Boolean config_found = false;
        boolean result;

        if (ssid != null) {
            // The platform stores SSIDs in double quotes, so ssid Abc becomes "Abc" in quotes,
            // which is the form compared against config.SSID below.
            wifi_configuration.SSID = String.format("\"%s\"", ssid);
            if (password != null)
                wifi_configuration.preSharedKey = String.format("\"%s\"", password);
            else
                wifi_configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                // Stops at the first saved network whose quoted SSID matches, taking its
                // networkId.
                if (wifi_configuration.SSID.equals(config.SSID)) {
                    wifi_configuration.networkId = config.networkId;
                    config_found = true;
                    break;
                }
            }
            if (config_found) {
                wifi_configuration.status = WifiConfiguration.Status.ENABLED;
                wifi_configuration.priority = 40;
                // Passing true asks the system to disable the other networks so this one is tried.
                wifiManager.enableNetwork(wifi_configuration.networkId, true);
            } else {
                result = wifiManager.getConfiguredNetworks().add(wifi_configuration);
                if (!result)
                    return;

                wifi_configuration.status = WifiConfiguration.Status.ENABLED;
                wifi_configuration.priority = 40;

                // addNetwork returns the new network id, or -1 if the platform rejects the
                // configuration.
                wifi_configuration.networkId = wifiManager.addNetwork(wifi_configuration);
            }

            /*
             * Open the Wi-Fi picker; the user has to choose the ssid manually.
             */
            Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
            // The picker opens on both branches, leaving the final choice of network to the user.
            startActivity(intent);
        }
    }

    /**
     * The home item shows only online devices and the dashboard item shows all of them. Any other
     * item returns false, so it is not shown as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mViewOnline = true;
                    setupAdapter(mViewOnline);
                    return true;
                case R.id.navigation_dashboard:
                    mViewOnline = false;
                    setupAdapter(mViewOnline);
                    return true;
            }
            return false;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder from the UPnP service implements AndroidUpnpService, which gives access
            // to the registry and the control point.
            upnpService = (AndroidUpnpService) service;

            // Getting ready for future device advertisements
            upnpService.getRegistry().addListener(registryListener);

            // Refresh device list
            for (Device d : upnpService.getRegistry().getDevices()) {
                registryListener.deviceAdded(d);
            }

            ServiceType serviceType = new ServiceType("Belkin", "basicevent", 1);
            upnpService.getControlPoint().search();
            upnpService.getControlPoint().search(new RootDeviceHeader());
            upnpService.getControlPoint().search(new ServiceTypeHeader(serviceType));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service connection is lost unexpectedly, not on the unbind in
            // onStop.
            upnpService = null;
            Log.d(TAG, "upnpservice disconnected");
        }
    };

    /**
     * Registry callbacks arrive on the UPnP library's threads. deviceAdded, deviceRemoved and the
     * failure toast therefore move their work to the UI thread with runOnUiThread.
     */
    private class upnpRegistryListener extends DefaultRegistryListener {

        @Override
        public void remoteDeviceDiscoveryStarted (Registry registry, RemoteDevice device) {
            Log.i(TAG, "remoteDeviceDiscoveryStarted");
            AndroidRouter upnp_router = (AndroidRouter) upnpService.get().getRouter();
            Log.d(TAG, "router extra info : " + upnp_router.getNetworkInfo().getExtraInfo());
            // deviceAdded runs here and again from remoteDeviceAdded, so one discovery hands the
            // same device over twice.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            "Discovery failed of '" + device.getDisplayString() + "': "
                                    + (ex != null ? ex.toString() : "Couldn't retrieve device/service descriptors"),
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            Log.i(TAG, device.getDisplayString() + " : remoteDeviceAdded");
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            Log.i(TAG, device.getDisplayString() + " : remoteDeviceRemoved" );
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            Log.i(TAG, device.getDisplayString() + " : localDeviceAdded");
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            Log.i(TAG, device.getDisplayString() + " : localDeviceRemoved");
            deviceRemoved(device);
        }

        /**
         * On the UI thread, wraps the device and reads the router's current SSID without quotes.
         * On an SSID with a marker substring, the phone is on an unconfigured device's own
         * network, so setup opens for this UDN. Otherwise the device goes into DeviceLab and the
         * list refreshes. An unknown SSID or missing service drops the device.
         */
        private void deviceAdded(Device device) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    UpnpDevice dev = new UpnpDevice(device, upnpService, mHandler);
                    String current_ssid = null;

                    if (upnpService != null) {
                        AndroidRouter upnp_router = (AndroidRouter) upnpService.get().getRouter();
                        String extra_info = upnp_router.getNetworkInfo().getExtraInfo();
                        current_ssid = extra_info != null ? extra_info.replace("\"", "") : null;
                    }

                    if (current_ssid != null) {
                        if (current_ssid.contains("Wemo.") || current_ssid.contains("WeMo.")) {
                            // Connected to an unconfigured device: start the setup screen.
                            Intent intent = DeviceSetupActivity.newInstance(getActivity(),
                                    dev.getDevUDN().getIdentifierString());
                            startActivity(intent);

                        } else {
                            DeviceLab devLab = DeviceLab.get(getActivity());
                            devLab.addDevice(dev);
                            setupAdapter(mViewOnline);
                        }
                    }
                }
            });
        }

        /**
         * Leaves DeviceLab untouched and only redraws, so the grid shows whatever DeviceLab now
         * returns for the current tab.
         */
        private void deviceRemoved(final Device device) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "deviceRemoved : " + device.toString());
                    setupAdapter(mViewOnline);
                }
            });
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
            super.remoteDeviceUpdated(registry, device);
        }

        @Override
        public void beforeShutdown(Registry registry) {
            super.beforeShutdown(registry);
            Log.d(TAG, "beforeShutdown");
        }

        @Override
        public void afterShutdown() {
            super.afterShutdown();
            Log.d(TAG, "afterShutdown");
        }

    }

    /**
     * Holds the list reference passed in by setupAdapter. setDevices only swaps that reference, so
     * the caller must call notifyDataSetChanged afterwards, as setupAdapter does.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {

        private List<UpnpDevice> mDeviceItems;

        public DeviceAdapter(List<UpnpDevice> items) {
            mDeviceItems = items;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_item_device, viewGroup, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            final UpnpDevice devItem = mDeviceItems.get(position);
            holder.bindDevice(devItem);

            // A download is queued once per device, and only after discovery and while no bitmap
            // is loaded. The flag is set only when a URL exists, so a device without an icon URL
            // is checked again on every bind.
            if (devItem.isDiscovered()) {
                String icon_url = devItem.getIconURL();
                // Queue the icon download once if no icon is loaded yet.
                if (devItem.getIconBitmap() == null && !devItem.getIconDownloadRequestSent()) {
                    Log.d(TAG, "Icon drawable for " + devItem.getDevUDN().getIdentifierString()+" null");
                    if (icon_url != null) {
                        mIconDownloader.queueIcon(devItem.getDevUDN(), icon_url);
                        devItem.setIconDownloadRequestSent(true);
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            return mDeviceItems.size();
        }

        public void setDevices(List<UpnpDevice> devices) {
            mDeviceItems = devices;
        }
    }

    /**
     * mDefaultTextColor is read from the name view before any colour change, so bindDevice and the
     * motion alert can restore the theme colour on the description line.
     */
    private class DeviceHolder extends RecyclerView.ViewHolder {

        private UpnpDevice mItem;
        private TextView mNameTextView;
        private TextView mDescTextView;
        private ToggleButton mToggleButton;
        private ImageView mIconView;
        private boolean mButtonChecked;
        private ColorStateList mDefaultTextColor;

        public DeviceHolder(View itemView) {
            super(itemView);
            mToggleButton = itemView.findViewById(R.id.fragment_device_item_image_view);
            mIconView = itemView.
                    findViewById(R.id.device_icon);
            mNameTextView = itemView.
                    findViewById(R.id.device_friendly_name);
            mDescTextView = itemView.
                    findViewById(R.id.device_description);

            mDefaultTextColor = mNameTextView.getTextColors();
        }

        /**
         * Holders are recycled between devices, so every bind resets the icon, colours, text and
         * click listeners, which may otherwise still belong to the previous device.
         */
        public void bindDevice (UpnpDevice item) {

            mItem = item;

            if (mItem.getIconBitmap() == null) {
                // A platform download icon stands in until the icon downloader delivers a bitmap.
                mIconView.setImageResource(android.R.drawable.stat_sys_download);
            } else {
                Drawable drawable = new BitmapDrawable(getResources(), mItem.getIconBitmap());
                mIconView.setImageDrawable(drawable);
            }

            mNameTextView.setTextColor(Color.BLACK);
            mNameTextView.setText(item.getDevName());

            final ViewTreeObserver vto = mNameTextView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the truncation runs once
                    // per bind after the name has been laid out.
                    mNameTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Limit the name to three lines, ending with an ellipsis.
                    if(mNameTextView.getLineCount() > 3) {
                        Log.d(TAG, "Line[" + mNameTextView.getLineCount() + "]" + mNameTextView.getText());
                        // getLineEnd(2) gives the end offset of the third line. For example, a
                        // five-line name whose third line ends at offset 60 is cut to its first 57
                        // characters plus three dots, giving 60 characters.
                        int lineEndIndex = mNameTextView.getLayout().getLineEnd(2);
                        String text = mNameTextView.getText().subSequence(0, lineEndIndex-3) + "...";
                        mNameTextView.setText(text);
                    }
                }
            });

            // Captured once per bind so the state listener can restore the host line after a
            // motion alert clears.
            final String hostinfo = mItem.getHost();

            mDescTextView.setTextColor(mDefaultTextColor);
            mDescTextView.setText(hostinfo);

            if (mItem.isDiscovered()) {
                Log.d (TAG, mItem.getDevName()+ " status : " + mItem.getCurrentState());
                // Sets the toggle from the device's current state before the click listener is
                // attached, so this setChecked does not fire it.
                mToggleButton.setChecked(mItem.getCurrentState());

                // Turn on or off
                mToggleButton.setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "setOnClickListener.onClick Pressed " + view.isPressed());
                        Log.d(TAG, "current state = " + mItem.getCurrentState());

                        String dev_type = mItem.getType();
                        Log.d(TAG, "device type : " + dev_type);
                        // ToggleButton has already flipped itself when onClick runs. Switchable
                        // types send the opposite of the current state, and any other type has its
                        // button set back to the current state, so a tap has no visible effect.
                        if (dev_type.equalsIgnoreCase("dimmer") ||
                                dev_type.equalsIgnoreCase("controllee") ||
                                dev_type.equalsIgnoreCase("socket") ||
                                dev_type.equalsIgnoreCase("insight") ||
                                dev_type.equalsIgnoreCase("lightswitch")) {
                            mItem.setBinaryState(!mItem.getCurrentState());
                        } else
                            mToggleButton.setChecked(mItem.getCurrentState());
                    }
                });

                // Set device listener to handle the state change
                mItem.setUpnpDeviceListener(new UpnpDevice.UpnpDeviceListener() {
                    @Override
                    public void onUpnpDeviceStateChange() {
                        mToggleButton.setChecked(mItem.getCurrentState());

                        String dev_type = mItem.getType();
                        if (dev_type.equalsIgnoreCase("netcamsensor") ||
                                dev_type.equalsIgnoreCase("sensor")) {
                            if (mItem.getCurrentState()) {
                                mToggleButton.setChecked(true);
                                mDescTextView.setText("Motion detected!");
                                mDescTextView.setTextColor(Color.RED);
                            } else {
                                mToggleButton.setChecked(false);
                                mDescTextView.setTextColor(mDefaultTextColor);
                                mDescTextView.setText(hostinfo);
                            }
                        } else if (dev_type.equalsIgnoreCase("dimmer")) {
                            mDescTextView.setText(hostinfo + " : " + mItem.getBrightness() + "%");
                        }
                    }
                });
            } else {
                // Undiscovered devices keep the toggle unchecked; every tap sets it back to false.
                mToggleButton.setChecked(false);
                mToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mToggleButton.setChecked(false);
                    }
                });
                mDescTextView.setText("not found yet...");
            }


            // mItem is read when the long press happens, so the detail screen opens for the device
            // most recently bound to this holder.
            mToggleButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.d (TAG, "DeviceHolder Long pressed");
                    Intent intent = WemoDeviceDetailActivity.newInstance(getActivity(),
                            mItem.getDevUDN().getIdentifierString());
                    startActivity(intent);
                    return true;
                }
            });
        }
    }
}
