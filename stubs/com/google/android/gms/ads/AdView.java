package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view, under the names the app calls: a plain view that
 * "loads" at once and tells its listener so. No ad service is reached.
 */
public class AdView extends View {
    private b_2 listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(b_2 listener) {
        this.listener = listener;
    }

    /** Loads the banner, then reports it loaded. */
    public void a(AdRequest request) {
        if (listener != null) {
            listener.d();
        }
    }

    /** Resumes the banner. */
    public void c() {
    }

    /** Destroys the banner. */
    public void a() {
        listener = null;
    }
}
