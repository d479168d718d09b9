/*
 * Wraps one UPnP device for the controller. It is either a live device found by the jUPnP control
 * point or an offline record built from stored fields, and mDiscovered tells the two apart. The
 * live constructor copies descriptor details and reads the network name from the Android router.
 * It then subscribes to the basicevent1 service, so incoming GENA events keep mBinaryState and
 * mDimLevel current. On/off, brightness and friendly-name requests go out as asynchronous SOAP
 * actions through the control point; their callbacks update the cached fields and reach the UI by
 * posting to the shared Handler. Getters answer from the cache, and identity rests only on the UDN
 * string.
 */
package com.pelvenor.lot.wemocontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDN;

public class UpnpDevice {
    static final String TAG = "UpnpDevice";
    /**
     * Value put in Message.what when a GetBinaryState reply arrives; it is the only message this
     * class sends to mHandler.
     */
    private static final int MESSAGE_EVENT = 0;

    /**
     * Optional: when null, state changes are still cached but nobody is notified. Every callback
     * posts to mHandler before calling it.
     */
    private UpnpDeviceListener mDeviceListener;

    public interface UpnpDeviceListener {
        void onUpnpDeviceStateChange();
    }

    /**
     * Only one listener is held, so a new call replaces the previous one.
     */
    public void setUpnpDeviceListener(UpnpDeviceListener listener) {
            mDeviceListener = listener;
    }

    /**
     * Stays null for records made by the seven-argument constructor; methods that dereference it
     * directly expect a discovered device.
     */
    private Device mDevice;
    private UDN mUDN;
    private String mName;
    private String mType;
    private String mSSID;
    private String mSerial;
    private String mModel;
    private String mManufacturer;
    private Bitmap mIconBitmap;
    private File mIconFile;
    private AndroidUpnpService mAndroidUpnpService;
    private boolean mIconDownloadRequestSent = false;
    private Handler mHandler;
    /**
     * Written by the subscription callbacks: true once established, false on failure or end.
     * endSubscribeBasicEvent only cancels while it is true.
     */
    private boolean mSubscribed;
    private boolean mBinaryState;
    private boolean mDiscovered;
    private SubscriptionCallback mSubCallback;
    /**
     * Brightness from 0 to 100 as reported by the device; offline records use -1. For live devices
     * it stays 0 until a GetBinaryState reply, a Brightness event or setBrightness sets it.
     */
    private int mDimLevel;

    /**
     * When upnpService is null, the SSID stays null and getSSID reports Unknown.
     */
    public UpnpDevice(Device device, AndroidUpnpService upnpService, Handler handler) {
        mDevice = device;
        mUDN = device.getIdentity().getUdn();
        mName = device.getDisplayString();
        // Keeps the lower-cased short name of the device type; for example, a type named
        // Controllee becomes controllee here and then socket on the next line.
        mType = mDevice.getType().getType().toLowerCase();
        if (mType.equalsIgnoreCase("controllee")) mType = "socket";
        mSerial = device.getDetails().getSerialNumber();
        mModel = device.getDetails().getModelDetails().getModelDescription();
        mManufacturer = device.getDetails().getManufacturerDetails().getManufacturer();

        if (upnpService != null) {
            AndroidRouter router = (AndroidRouter) upnpService.get().getRouter();
            // Wi-Fi network extra info carries the SSID in double quotes, and every quote
            // character is stripped; for example, "Home" becomes Home.
            mSSID = router.getNetworkInfo().getExtraInfo().replace("\"", "");
        }
        else
            mSSID = null;

        mAndroidUpnpService = upnpService;
        mIconBitmap = null;
        mHandler = handler;
        mSubscribed = false;
        mBinaryState = false;
        mDiscovered = true;
        // Subscribing here means events start arriving as soon as the object exists;
        // endSubscribeBasicEvent closes the subscription.
        subscribeBasicEvent();
        // Dimmers also query GetBinaryState at once, so the reply fills both the on/off state and
        // the brightness.
        if (mType.equalsIgnoreCase("dimmer"))
            getBinaryState();
    }

    /**
     * Builds an offline record from stored values, with no Device, no service and no subscription.
     * Only the plain-field getters and those that check mDiscovered work on it.
     */
    public UpnpDevice(UDN udn, String name, String ssid, String type, String serial, String model, String manufacturer) {
        mUDN = udn;
        mName = name;
        mSSID = ssid;
        mType = type;
        mSerial = serial;
        mModel = model;
        mManufacturer = manufacturer;
        mIconBitmap = null;
        mDiscovered = false;
        mBinaryState = false;
        mDimLevel = -1;
    }

    public UDN getDevUDN() {
        return mUDN;
    }

    public Device getDevice() { return mDevice; }

    public boolean getIconDownloadRequestSent() {
        return mIconDownloadRequestSent;
    }

    public void setIconDownloadRequestSent(boolean b) {
        mIconDownloadRequestSent = b;
    }

    /**
     * Decodes the cached PNG named by getIconFile. A missing file leaves mIconBitmap null, and so
     * does a file that BitmapFactory cannot decode, because decodeStream then returns null.
     */
    public void setIconBitmapFromFile(Context context) {

        try (FileInputStream inputStream = new FileInputStream(getIconFile(context))) {
            mIconBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Icon bitmap for " + mUDN.getIdentifierString() + " not found?");
            mIconBitmap = null;
        } catch (IOException e) {
            // closing the file failed; the bitmap is already read
        }
    }

    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    public void setIconBitmap(Bitmap bitmap) {
        mIconBitmap = bitmap;
    }

    /**
     * For example, a UDN identifier abc-123 gives ICON_abc-123.png.
     */
    public String getIconFilename() {
        return "ICON_" + mUDN.getIdentifierString() + ".png";
    }

    public File getIconFile(Context context) {
        File filesDir = context.getFilesDir();

        // A null files directory yields null instead of a File.
        return (filesDir == null) ? null : new File(filesDir, getIconFilename());
    }

    public AndroidUpnpService getUpnpService() {
        return mAndroidUpnpService;
    }

    public boolean isDiscovered() {
        return mDiscovered;
    }

    /**
     * Before the descriptor and its services are fully loaded, only a wait message is returned.
     * After that, the display string is followed by a blank line and then one service type per
     * line.
     */
    public String getDetailedMessage() {
        StringBuilder info = new StringBuilder();
        if (getDevice().isFullyHydrated()) {
            info.append(getDevice().getDisplayString());
            info.append("\n\n");
            for (Service service : getDevice().getServices()) {
                info.append(service.getServiceType()).append("\n");
            }
        } else {
            info.append("Device details are being discovered, please wait.");
        }

        return info.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpnpDevice that = (UpnpDevice) o;

        // Only the UDN identifiers are compared, so a live record and an offline record of the
        // same device are equal.
        return mUDN.getIdentifierString().equals(that.getDevUDN().getIdentifierString());
    }

    @Override
    public int hashCode() {
        // Must agree with equals(), which compares UDNs
        return mUDN.getIdentifierString().hashCode();
    }

    @Override
    public String toString() {
        // Shows the UDN identifier, not the name, wherever the object is printed.
        return mUDN.getIdentifierString();
    }

    public String getDevName() {
        // Live devices prefer the descriptor's friendly name and fall back to the display string.
        // The name stored by setFriendlyName therefore shows here only when mDiscovered is false.
        if (mDiscovered)
            return (getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null
                    ? getDevice().getDetails().getFriendlyName() : getDevice().getDisplayString());
        else
            return mName;
    }

    public void getIcon() {
        mDevice.hasIcons();
    }

    /**
     * Status strings are returned in place of a host while the device is still loading or when it
     * is offline. The cast assumes a remote device identity.
     */
    public String getHost() {
        if (mDiscovered) {
            if (mDevice.isFullyHydrated()) {
                RemoteDeviceIdentity deviceIdentity = (RemoteDeviceIdentity) mDevice.getIdentity();
                return deviceIdentity.getDescriptorURL().getHost();
            } else {
                return "discovering...";
            }
        } else {
            return "Unavailable...";
        }
    }

    public String getIconURL(){
        if (this.isDiscovered()) {
            Icon[] icons = mDevice.getIcons();
            RemoteDeviceIdentity deviceIdentity = (RemoteDeviceIdentity) mDevice.getIdentity();

            if (icons.length > 0){
                try {
                    URL url = new URL(deviceIdentity.getDescriptorURL().getProtocol(),
                            deviceIdentity.getDescriptorURL().getHost(),
                            deviceIdentity.getDescriptorURL().getPort(),
                            icons[0].getUri().toString());
                    return url.toString();
                }
                catch (MalformedURLException e) {
                }
            }
        }

        return null;
    }

    public boolean getCurrentState() {
        return mBinaryState;
    }

    public int getBrightness() {
        return mDimLevel;
    }

    /**
     * Ignores values outside 0 to 100 and devices that are not fully hydrated. mDimLevel is set
     * before the request is sent, so getBrightness returns the new level even if the request
     * fails. The current on/off state is sent along with it, so the switch stays where it is.
     */
    public void setBrightness(int b) {
        if (b > 100 || b < 0)
            return;

        if (!mDevice.isFullyHydrated())
            return;

        mDimLevel = b;

        ServiceId serviceId = new ServiceId("Belkin", "basicevent1");
        Service svc = this.getDevice().findService(serviceId);
        // A device without the basicevent1 service makes this method do nothing after the cache
        // update above.
        if (svc != null) {
            Action action = svc.getAction("SetBinaryState");

            if(action == null) {
                Log.i(TAG, "no such action : SetBinaryState");
                return;
            }

            ActionInvocation setBinaryStateProperty = new ActionInvocation(action);
            // Throws InvalidValueException if the value is of wrong type
            try {
                setBinaryStateProperty.setInput("BinaryState", mBinaryState ? "1" : "0");
                setBinaryStateProperty.setInput("brightness", String.valueOf(b));
            } catch (InvalidValueException ive) {
                Log.d(TAG, "SetBinaryState BinaryState not found");
            }

            ActionCallback actionCallback = new ActionCallback(setBinaryStateProperty) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.d(TAG, getDevName() + " SetBinaryState succeeded");
                    Log.d(TAG, "invocation.getInput " + invocation.getInput("BinaryState").toString());
                    // The state is taken from the input that was sent, not from anything the
                    // device answered.
                    mBinaryState = invocation.getInput("BinaryState").toString().equalsIgnoreCase("1");

                    String brightness = invocation.getOutput("brightness").toString();
                    // The brightness is parsed from the action output text; for example, "45"
                    // becomes 45.
                    mDimLevel = Integer.valueOf(brightness);

                    if (null != mDeviceListener) {
                        // Posting moves the listener call onto the Handler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onUpnpDeviceStateChange();
                            }
                        });
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.d(TAG, getDevName() + " setBrightness failed");
                    // Failure also notifies the listener; at that point the cached brightness
                    // still holds the requested level.
                    if (null != mDeviceListener) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onUpnpDeviceStateChange();
                            }
                        });
                    }
                }
            };

            // execute returns at once and success or failure runs later, so the log below does not
            // mean the change was applied.
            mAndroidUpnpService.getControlPoint().execute(actionCallback);
            Log.d(TAG, "setBrightness finished");
        }
    }

    public String getSSID() {
        return mSSID == null ? "Unknown" : mSSID;
    }

    public String getType() {
        return mType == null ? "unknown" : mType;
    }

    public String getSerial() { return mSerial == null ? "unknown" : mSerial; }

    public String getModel() { return mModel == null ? "unknown" : mModel; }

    public String getManufacturer() { return mManufacturer == null ? "unknown" : mManufacturer; }

    /**
     * Returns the cached value straight away, before the request below is answered. The fresh
     * state arrives later and is announced by a MESSAGE_EVENT message rather than the listener. A
     * missing GetBinaryState action resets the cache to false, while a missing service leaves it
     * unchanged.
     */
    public boolean getBinaryState() {
        ServiceId serviceId = new ServiceId("Belkin", "basicevent1");
        Service svc = getDevice().findService(serviceId);
        if(svc != null){
            Action action = svc.getAction("GetBinaryState");

            if(action == null){
                Log.i(TAG, "no such action : GetBinaryState");
                mBinaryState = false;
                return mBinaryState;
            }

            ActionInvocation getBinaryStateProperty = new ActionInvocation(action);

            ActionCallback actionCallback = new ActionCallback(getBinaryStateProperty) {
                @Override
                public void success(ActionInvocation invocation) {
                    // Only the value "1" counts as on; any other value counts as off.
                    mBinaryState = invocation.getOutput("BinaryState").getValue().equals("1");
                    Log.d(TAG, getDevName() + " GetBinaryState succeeded : BinaryState " + mBinaryState);
                    Log.d(TAG, getDevName() + " mBinaryState " + getCurrentState());
                    String brightness = invocation.getOutput("brightness").getValue().toString();
                    // Brightness is read from the same reply, so this also refreshes mDimLevel.
                    mDimLevel = Integer.parseInt(brightness);

                    // obtainMessage gives a Message already bound to mHandler; its what field
                    // carries MESSAGE_EVENT.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MESSAGE_EVENT;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.d(TAG, getDevName() + " GetBinaryState failed");
                }
            };

            mAndroidUpnpService.getControlPoint().execute(actionCallback);
        }

        return mBinaryState;
    }

    /**
     * Does nothing when the cache already matches the requested state or the device is still
     * loading. The cache changes only when the action succeeds, and a failure notifies nobody.
     */
    public void setBinaryState(boolean state) {
        if (mBinaryState == state) return;

        if (!mDevice.isFullyHydrated())
            return;

        ServiceId serviceId = new ServiceId("Belkin", "basicevent1");
        Service svc = this.getDevice().findService(serviceId);
        if(svc != null){
            Action action = svc.getAction("SetBinaryState");

            if(action == null) {
                Log.i(TAG, "no such action : SetBinaryState");
                return;
            }

            ActionInvocation setBinaryStateProperty = new ActionInvocation(action);
            // Throws InvalidValueException if the value is of wrong type
            try {
                setBinaryStateProperty.setInput("BinaryState", state ? "1" : "0");
            } catch (InvalidValueException ive) {
                Log.d(TAG, "SetBinaryState BinaryState not found");
            }

            ActionCallback actionCallback = new ActionCallback(setBinaryStateProperty) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.d(TAG, getDevName() + " SetBinaryState succeeded");
                    Log.d(TAG, "invocation.getInput " + invocation.getInput("BinaryState").toString());
                    // As in setBrightness, the new state comes from the sent input.
                    mBinaryState = invocation.getInput("BinaryState").toString().equalsIgnoreCase("1");

                    if (null != mDeviceListener) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onUpnpDeviceStateChange();
                            }
                        });
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.d(TAG, getDevName() + " SetBinaryState failed");
                }
            };

            mAndroidUpnpService.getControlPoint().execute(actionCallback);
            Log.d(TAG, "setBinaryState finished");
        }
    }

    /**
     * Sends ChangeFriendlyName and stores the name in mName on both success and failure; no
     * listener is notified.
     */
    public void setFriendlyName(final String friendlyName) {
        if (!mDevice.isFullyHydrated())
            return;

        ServiceId serviceId = new ServiceId("Belkin", "basicevent1");
        Service svc = this.getDevice().findService(serviceId);
        if(svc != null){
            Action action = svc.getAction("ChangeFriendlyName");

            if(action == null) {
                Log.i(TAG, "no such action : ChangeFriendlyName");
                return;
            }

            ActionInvocation setFriendlyNameProperty = new ActionInvocation(action);
            // Throws InvalidValueException if the value is of wrong type
            setFriendlyNameProperty.setInput("FriendlyName", friendlyName);

            ActionCallback actionCallback = new ActionCallback(setFriendlyNameProperty) {
                @Override
                public void success(ActionInvocation invocation) {
                    mName = friendlyName;
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    // Cling rejects the device's SOAP response, so a failure still means the name was changed
                    Log.d(TAG, "setFriendlyName wasn't failed, cling doesn't like SOAP XML response");
                    mName = friendlyName;
                }
            };

            mAndroidUpnpService.getControlPoint().execute(actionCallback);
        }
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setSubscribed(boolean b) {
        mSubscribed = b;
    }

    /**
     * Requests a 600-second GENA subscription to basicevent1 and keeps the callback in
     * mSubCallback so endSubscribeBasicEvent can end it. A device without that service gets no
     * subscription, and mSubscribed stays false.
     */
    public void subscribeBasicEvent() {
        ServiceId serviceId = new ServiceId("Belkin", "basicevent1");
        Service svc = getDevice().findService(serviceId);
        if (svc != null) {
            mSubCallback = new SubscriptionCallback(svc, 600) {
                @Override
                public void established(GENASubscription sub) {
                    Log.d(TAG, sub.getService().getDevice().toString() + " Established: " + sub.getSubscriptionId());
                    mSubscribed = true;
                }

                protected void failed(GENASubscription sub,
                                      UpnpResponse responseStatus,
                                      Exception exception,
                                      String defaultMsg) {
                    // sub may be null here, so it is checked before logging.
                    if (sub != null)
                        Log.d(TAG, sub.getService().getDevice().toString() + " : " + defaultMsg);
                    mSubscribed = false;
                }

                public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                    mSubscribed = false;
                }

                public void eventReceived(GENASubscription sub) {
                    Log.d(TAG, sub.getService().getDevice().toString() + " Event: " + sub.getCurrentSequence().getValue());

                    // Each event carries the current values of the evented state variables, keyed
                    // by name. A variable absent from the map leaves its cached field untouched.
                    Map<String, StateVariableValue> values = sub.getCurrentValues();
                    Log.d(TAG, sub.getService().getDevice().getDisplayString() + " Status is: " + values.toString());

                    if (values.containsKey("BinaryState")) {
                        StateVariableValue status = values.get("BinaryState");
                        Log.d(TAG, "Device Type : " + sub.getService().getDevice().getType().toString());
                        // For devices whose short type name is exactly insight, only the first
                        // character is checked, and '8' or '1' counts as on; for example, a value
                        // starting with 8 gives true. Other types need the whole value to equal
                        // "1".
                        if (sub.getService().getDevice().getType().getType().equals("insight")) {
                            Log.d(TAG, "charat(0) = " + status.getValue().toString().charAt(0));
                            if (status.getValue().toString().charAt(0) == '8' || status.getValue().toString().charAt(0) == '1')
                                mBinaryState = true;
                            else
                                mBinaryState = false;
                        }
                        else
                            mBinaryState = status.getValue().equals("1");

                        if (null != mDeviceListener) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onUpnpDeviceStateChange();
                                }
                            });
                        }
                    }

                    // The key here is Brightness with a capital B, unlike the brightness argument
                    // used by the actions.
                    if (values.containsKey("Brightness")) {
                        String brightness = values.get("Brightness").getValue().toString();
                        Log.d(TAG, "brightness changed to --> " + brightness);
                        mDimLevel = Integer.parseInt(brightness);

                        // BinaryState and Brightness each post their own notification, so one
                        // event carrying both keys calls the listener twice.
                        if (null != mDeviceListener) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onUpnpDeviceStateChange();
                                }
                            });
                        }
                    }
                }

                public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                    Log.d(TAG, sub.getService().getDevice().toString() + " Missed events: " + numberOfMissedEvents);
                }

                protected void invalidMessage(RemoteGENASubscription sub,
                                              UnsupportedDataException ex) {
                }
            };

            mAndroidUpnpService.getControlPoint().execute(mSubCallback);
        }
    }

    /**
     * Cancels only when the subscription is marked established, so a pending or failed one is not
     * ended here. The flag is cleared at once instead of waiting for ended().
     */
    public void endSubscribeBasicEvent() {
        if (mSubscribed) {
            mSubCallback.end();
            mSubscribed = false;
        }
    }
}
