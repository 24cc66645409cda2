package dordelin.alldict.com.base.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.prodict.ptes.R;

/**
 * The settings screen: speech per language and the reset to defaults.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
    }

    /**
     * Shows the preferences again as they are stored now.
     */
    public void reloadPreferences() {
        getPreferenceScreen().removeAll();
        addPreferencesFromResource(R.xml.pref);
    }
}
