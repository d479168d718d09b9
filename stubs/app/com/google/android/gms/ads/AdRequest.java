/*
 * Stand-in for the mobile ads service: a request that asks nothing of any network.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
