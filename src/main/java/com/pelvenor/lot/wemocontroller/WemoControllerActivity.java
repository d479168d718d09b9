/*
 * Shows WemoControllerFragment.newInstance() through SingleFragmentActivity's one-fragment
 * container.
 */
package com.pelvenor.lot.wemocontroller;

import android.support.v4.app.Fragment;

public class WemoControllerActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return WemoControllerFragment.newInstance();
    }
}
