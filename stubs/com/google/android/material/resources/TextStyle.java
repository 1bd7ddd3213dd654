// Stand-in for com.google.android.material.resources.TextAppearance, needed only by the
// decompiled com/google/android/material/internal/f_2: a typeface, size and colour put on a paint.
package com.google.android.material.resources;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextStyle {
    public Typeface typeface = Typeface.DEFAULT;
    public float textSize;
    public int textColor;

    public void applyMeasureState(Context context, TextPaint textPaint, FontLoadCallback callback) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
    }

    public void applyDrawState(Context context, TextPaint textPaint, FontLoadCallback callback) {
        applyMeasureState(context, textPaint, callback);
        textPaint.setColor(textColor);
    }
}
