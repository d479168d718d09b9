/*
 * Hosts the device detail screen in a single-fragment activity: newInstance packs a UDN string
 * into the launch intent, and createFragment reads it back to build the detail fragment.
 */
package com.pelvenor.lot.wemocontroller;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class WemoDeviceDetailActivity extends SingleFragmentActivity {
    private static final String EXTRA_DEVICE_ID =
            "com.pelvenor.lot.wemocontroller.udn";

    public static Intent newInstance(Context packageContext, String udn) {
        Intent intent = new Intent(packageContext, WemoDeviceDetailActivity.class);
        intent.putExtra(EXTRA_DEVICE_ID, udn);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // A String extra is Serializable, so this cast returns the value stored by newInstance.
        String udn = (String) getIntent()
                .getSerializableExtra(EXTRA_DEVICE_ID);
        return WemoDeviceDetailFragment.newInstance(udn);
    }
}
