/*
 * Stand-in for the mobile ads service: nothing to start, and nothing goes to any network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
