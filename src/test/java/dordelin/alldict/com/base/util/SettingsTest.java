/*
 * Checks the reset entry of SettingsActivity. The reset helper changes both speech switches and
 * the language index, opens the reset dialog and presses confirm or cancel. assertSpeech then
 * checks that the stored preferences, AppSettings and the on-screen switches agree, with confirm
 * giving the defaults and cancel giving the changed values.
 */
package dordelin.alldict.com.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dordelin.alldict.com.base.ui.activity.SettingsActivity;
import testing.AppTest;

public class SettingsTest extends AppTest {
    /**
     * The application's default preferences, written before each activity is built and read back
     * afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SettingsActivity activity;

    /** Changes every setting, then opens the reset row's dialog and presses the button. */
    private void reset(int button) {
        // Written before the activity is built so that its switches load these changed values.
        prefs.edit().putBoolean("speech_pt", false).putBoolean("speech_es", false).putInt("langIndex", 1).commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.getListView();
        // Position 2 is the reset row, and clicking it shows the dialog that is fetched next.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        AlertDialog dialog = (AlertDialog) ((DialogPreference) activity.findPreference("reset")).getDialog();
        dialog.getButton(button).performClick();
        // Runs the main-looper work queued by the click before the dialog is checked as closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** Asserts the speech settings as stored, as the app reads them and as the screen shows them. */
    private void assertSpeech(boolean on, int langIndex) {
        AppSettings settings = AppSettings.getInstance(activity);
        assertEquals(langIndex, settings.getLangIndex());
        for (String lang : new String[] {"pt", "es"}) {
            // The default is the opposite of on, so the assert fails if the key was removed rather
            // than stored.
            assertEquals(on, prefs.getBoolean("speech_" + lang, !on));
            assertEquals(on, ((SwitchPreference) activity.findPreference("speech_" + lang)).isChecked());
        }
        // isAllLanguages is static and is read without a context.
        assertEquals(on, AppSettings.isAllLanguages());
    }

    @Test
    public void confirmRestoresDefaults() {
        reset(DialogInterface.BUTTON_POSITIVE);
        assertSpeech(true, 0);
    }

    @Test
    public void cancelChangesNothing() {
        reset(DialogInterface.BUTTON_NEGATIVE);
        assertSpeech(false, 1);
    }
}
