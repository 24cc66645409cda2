package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's interstitial ad, under the names the app calls. Loading makes it
 * ready at once; showing it reports it closed again at once. No ad service is reached.
 */
public class h_2 {
    private String adUnitId;
    private b_2 listener;
    private boolean loaded;

    public h_2(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the listener. */
    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void a(AdRequest request) {
        loaded = true;
    }

    /** Whether the ad is loaded. */
    public boolean b() {
        return loaded;
    }

    /** Shows the ad; it is closed at once and reported so. */
    public void c() {
        loaded = false;
        if (listener != null) {
            listener.a();
        }
    }
}
