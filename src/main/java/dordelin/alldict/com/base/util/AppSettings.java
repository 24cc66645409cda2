package dordelin.alldict.com.base.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.prodict.ptes.R;

/**
 * The app's settings: the translation direction and, per language, whether speech is on. They are
 * read from the default shared preferences, which the settings screen writes, and read again
 * whenever those change; before the first getInstance the defaults hold.
 */
public class AppSettings {
    /** Language 0 is Portuguese and language 1 Spanish. */
    private static final String[] LANG_CODES = {"pt", "es"};
    private static final boolean[] speechEnabled = {true, true};
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener reloader = (prefs, key) -> load();
    private int langIndex;

    private AppSettings(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(reloader);
        load();
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    public void load() {
        langIndex = preferences.getInt("langIndex", 0);
        for (int i = 0; i < LANG_CODES.length; i++) {
            speechEnabled[i] = preferences.getBoolean("speech_" + LANG_CODES[i], true);
        }
    }

    /**
     * The translation direction: 0 translates language 0 into language 1, 1 the other way.
     */
    public int getLangIndex() {
        return langIndex;
    }

    public void setLangIndex(int langIndex) {
        preferences.edit().putInt("langIndex", langIndex).apply();
    }

    public static String getLangName(Context context, int i) {
        return context.getString(i == 0 ? R.string.language_pt : R.string.language_es);
    }

    public static String getLangCode(int i) {
        return LANG_CODES[i];
    }

    /**
     * The other language of the two: the language that a word of language i is translated into.
     */
    public static int toDbLangId(int i) {
        return 1 - i;
    }

    public static boolean isLanguageEnabled(int i) {
        return speechEnabled[i];
    }

    public static boolean isAllLanguages() {
        return isLanguageEnabled(0) && isLanguageEnabled(1);
    }

    public static boolean shouldShowInterstitial() {
        return true;
    }

    /**
     * Doubles single quotes, so the text can stand inside a quoted SQL string.
     */
    public static String escape(String text) {
        return text.replace("'", "''");
    }

    public String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
