package com.branonia.screenrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner of the recorder settings. Fixed lists come from android:entries in the layout; the
 * others get an adapter (or null) from code.
 */
public class NamedSpinner extends Spinner {

    public interface OnItemSelectedListener {
        void onItemSelected(NamedSpinner view, int position);
    }

    public NamedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Positions outside the current list (such as -1 for "none found") leave the selection as it is.
     */
    public void setSelectedPosition(int position) {
        if (getAdapter() != null && position >= 0 && position < getAdapter().getCount()) {
            setSelection(position);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(NamedSpinner.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
