/*
 * Drives a networked UPnP device through joining a home Wi-Fi network, one UPnP action after
 * another on the device's WiFiSetup1 service. On creation the fragment binds the UPnP service,
 * listens to its registry and searches for the basicevent:1 service type. When the device whose
 * UDN came in the arguments appears, GetNetworkList fills a swipe-to-refresh list of access
 * points. Tapping one asks for a password, encrypts it with the device's MAC and serial number and
 * sends ConnectHomeNetwork, then polls GetNetworkStatus and ends with CloseSetup, which finishes
 * the activity. mState is shared by those action callbacks and a connectivity receiver, which
 * rejoins the device's SSID when the phone moves to another Wi-Fi and resumes the step mState
 * names.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenor.lot.wemocontroller.MetaInfo;
import com.pelvenor.lot.wemocontroller.R;
import com.pelvenor.lot.wemocontroller.UpnpServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.NetworkUtils;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * A simple {@link ListFragment} subclass.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener} to handle interaction events.
 */
public class DeviceSetupFragment extends ListFragment {
    /**
     * Argument key for the device's UDN identifier string; newInstance stores it and deviceAdded
     * compares each discovered device against it.
     */
    public static final String EXTRA_DEVICE_ID = "com.pelvenor.lot.wemocontroller.device_id";
    public static final String EXTRA_DEVICE_SSID = "com.pelvenor.lot.wemocontroller.device_ssid";

    private static final String TAG = "DeviceSetupFragment";

    /**
     * START is the state before connecting and after a rejected key; CONNECTION is set once
     * ConnectHomeNetwork answers, either way; NETSTATUS while GetNetworkStatus is outstanding;
     * CLOSE while CloseSetup is outstanding; DONE after CloseSetup succeeds.
     */
    enum SETUP_STATE { START, CONNECTION, NETSTATUS, CLOSE, DONE};

    /**
     * Written from UPnP callback threads and the UI thread, and read by ConnectivityReceiver to
     * pick which step to resume after a Wi-Fi change.
     */
    SETUP_STATE mState;
    /**
     * Backing list handed to APListAdapter; entries are changed only through the adapter, on the
     * UI thread.
     */
    private ArrayList<AccessPoint> mAccessPoints;
    private AndroidUpnpService mUpnpService;
    /**
     * One instance is kept so the same listener that onServiceConnected adds can be removed again
     * in onDestroy.
     */
    private upnpRegistryListener registryListener = new upnpRegistryListener();
    /**
     * Null until the device matching EXTRA_DEVICE_ID is reported. SiteSurvey checks for null, but
     * connectHomeNetwork, getNetworkStatus and closeSetup dereference it directly, so they must
     * only be reached after a survey has run on a found device.
     */
    private Device mDevice;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private WifiManager mWifiManager;
    private BroadcastReceiver mConnectivityReceiver;
    /**
     * Filled by getMetaInfo in the connect dialog; its MAC and serial number feed the password
     * encryption, and its SSID is what ConnectivityReceiver keeps the phone joined to.
     */
    private MetaInfo mMetaInfo;

    private OnFragmentInteractionListener mListener;

    /**
     * Binding callback. The listener is added before the already-known devices are replayed, so a
     * device registered between the snapshot and the search is still reported through the listener
     * and not lost.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mUpnpService = (AndroidUpnpService) service;
            // Refresh the list with all known devices
            mUpnpService.getRegistry().addListener(registryListener);
            for (Device device : mUpnpService.getRegistry().getDevices()) {
                registryListener.deviceAdded(device);
            }

            // Search target; only devices offering basicevent version 1 are asked to answer, and
            // their arrival reaches deviceAdded through the listener.
            ServiceType service_type = new ServiceType("Belkin", "basicevent", 1);
            mUpnpService.getControlPoint().search(new ServiceTypeHeader(service_type));
        }

        // Cleared so onDestroy skips removing the registry listener from a service that is gone.
        public void onServiceDisconnected(ComponentName className) {
            mUpnpService = null;
            Log.d(TAG, "upnpservice disconnected");
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment DeviceSetupFragment.
     */
    public static DeviceSetupFragment newInstance(String udn) {
        // The UDN is stored as a Serializable, and deviceAdded reads it back with getSerializable
        // to compare with each device's identifier string.
        DeviceSetupFragment fragment = new DeviceSetupFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_DEVICE_ID, udn);
        fragment.setArguments(args);
        return fragment;
    }

    public DeviceSetupFragment() {
        // Required empty public constructor
    }

    /**
     * Tells the swipe layout whether the list is scrolled away from its top. On API 14 and later
     * the view is asked whether it can scroll by -1, that is upward. Earlier, an empty list gives
     * false; otherwise the list counts as scrolled if the first visible position is above 0 or the
     * first child's top sits above the top padding. For example, with position 0, a child top of
     * -10 and padding 0 it returns true.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressWarnings("deprecation")
    private static boolean canListViewScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view's top
            // value
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0
                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs once per retained instance, so the service binding, the receiver registration and
        // the fresh START state are not repeated on rotation.
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mState, mDevice, the list and the binding alive across
        // configuration changes while a setup step is still in flight.
        setRetainInstance(true);

        UpnpServiceProvider.get(getActivity()).bindService(serviceConnection);

        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityReceiver = new ConnectivityReceiver();
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        getActivity().getApplicationContext().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mState = SETUP_STATE.START;

        mAccessPoints = new ArrayList<>();
        APListAdapter listAdapter = new APListAdapter(mAccessPoints);
        setListAdapter(listAdapter);

        mMetaInfo = new MetaInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps ListFragment's default content in a swipe layout. Because the instance is
        // retained, mDevice may already be set when the view is rebuilt, which picks the subtitle.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        ActionBar bar = activity.getSupportActionBar();
        if ( bar != null) {
            bar.setTitle("Setup");
            if (mDevice != null) {
                bar.setSubtitle(mDevice.getDisplayString());
            } else {
                bar.setSubtitle("Select AP to connect new device");
            }
            if (NavUtils.getParentActivityName(getActivity()) != null) {
                bar.setDisplayShowHomeEnabled(true);
            }
        }

        // Must be assigned here: onViewCreated calls setOnRefreshListener next, which dereferences
        // this field.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());

        // Add the list fragment's content view to the SwipeRefreshLayout, making sure that it fills
        // the SwipeRefreshLayout
        mSwipeRefreshLayout.addView(view,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);

        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     ViewGroup.LayoutParams.MATCH_PARENT));

        return mSwipeRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A pull reruns the site survey. Refreshing is cleared at once because SiteSurvey returns
        // before the answer arrives and shows its own progress dialog instead.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                // SiteSurvey() performs the actual data-refresh operation.
                SiteSurvey();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed only while the service is still bound. The unbind and the
        // unregister pair with the bind and register done in onCreate.
        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeListener(registryListener);
        }
        UpnpServiceProvider.get(getActivity()).unbindService(serviceConnection);
        getActivity().getApplicationContext().unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Opens a password dialog for the tapped access point; the final locals are captured by
        // the listeners below.
        final AccessPoint ap = (AccessPoint) l.getItemAtPosition(position);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(ap.toString());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.wifi_connect, null);
        builder.setView(dialogView);

        final EditText passwordTextView = dialogView.findViewById(R.id.wifi_password);

        CheckBox showPassword = dialogView.findViewById(R.id.showpassword_checkBox);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the transformation method moves the cursor, so both branches put it
                // back at the end of the text.
                if (isChecked) {
                    passwordTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordTextView.setSelection(passwordTextView.length());
                } else {
                    passwordTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordTextView.setSelection(passwordTextView.length());
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        // On Connect, the device's metadata is fetched through the bound service. Its MAC address
        // and serial number are passed with the typed password to Crypto.encrypt, and the result
        // goes to connectHomeNetwork together with the chosen access point.
        builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mMetaInfo.getMetaInfo(mDevice, mUpnpService);
                        String encrypted_password = Crypto.encrypt(passwordTextView.getText().toString(),
                                mMetaInfo.getMacAddr(), mMetaInfo.getSerialNumber());
                        connectHomeNetwork(ap, encrypted_password);
                    }
                });
            }
        });

        builder.show();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Asks the found device for the access points it can see. Nothing happens while the device,
     * its WiFiSetup1 service or the GetNetworkList action is missing. On success, the NetworkList
     * output is split on newlines and every line not containing "Page:" becomes one list entry;
     * for three lines where the first holds "Page:", AccessPointsAdded runs twice. The dialog is
     * dismissed on success and on failure.
     */
    private void SiteSurvey() {
        ServiceId serviceId = new ServiceId("Belkin", "WiFiSetup1");
        final Service wifiSetup;
        // Nothing to ask before the device is found.
        if (mDevice != null && (wifiSetup = mDevice.findService(serviceId)) != null) {
            Action siteScan = wifiSetup.getAction("GetNetworkList");
            if (siteScan == null) {
                Log.i(TAG, "no such action : GetNetworkList");
            } else {
                final ProgressDialog sitescanDialog = ProgressDialog.show(getActivity(), "Searching", "Please wait while retrieve AP list...");
                ActionInvocation getNetworkListInvocation = new ActionInvocation(siteScan);
                ActionCallback getNetworkListCallback = new ActionCallback(getNetworkListInvocation) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        sitescanDialog.dismiss();
                        String network_list = invocation.getOutput("NetworkList").getValue().toString();
                        Log.d(TAG, "GetNetworkList succeeded : \n" + network_list);
                        String[]lines = network_list.split("\n");
                        for (String line : lines) {
                            if (!line.contains("Page:")) {
                                AccessPointsAdded(line);
                            }
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        Log.d(TAG, "GetNetworkList failed");
                        sitescanDialog.dismiss();
                    }
                };
                // Runs asynchronously; both callbacks arrive on UPnP threads, which is why
                // AccessPointsAdded posts its list change to the UI thread.
                mUpnpService.getControlPoint().execute(getNetworkListCallback);
            }
        }
    }

    /**
     * Sends the chosen network to the device. The ssid, auth, encrypt and channel inputs come from
     * the AccessPoint and password is the encrypted text. If any value does not fit its action
     * argument, a toast is shown and no request or dialog is started.
     */
    private void connectHomeNetwork(AccessPoint ap, String password) {
        ServiceId serviceId = new ServiceId("Belkin", "WiFiSetup1");
        final Service wifiSetup;
        if ((wifiSetup = mDevice.findService(serviceId)) != null) {
            Action connectHomeNetwork = wifiSetup.getAction("ConnectHomeNetwork");
            if (connectHomeNetwork == null) {
                Log.i(TAG, "no such action : ConnectHomeNetwork");
            } else {
                ActionInvocation connectHomeNetworkInvocation = new ActionInvocation(connectHomeNetwork);
                try {
                    connectHomeNetworkInvocation.setInput("ssid", ap.getSSID());
                    connectHomeNetworkInvocation.setInput("auth", ap.getAuth());
                    connectHomeNetworkInvocation.setInput("password", password);
                    connectHomeNetworkInvocation.setInput("encrypt", ap.getCrypto());
                    connectHomeNetworkInvocation.setInput("channel", ap.getChannel());
                } catch (InvalidValueException e) {
                    Log.d(TAG, "Invalid action parameter!!??");
                    Toast.makeText(getActivity(), "Invalid access point : " + ap, Toast.LENGTH_LONG).show();
                    return;
                }
                final ProgressDialog connectHomeDialog = ProgressDialog.show(getActivity(), "Connecting", "Please wait while device connects to AP...");
                ActionCallback connectHomeNetworkCallback = new ActionCallback(connectHomeNetworkInvocation) {

                    @Override
                    public void success(ActionInvocation invocation) {
                        Log.d(TAG, "ConnectHomeNetwork succeeded : \n");
                        // Failure also sets CONNECTION, so a later Wi-Fi change on the device's
                        // SSID still makes ConnectivityReceiver poll the status.
                        mState = SETUP_STATE.CONNECTION;
                        connectHomeDialog.dismiss();
                        // Callbacks run on UPnP threads; the next step shows a dialog, so it runs on the UI thread.
                        getActivity().runOnUiThread(DeviceSetupFragment.this::getNetworkStatus);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        Log.d(TAG, "ConnectHomeNetwork failed");
                        mState = SETUP_STATE.CONNECTION;
                        connectHomeDialog.dismiss();
                    }
                };
                mUpnpService.getControlPoint().execute(connectHomeNetworkCallback);
            }
        }
    }

    /**
     * Polls whether the device reached the home network. NETSTATUS is set before the request so a
     * connectivity change during the call also re-polls. Status "1" moves on to closeSetup. "2"
     * shows the invalid-key alert and returns to START, so the receiver stops resuming. Any other
     * value, for example "0", sets CONNECTION and polls again at once. A failed call sets
     * CONNECTION and waits for the next connectivity broadcast.
     */
    private void getNetworkStatus() {
        ServiceId serviceId = new ServiceId("Belkin", "WiFiSetup1");
        final Service wifiSetup;
        if ((wifiSetup = mDevice.findService(serviceId)) != null) {
            Action getNetworkStatus = wifiSetup.getAction("GetNetworkStatus");
            if (getNetworkStatus == null) {
                Log.i(TAG, "no such action : GetNetworkStatus");
            } else {
                mState = SETUP_STATE.NETSTATUS;
                final ProgressDialog getNetworkStatusDialog = ProgressDialog.show(getActivity(), "Checking network", "Please wait while checking device network status...");
                Log.d(TAG, "getNetworkStatus : action invoke");
                ActionInvocation getNetworkStatusInvocation = new ActionInvocation(getNetworkStatus);
                ActionCallback getNetworkStatusCallback = new ActionCallback(getNetworkStatusInvocation) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        String network_status = invocation.getOutput("NetworkStatus").getValue().toString();
                        if (network_status.equals("1")) {
                            Log.d(TAG, "Network Status returned : 1");
                            getNetworkStatusDialog.dismiss();
                            Log.d(TAG, "calling closeSetup");
                            getActivity().runOnUiThread(DeviceSetupFragment.this::closeSetup);
                        } else if (network_status.equals("2")) {
                            Log.d(TAG, "Network Status returned : 2");
                            getNetworkStatusDialog.dismiss();
                            // unable to connect to home network
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Invalid key")
                                            .setMessage("Please verify the wifi password")
                                            .setPositiveButton("Close", null)
                                            .show();
                                }
                            });
                            mState = SETUP_STATE.START;
                        } else {
                            Log.d(TAG, "Network Status returned : " + network_status);
                            getNetworkStatusDialog.dismiss();
                            mState = SETUP_STATE.CONNECTION;
                            getActivity().runOnUiThread(DeviceSetupFragment.this::getNetworkStatus);
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        // Without another broadcast from ConnectivityReceiver, polling does not
                        // restart after a failed call.
                        mState = SETUP_STATE.CONNECTION;
                        Log.d(TAG, "getNetworkStatus failed");
                        getNetworkStatusDialog.dismiss();
                    }
                };
                mUpnpService.getControlPoint().execute(getNetworkStatusCallback);
            }
        }
    }

    /**
     * Ends setup on the device. CLOSE is set first so a connectivity change while the call is
     * pending, or after it fails, makes ConnectivityReceiver call closeSetup again. Success sets
     * DONE and finishes the hosting activity.
     */
    private void closeSetup() {
        ServiceId serviceId = new ServiceId("Belkin", "WiFiSetup1");
        final Service wifiSetup;
        if ((wifiSetup = mDevice.findService(serviceId)) != null) {
            Action closeSetup = wifiSetup.getAction("CloseSetup");
            if (closeSetup == null) {
                Log.i(TAG, "no such action : CloseSetup");
            } else {
                mState = SETUP_STATE.CLOSE;
                final ProgressDialog closeSetupDialog = ProgressDialog.show(getActivity(), "Finish setup", "Please wait while finish setup...");
                Log.d(TAG, "closeSetup invoke");
                ActionInvocation closeSetupInvocation = new ActionInvocation(closeSetup);
                ActionCallback closeSetupCallback = new ActionCallback(closeSetupInvocation) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        Log.d(TAG, "CloseSetup succeeded");
                        mState = SETUP_STATE.DONE;
                        closeSetupDialog.dismiss();
                        getActivity().finish();
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        Log.d(TAG, "CloseSetup failed");
                        closeSetupDialog.dismiss();
                    }
                };
                mUpnpService.getControlPoint().execute(closeSetupCallback);
            }
        }
    }

    /**
     * Turns every registry event into deviceAdded or deviceRemoved. Its methods run on registry
     * threads, so anything touching views is posted to the UI thread.
     */
    private class upnpRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            Log.i(TAG, "remoteDeviceDiscoveryStarted");
            // Relies on mUpnpService being set, which holds because the listener is only added
            // inside onServiceConnected.
            AndroidRouter router = (AndroidRouter)(mUpnpService.get().getRouter());
            Log.d(TAG, "router extra info : "+ router.getNetworkInfo().getExtraInfo());
            // deviceAdded runs here and again from remoteDeviceAdded, so SiteSurvey can run more
            // than once for the same device.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
            // The toast needs the UI thread; a null exception gets a fixed descriptor message.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(),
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
            Log.i(TAG, device.getDisplayString() + " : remoteDeviceRemoved");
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
         * Only a device whose UDN identifier string equals the EXTRA_DEVICE_ID argument is taken.
         * It becomes mDevice, and the survey is posted to the UI thread because it shows a
         * ProgressDialog.
         */
        private void deviceAdded(Device device) {
            // Only the device this screen was opened for is set up.
            if (!device.getIdentity().getUdn().getIdentifierString().equals(getArguments().getSerializable(EXTRA_DEVICE_ID)))
                return;
            mDevice = device;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SiteSurvey();
                }
            });
        }

        /**
         * Only logs; mDevice keeps pointing at the removed device.
         */
        private void deviceRemoved(final Device device) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "deviceRemoved : " + device.toString());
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
     * Adds or refreshes one access point on the UI thread, where adapter changes must happen.
     * getPosition matches with equals, so a rescan replaces an equal entry at the same index
     * instead of appending a duplicate: with [A, B] and a new B' equal to B, the position is 1, B
     * is removed and B' is inserted at 1, giving [A, B'].
     */
    private void AccessPointsAdded(String line) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessPoint ap = new AccessPoint(line);
                APListAdapter adapter = (APListAdapter) getListAdapter();
                int position = adapter.getPosition(ap);
                if (position >= 0) {
                    adapter.remove(ap);
                    adapter.insert(ap, position);
                } else {
                    adapter.add(ap);
                }
            }
        });
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout. Rows are recycled
     * through convertView and are inflated only when none is given.
     */
    private class APListAdapter extends ArrayAdapter<AccessPoint> {
        public APListAdapter(ArrayList<AccessPoint> accessPoint) {
            super(getActivity(), 0, accessPoint);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_accesspoint, null);
            }

            AccessPoint accessPoint = getItem(position);

            TextView ssidView = convertView.findViewById(R.id.list_ssid_textView);
            ssidView.setText(accessPoint.toString());

            ImageView wifi_icon = convertView.findViewById(R.id.wifi_image);
            // The raw signal strength is reduced to an image level from 0 to 4 for the Wi-Fi icon.
            wifi_icon.setImageLevel(getNormalizedLevel(accessPoint.getSignalStrength()));

            return convertView;
        }
    }

    /**
     * Maps a strength to an icon level by half-open ranges: 60 falls in 55 to 74 and gives 2, and
     * 25 gives 1. Any value outside 0 to 94, such as -5 or 95, falls to the final branch and gives
     * 4.
     */
    private int getNormalizedLevel(int level) {

        // use 0 to 24 -> 0
        // use 25 to 54 -> 1
        // use 55 to 74 -> 2
        // use 75 to 94 -> 3
        // anything else -> 4

        int actual_level = 0;

        if (level >=0 && level < 25) {
            actual_level = 0;
        } else if (level >= 25 && level < 55) {
            actual_level =  1;
        } else if (level >= 55 && level < 75) {
            actual_level =  2;
        } else if (level >= 75 && level < 95) {
            actual_level =  3;
        } else {
            actual_level =  4;
        }

        Log.e(getClass().getSimpleName(), "level " + actual_level);
        return actual_level;

    }


    /**
     * Implemented by the host activity, which onAttach enforces; onButtonPressed forwards a Uri
     * through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Points the phone at ssid. SSID and key are wrapped in double quotes as WifiConfiguration
     * expects, and a null password configures an open network. A saved network with the same
     * quoted SSID is reused through the networkId that wifi_network_exist copies in; otherwise the
     * network is added and a -1 id from addNetwork stops the method. It then enables that id with
     * disableOthers set to true and saves. A null ssid does nothing.
     */
    public void wifi_connect_to_ap(String ssid, String password) {
        WifiConfiguration wifi_configuration = new WifiConfiguration();

        if(ssid != null) {
            wifi_configuration.SSID = String.format("\"%s\"", ssid);
            // no password means an open network
            if (password != null) {
                wifi_configuration.preSharedKey = String.format("\"%s\"", password);
            } else {
                wifi_configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            if (wifi_network_exist(wifi_configuration)) {
                wifi_configuration.status = WifiConfiguration.Status.ENABLED;
                wifi_configuration.priority = 40;
            } else {
                boolean connStatus = mWifiManager.getConfiguredNetworks().add(wifi_configuration);
                if (!connStatus) return;
                wifi_configuration.status = WifiConfiguration.Status.ENABLED;
                wifi_configuration.priority = 40;
                wifi_configuration.networkId = mWifiManager.addNetwork(wifi_configuration);
                if (wifi_configuration.networkId == -1) return;
            }
            mWifiManager.enableNetwork(wifi_configuration.networkId, true);
            mWifiManager.saveConfiguration();
        }
    }

    /**
     * Compares quoted SSIDs against the saved networks. On the first match it writes that
     * network's id into conf as a side effect, which the caller then enables; with no match it
     * returns false and leaves conf's id unchanged.
     */
    private boolean wifi_network_exist(WifiConfiguration conf) {
        List<WifiConfiguration> wifi_list = mWifiManager.getConfiguredNetworks();
        boolean status = false;
        for (WifiConfiguration config : wifi_list) {
            if (conf.SSID.equals(config.SSID)) {
                conf.networkId = config.networkId;
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and the setup steps it
     * calls can show dialogs directly. It acts only when the phone is on Wi-Fi. If the connected
     * SSID differs from the device's quoted SSID, it asks to join the device's network as an open
     * one. Otherwise it resumes the step mState names: CONNECTION or NETSTATUS polls the status,
     * CLOSE retries closeSetup, and any other state only logs.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(TAG, "Network connectivity changed...");
                NetworkInfo networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
                if (NetworkUtils.isWifi(networkInfo)) {
                    String ssid_connected = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                    // The broadcast's extra info carries the SSID in quotes, so the stored SSID is
                    // quoted before comparing; an SSID Dev is compared as "Dev" with its quotes.
                    if (!String.format("\"%s\"", mMetaInfo.getSSID()).equals(ssid_connected)) {
                        wifi_connect_to_ap(mMetaInfo.getSSID(), null);
                    } else {
                        Log.d(TAG, "mState = " + mState);
                        if (mState == SETUP_STATE.CONNECTION || mState == SETUP_STATE.NETSTATUS) {
                            Log.d(TAG, "Calling getNetworkStatus");
                            getNetworkStatus();
                        } else if (mState == SETUP_STATE.CLOSE) {
                            closeSetup();
                        } else {
                            Log.d(TAG, "mState := " + mState);
                        }
                    }
                }
            }
        }
    }

    /*
     * The SwipeRefreshLayout will be used to wrap the fragment's ListView.
     */

    /**
     * Set the listener to be notified when a refresh is triggered via the swipe
     * gesture.
     */
    public void setOnRefreshListener(
            SwipeRefreshLayout.OnRefreshListener listener) {
        // Valid only after onCreateView has created mSwipeRefreshLayout; onViewCreated calls it
        // right after that point.
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Returns whether the {@link SwipeRefreshLayout} is currently refreshing or
     * not.
     *
     * @see SwipeRefreshLayout#isRefreshing()
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Notify the widget that refresh state has changed. Do not call this when
     * refresh is triggered by a swipe gesture.
     *
     * @see SwipeRefreshLayout#setRefreshing(boolean)
     * @param refreshing
     */
    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * @return The SwipeRefreshLayout being used by this Fragment.
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * This SwipeRefreshLayout subclass is required in order to handle when the
     * internal ListView (in the ListFragment) would like to scroll itself up.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Asked by SwipeRefreshLayout before a pull starts a refresh. Returning true lets the list
         * scroll up instead. While the list is hidden, for example when an empty adapter shows the
         * empty view, it returns false, so a pull still refreshes an empty list.
         */
        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();

            // Additional checks to make sure all work correctly
            if ((listView.getVisibility() == View.VISIBLE) && canListViewScrollUp(listView)) {
                return true;
            }
            return false;
        }
    }

}
