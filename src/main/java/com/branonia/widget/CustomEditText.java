package com.branonia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.branonia.R;

import styleable.StyleableAttrs;

/**
 * EditText whose typeface comes from bundled font assets chosen by a styled attribute.
 */
public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        Typeface typeface;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.CUSTOM_EDIT_TEXT);
            // Font chosen by the index of the styled font attribute
            switch (typedArray.getInt(R.styleable.CustomEditText_customFont, 0)) {
                // A missing attribute reads as 0, giving Sans.ttf, the same as having no attrs;
                // any value above 3 gets SFProTextMedium.
                case 0:
                    // createFromAsset throws when the asset path is absent, so renaming a font
                    // file breaks inflation.
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Sans.ttf");
                    break;
                case 1:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFProTextLight.otf");
                    break;
                case 2:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFProTextUltralight.otf");
                    break;
                case 3:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFRegular.otf");
                    break;
                default:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFProTextMedium.otf");
                    break;
            }
            typedArray.recycle();
        } else {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Sans.ttf");
        }

        // Set after super so it replaces any typeface applied from XML.
        setTypeface(typeface);
    }

}
