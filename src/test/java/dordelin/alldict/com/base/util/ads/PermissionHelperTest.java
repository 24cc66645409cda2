/*
 * Checks PermissionHelper.requestRecordAudio on a plain Activity. It answers true without any
 * request when RECORD_AUDIO is already granted; otherwise it answers false and asks for that
 * single permission with request code 225.
 */
package dordelin.alldict.com.base.util.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import testing.AppTest;

public class PermissionHelperTest extends AppTest {
    @Test
    public void grantedAnswersTrue() {
        // Granting on the application before the activity is built makes the check pass, so no
        // request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PermissionHelper.requestRecordAudio(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingIsAskedForWithCode225() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With nothing granted, the helper must request the permission and report false.
        assertFalse(PermissionHelper.requestRecordAudio(activity));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(225, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
    }
}
