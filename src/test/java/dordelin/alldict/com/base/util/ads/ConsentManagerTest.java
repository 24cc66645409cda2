/*
 * Starts MainActivity with and without a stored consent status and checks the consent form shown
 * at start. The start helper pushes the banner time far ahead, optionally stores a status, builds
 * the activity and returns the latest alert dialog, or null when none was shown. The choose helper
 * answers that form with one of its three buttons and returns the status it stored.
 */
package dordelin.alldict.com.base.util.ads;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.prodict.ptes.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dordelin.alldict.com.base.ui.activity.MainActivity;
import testing.AppTest;

public class ConsentManagerTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private AlertDialog start(String stored) {
        // The banner is not due, so the start shows only what consent asks for.
        app.getSharedPreferences("timestamps", 0).edit().putLong("nextBannerTime", Long.MAX_VALUE).commit();
        // A null argument leaves the consent store empty, as on a first start.
        if (stored != null) {
            app.getSharedPreferences("consent", 0).edit().putString("status", stored).commit();
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the first-start form with the button and returns the status then stored. */
    private String choose(int button) {
        AlertDialog form = start(null);
        // All three answers must be offered before one is chosen.
        for (int b : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
            assertEquals(View.VISIBLE, form.getButton(b).getVisibility());
        }
        form.getButton(button).performClick();
        // Runs the work queued by the click so the form is dismissed and the status is written
        // before both are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());
        return app.getSharedPreferences("consent", 0).getString("status", null);
    }

    @Test
    public void nonPersonalizedIsStored() {
        assertEquals("NON_PERSONALIZED", choose(BUTTON_NEGATIVE));
        // The non-personalized answer stores its status and opens nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void adFreeOpensPrivacyPolicy() {
        // The stored status is not checked here. The ad-free answer must open the privacy policy
        // URL in a view intent.
        choose(BUTTON_NEUTRAL);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), intent.getDataString());
    }

    @Test
    public void personalizedDoesNothingMore() {
        assertEquals("PERSONALIZED", choose(BUTTON_POSITIVE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storedChoiceShowsNoForm() {
        // An already stored status suppresses the form, so no alert dialog exists.
        assertNull(start("NON_PERSONALIZED"));
    }
}
