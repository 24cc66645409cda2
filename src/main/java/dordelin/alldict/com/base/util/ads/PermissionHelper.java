/*
 * Checks whether the activity already holds a runtime permission and, if not, asks the system for
 * it. The returned boolean only reflects the state before the request, so a grant arrives later
 * through the activity's permission-result callback; false means a request dialog was started.
 */
package dordelin.alldict.com.base.util.ads;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    private static boolean checkOrRequestPermission(Activity activity, String permission) {
        boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 225);
        }
        return hasPermission;
    }

    public static boolean requestRecordAudio(Activity activity) {
        return checkOrRequestPermission(activity, Manifest.permission.RECORD_AUDIO);
    }
}
