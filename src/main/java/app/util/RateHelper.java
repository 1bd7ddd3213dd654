package app.util;

import android.app.Activity;

import com.branonia.util.dpreference.AppSettings;

/**
 * Decides whether leaving the main screen should ask for a rating.
 */
public abstract class RateHelper {

    /**
     * Not after a low rating, and not in the first recorded use (total_time_use_app starts at 1,
     * as in MainActivity). A five-star rating is checked by the caller.
     */
    public static boolean shouldShowRate(Activity activity) {
        AppSettings prefs = AppUtils.getPrefs(activity);
        if (PrefsHelper.getBoolean(prefs, "is_user_rate_app_bad", false)) {
            return false;
        }
        return PrefsHelper.getInt(prefs, "total_time_use_app", 1) > 1;
    }
}
