package com.branonia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.branonia.R;

import styleable.StyleableAttrs;

/**
 * TextView whose typeface comes from bundled font assets picked by a styled attribute.
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        Typeface typeface;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.CUSTOM_TEXT_VIEW);
            // Font chosen by the index of the styled font attribute
            switch (typedArray.getInt(R.styleable.CustomTextView_customFont, 0)) {
                // An absent attribute reads as 0 and yields Sans.ttf, as with null attrs; values
                // above 3 yield SFProTextMedium.
                case 0:
                    // createFromAsset throws if the asset path does not exist, so each file name
                    // must match the assets folder.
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
            setTypeface(typeface);
            typedArray.recycle();
        } else {
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Sans.ttf"));
        }
    }
}
