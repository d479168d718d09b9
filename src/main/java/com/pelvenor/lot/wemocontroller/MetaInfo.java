/*
 * Fetches a device's metadata by invoking its GetMetaInfo UPnP action and keeps the parsed fields.
 * getMetaInfo runs the action synchronously on the calling thread through the control point of the
 * given service. It splits the pipe-separated result into six fields exposed by the getters. If
 * the service or action is absent, or the call or parsing fails, the fields keep their previous
 * values, which are null on a new object.
 */
package com.pelvenor.lot.wemocontroller;

import android.util.Log;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceId;

public class MetaInfo {

    private static final String TAG = "MetaInfo";

    private String mMacAddr;
    private String mSerialNumber;
    private String mSKU;
    private String mFirmwareVersion;
    private String mSSID;
    private String mDeviceType;

    public MetaInfo() {

    }

    /**
     * get Metadata of the wemo device
     *
     * - Service ID = "Belkin:metainfo1"
     *      - Action "GetMetaInfo"
     * - mac addr is included in the meta info in string format
     *
     * @param dev - Device from cling
     * @param service - cling service
     */
    public void getMetaInfo(Device dev, AndroidUpnpService service) {
        // If the device has no service with this id, the method returns without doing anything.
        ServiceId serviceId = new ServiceId("Belkin", "metainfo1");
        Service metainfo = dev.findService(serviceId);
        if (metainfo != null) {
            Action metainfoAction = metainfo.getAction("GetMetaInfo");
            if (metainfoAction == null) {
                Log.i(TAG, "no such action : GetMetaInfo");
            }
            else {
                // Get meta info
                ActionInvocation getMetaInfoInvocation = new ActionInvocation(metainfoAction);
                try {
                    ActionCallback getMetaInfoAction = new ActionCallback.Default(getMetaInfoInvocation, service.getControlPoint());
                    // run() executes the invocation on the calling thread and blocks, so the
                    // output is available on the next line once it returns.
                    getMetaInfoAction.run();
                    String metaInfo = getMetaInfoInvocation.getOutput("MetaInfo").getValue().toString();
                    Log.d(TAG, "MetaInfo : " + metaInfo);
                    // mac|serial|sku|firmware|ssid|type
                    String[] tokens = metaInfo.split("\\|");
                    // With fewer than six tokens an index exception is thrown part way, leaving
                    // the earlier fields updated and the rest unchanged. Trailing empty fields
                    // count here, since split drops them.
                    mMacAddr = tokens[0];
                    mSerialNumber = tokens[1];
                    mSKU = tokens[2];
                    mFirmwareVersion = tokens[3];
                    mSSID = tokens[4];
                    mDeviceType = tokens[5];

                } catch (Exception ex) {
                    Log.e(TAG, "GetMetaInfo failed : " + getMetaInfoInvocation.getFailure(), ex);
                }
            }
        }
    }


    //getters

    public String getMacAddr() {
        // Each getter returns null until a getMetaInfo call has assigned its field.
        return mMacAddr;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getSKU() {
        return mSKU;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getSSID() {
        return mSSID;
    }

    public String getDeviceType() {
        return mDeviceType;
    }
}
