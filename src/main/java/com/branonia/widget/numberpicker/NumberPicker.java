package com.branonia.widget.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.branonia.easytouch.R;

/**
 * Number wheel whose range comes from the layout (npMin, npMax); the code only sets and reads
 * the value.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
        setMinValue(a.getInt(R.styleable.NumberPicker_npMin, 0));
        setMaxValue(a.getInt(R.styleable.NumberPicker_npMax, 0));
        a.recycle();
    }
}
