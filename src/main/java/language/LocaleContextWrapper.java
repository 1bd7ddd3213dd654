package language;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import app.util.AppUtils;
import app.util.PrefsHelper;

import com.branonia.easytouch.EasyTouchApplication;

import java.util.Locale;

/**
 * Gives activities a base context whose configuration carries the chosen app language.
 */
public class LocaleContextWrapper extends ContextWrapper {

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * Makes the locale the process default at once; contexts wrapped from now on take it from the
     * stored LOCAL_POSITION_LANGUAGE, which the caller saves first.
     */
    public static void setLocale(Locale locale) {
        Locale.setDefault(locale);
    }

    public static Context wrap(Context base) {
        Locale locale = EasyTouchApplication.locales.get(PrefsHelper.getInt(AppUtils.getPrefs(base), "LOCAL_POSITION_LANGUAGE", 0));
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new LocaleContextWrapper(base.createConfigurationContext(configuration));
    }
}
