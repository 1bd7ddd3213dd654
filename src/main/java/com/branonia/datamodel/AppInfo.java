package com.branonia.datamodel;

import android.graphics.drawable.Drawable;

/**
 * An app as AppInfoAdapter lists it: its label and icon.
 */
public class AppInfo {
    private final CharSequence name;
    private final Drawable icon;

    public AppInfo(CharSequence name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public CharSequence getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
