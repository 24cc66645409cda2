/*
 * Preference dialog that, when confirmed with the positive button, wipes every value in the app's
 * default shared preferences, writes back the defaults declared in the preference XML, and asks
 * the hosting settings screen to reload. Its context must be a SettingsActivity, because the
 * context is cast to one.
 */
package dordelin.alldict.com.base.util;

import dordelin.alldict.com.base.ui.activity.SettingsActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.prodict.ptes.R;

public class ResetDefDiagPref extends DialogPreference {
    protected Context context;

    public ResetDefDiagPref( Context context, AttributeSet attrs ) {
        super( context, attrs );
        this.context = context;
    }

    @Override
    public void onClick( DialogInterface dialog, int button ) {
        super.onClick( dialog, button );
        if ( button == DialogInterface.BUTTON_POSITIVE ) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.clear();
            // The clear is queued on the editor and runs when apply() is called, so it is applied
            // before the defaults are written.
            editor.apply();
            // Passing true re-reads the XML defaults even if they were applied before; since every
            // key was just cleared, each declared default is written again.
            PreferenceManager.setDefaultValues(context, R.xml.pref, true);
            ((SettingsActivity) context).reloadPreferences();
        }
    }
}
