package dordelin.alldict.com.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps for itself, apart from the user's settings: the time the promo banner may
 * show again, the study language and the language filter of each exercise or screen.
 */
public class TimestampPrefs {
    private static TimestampPrefs instance;
    private final SharedPreferences preferences;

    private TimestampPrefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("timestamps", Context.MODE_PRIVATE);
    }

    public static TimestampPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new TimestampPrefs(context);
        }
        return instance;
    }

    /**
     * In seconds; 0 until set, so the first start shows the banner.
     */
    public long getNextBannerTime() {
        return preferences.getLong("nextBannerTime", 0);
    }

    public void setNextBannerTime(long seconds) {
        preferences.edit().putLong("nextBannerTime", seconds).apply();
    }

    public int getLangId() {
        return preferences.getInt("langId", 0);
    }

    /**
     * The language filter stored under a lesson type or a screen's class name; -1 when none.
     */
    public int findLangIndex(String key) {
        return preferences.getInt(key, -1);
    }
}
