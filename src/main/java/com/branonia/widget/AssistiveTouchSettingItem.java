package com.branonia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.branonia.R;

import styleable.StyleableAttrs;

/**
 * Settings row built from item_assistive_touch_setting. The XML flags decide which of switch,
 * subtitle and indicator appear, because this class only ever sets them VISIBLE.
 */
public class AssistiveTouchSettingItem extends RelativeLayout {
    private ImageView indicatorView;
    private ImageView iconView;
    private TextView titleView;
    private SwitchButton switchButton;
    private TextView subtitleView;
    private String title;
    private boolean showSwitch;
    private boolean showSubtitle;
    private boolean showIndicator;
    private Drawable iconDrawable;
    private int iconTint;
    private String subtitle;

    public AssistiveTouchSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_assistive_touch_setting, this, true);

        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        switchButton = findViewById(R.id.switchBtn);
        subtitleView = findViewById(R.id.subtitle);
        indicatorView = findViewById(R.id.indicator);

        // Without attrs, every flag stays false, title and subtitle stay null and no icon is set.
        TypedArray typedArray = attrs != null ? context.obtainStyledAttributes(attrs, StyleableAttrs.ASSISTIVE_TOUCH_SETTING_ITEM) : null;
        if (typedArray != null) {
            title = typedArray.getString(R.styleable.AssistiveTouchSettingItem_item5Title);
            showSwitch = typedArray.getBoolean(R.styleable.AssistiveTouchSettingItem_item2ShowSwitch, false);
            showSubtitle = typedArray.getBoolean(R.styleable.AssistiveTouchSettingItem_item3ShowSubtitle, false);
            showIndicator = typedArray.getBoolean(R.styleable.AssistiveTouchSettingItem_item1ShowIndicator, false);
            if (showSubtitle) {
                // The subtitle text is read only when showSubtitle is true; otherwise it stays
                // null.
                subtitle = typedArray.getString(R.styleable.AssistiveTouchSettingItem_item6Subtitle);
            }
            iconDrawable = typedArray.getDrawable(R.styleable.AssistiveTouchSettingItem_item4Icon);
            iconTint = typedArray.getColor(R.styleable.AssistiveTouchSettingItem_item0IconTint, getResources().getColor(R.color.clBlack));
            // Must follow the last read, since the array cannot be used once recycled.
            typedArray.recycle();
        }

        titleView.setText(title);
        if (showSwitch) {
            switchButton.setVisibility(View.VISIBLE);
        }
        if (showSubtitle) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
            // Tint only when a color other than the default was given
            if (iconTint != getResources().getColor(R.color.clBlack)) {
                // A tint that equals clBlack cannot be told apart from no tint, so it is never
                // applied.
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(iconTint));
            }
        }
        if (showIndicator) {
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    public void setSubtitle(String subtitle) {
        // Does nothing unless showSubtitle was set in XML.
        if (showSubtitle) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }
    }

    public SwitchButton getSwitchBtn() {
        return switchButton;
    }

    public void setSwitchEnable(boolean enable) {
        // Any exception from setChecked is discarded and the call returns normally.
        try {
            switchButton.setChecked(enable);
        } catch (Exception e) {
        }
    }

}
