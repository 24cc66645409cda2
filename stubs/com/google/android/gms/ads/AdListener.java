package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's ad listener: onAdClosed() when an ad is closed, onAdLoaded() when an
 * ad has loaded. Both do nothing until overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
