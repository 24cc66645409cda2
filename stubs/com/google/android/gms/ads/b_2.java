package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's ad listener, under the names the app calls: a() when an ad is closed,
 * d() when an ad has loaded. Both do nothing until overridden.
 */
public abstract class b_2 {
    public void a() {
    }

    public void d() {
    }
}
