package app.util;

import com.branonia.util.dpreference.AppSettings;

/**
 * Static shortcuts over an AppSettings store; each getter returns its default for a missing key.
 */
public abstract class PrefsHelper {

    public static int getInt(AppSettings settings, String key, int defValue) {
        return settings.getInt(key, defValue);
    }

    public static void putInt(AppSettings settings, String key, int value) {
        settings.putInt(key, value);
    }

    public static boolean getBoolean(AppSettings settings, String key, boolean defValue) {
        return settings.getBoolean(key, defValue);
    }

    public static void putBoolean(AppSettings settings, String key, boolean value) {
        settings.putBoolean(key, value);
    }

    public static String getString(AppSettings settings, String key, String defValue) {
        return settings.getString(key, defValue);
    }

    public static void putString(AppSettings settings, String key, String value) {
        settings.putString(key, value);
    }
}
