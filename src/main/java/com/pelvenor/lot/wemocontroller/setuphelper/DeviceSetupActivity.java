/*
 * Hosts a DeviceSetupFragment for one device, identified by a UDN string carried in the launch
 * intent.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.pelvenor.lot.wemocontroller.SingleFragmentActivity;

public class DeviceSetupActivity extends SingleFragmentActivity
        implements DeviceSetupFragment.OnFragmentInteractionListener {

    private static final String EXTRA_DEVICE_ID =
        "com.pelvenor.lot.wemocontroller.device_id";
    private static final String EXTRA_DEVICE_SSID =
        "com.pelvenor.lot.wemocontroller.device_ssid";

    /**
     * Callers should start this activity through this intent. Launching it without EXTRA_DEVICE_ID
     * passes a null UDN to the fragment.
     */
    public static Intent newInstance(Context packageContext, String udn) {
        Intent intent = new Intent(packageContext, DeviceSetupActivity.class);
        intent.putExtra(EXTRA_DEVICE_ID, udn);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // getSerializableExtra can read the value because a String is Serializable, and the cast
        // restores the type that newInstance stored.
        String udn = (String)getIntent()
                .getSerializableExtra(EXTRA_DEVICE_ID);
        return DeviceSetupFragment.newInstance(udn);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
