package com.branonia.util.dpreference;

import android.content.Context;

/**
 * The public preference store of the app: one named private SharedPreferences file, read and
 * written through PrefsHelper.
 */
public class AppSettings extends SharedPreferenceStore {

    public AppSettings(Context context, String prefName) {
        super(context, prefName);
    }
}
