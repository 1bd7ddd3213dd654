package com.branonia.easytouch;

import android.app.Application;

import app.util.AppUtils;
import app.util.PermissionUtils;
import app.util.PrefsHelper;

import com.branonia.util.dpreference.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds the shared preference store, the app languages and the floating button's look.
 */
public class EasyTouchApplication extends Application {
    public static AppSettings settings;

    /**
     * Indexed by the stored LOCAL_POSITION_LANGUAGE; English comes first, as position 0 is the
     * default.
     */
    public static List<Locale> locales = Arrays.asList(Locale.ENGLISH, new Locale("es"));
    public static List<Locale> supportedLocales = locales;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built over this application, not taken from AppUtils.getPrefs, which would hand back a
        // store left by an earlier application instance (as under a test host).
        settings = new AppSettings(this, "cleanerstudio.easytouch.virtualhomebutton.pref");
        PermissionUtils.init(this);
    }

    /**
     * The floating button icons; the stored icon position indexes this list.
     */
    public ArrayList<Integer> getDrawableList() {
        return new ArrayList<>(Arrays.asList(
                R.drawable.ic_touch_1,
                R.drawable.ic_touch_2,
                R.drawable.ic_touch_3,
                R.drawable.ic_touch_4));
    }

    /**
     * The floating menu colors (ARGB); the stored color position indexes this array.
     */
    public Integer[] getColorList() {
        return new Integer[]{0xCC000000, 0xCC37474F, 0xCC1565C0, 0xCC00897B, 0xCC2E7D32, 0xCCEF6C00, 0xCCC62828, 0xCC6A1B9A};
    }

    public int getSelectedColorPosition() {
        return PrefsHelper.getInt(AppUtils.getPrefs(this), "KEY_MENU_COLOR_POSITION", 0);
    }

    public void setSelectedColorPosition(int position) {
        PrefsHelper.putInt(AppUtils.getPrefs(this), "KEY_MENU_COLOR_POSITION", position);
    }

    /**
     * The menu setting is the color position picked in AppPickerDialog.
     */
    public void setMenuSetting(int position) {
        setSelectedColorPosition(position);
    }

    public int getIconPosition() {
        return PrefsHelper.getInt(AppUtils.getPrefs(this), "KEY_ICON_POSITION", 0);
    }

    public void setIconPosition(int position) {
        PrefsHelper.putInt(AppUtils.getPrefs(this), "KEY_ICON_POSITION", position);
    }

    public int getStatusMode() {
        return PrefsHelper.getInt(AppUtils.getPrefs(this), "KEY_STATUS_MODE", -1);
    }

    public void setStatusMode(int mode) {
        PrefsHelper.putInt(AppUtils.getPrefs(this), "KEY_STATUS_MODE", mode);
    }

    public int getSize() {
        return PrefsHelper.getInt(AppUtils.getPrefs(this), "KEY_ICON_SIZE", -1);
    }

    public void setSize(int size) {
        PrefsHelper.putInt(AppUtils.getPrefs(this), "KEY_ICON_SIZE", size);
    }

    public int getOpacity() {
        return PrefsHelper.getInt(AppUtils.getPrefs(this), "KEY_ICON_OPACITY", -1);
    }

    public void setOpacity(int opacity) {
        PrefsHelper.putInt(AppUtils.getPrefs(this), "KEY_ICON_OPACITY", opacity);
    }
}
