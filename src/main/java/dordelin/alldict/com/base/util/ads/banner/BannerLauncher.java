/*
 * Decides at construction whether to show the promo banner dialog: only on API 22 or higher, once
 * the stored next-show time has passed, and only when the device reports a connected network. The
 * next time is pushed one day ahead before the dialog is shown, so another launch within that day
 * shows nothing. The activity must be a MainActivity; any exception, including a failed cast, is
 * printed and swallowed.
 */
package dordelin.alldict.com.base.util.ads.banner;

import dordelin.alldict.com.base.ui.activity.MainActivity;
import dordelin.alldict.com.base.util.TimestampPrefs;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class BannerLauncher {
    Activity activity;

    public BannerLauncher(Activity activity) {
        this.activity = activity;

        try {
            if (Build.VERSION.SDK_INT >= 22) {
                if(isTimeToShowBanner() && isNetworkAvailable()) {
                    recordBannerShown();
                    BannerDialog dialog = new BannerDialog();
                    dialog.show(((MainActivity) activity).getSupportFragmentManager(), "Banner");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network counts as available only when an active network exists and reports
            // connected.
            return !(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected());
        } catch (Exception x) {
            // Treated as available when the state cannot be read
            return true;
        }
    }

    private Boolean isTimeToShowBanner() {
        long nextPromptTs = TimestampPrefs.getInstance(activity).getNextBannerTime();
        long currentTs = System.currentTimeMillis() / 1000;

        // Strict comparison in seconds: a stored time equal to now still waits.
        return nextPromptTs < currentTs;
    }

    private void recordBannerShown() {
        long timestampInOneDay = System.currentTimeMillis() / 1000 + 60 * 60 * 24;
        TimestampPrefs.getInstance(activity).setNextBannerTime(timestampInOneDay);
    }

}
