// Stand-in for com.google.android.material.resources.TextAppearanceFontCallback, needed only by
// the decompiled com/google/android/material/internal/f_2. It lives in this package, not the
// decompiled "fonts": a "fonts/" folder on the class path hides Robolectric's system fonts.
package com.google.android.material.resources;

import android.graphics.Typeface;

public abstract class FontLoadCallback {
    public abstract void onFontLoadFailed(int reason);

    public abstract void onFontLoaded(Typeface typeface, boolean fontResolvedSynchronously);
}
