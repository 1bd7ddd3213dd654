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
 * Settings row built from item_control_center_setting. The XML flags pick which of switch,
 * subtitle and indicator appear, since the code here only ever makes them VISIBLE.
 */
public class ControlCenterSettingItem extends RelativeLayout {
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

    public ControlCenterSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_control_center_setting, this, true);

        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        switchButton = findViewById(R.id.switchBtn);
        subtitleView = findViewById(R.id.subtitle);
        indicatorView = findViewById(R.id.indicator);

        // With no attrs, all flags remain false, title and subtitle remain null and no icon is
        // shown.
        TypedArray typedArray = attrs != null ? context.obtainStyledAttributes(attrs, StyleableAttrs.CONTROL_CENTER_SETTING_ITEM) : null;
        if (typedArray != null) {
            title = typedArray.getString(R.styleable.ControlCenterSettingItem_item5Title);
            showSwitch = typedArray.getBoolean(R.styleable.ControlCenterSettingItem_item2ShowSwitch, false);
            showSubtitle = typedArray.getBoolean(R.styleable.ControlCenterSettingItem_item3ShowSubtitle, false);
            showIndicator = typedArray.getBoolean(R.styleable.ControlCenterSettingItem_item1ShowIndicator, false);
            if (showSubtitle) {
                // Read only when showSubtitle is true; otherwise the subtitle remains null.
                subtitle = typedArray.getString(R.styleable.ControlCenterSettingItem_item6Subtitle);
            }
            iconDrawable = typedArray.getDrawable(R.styleable.ControlCenterSettingItem_item4Icon);
            iconTint = typedArray.getColor(R.styleable.ControlCenterSettingItem_item0IconTint, getResources().getColor(R.color.clBlack));
            // Has to come after the final read; a recycled array cannot be read again.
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
                // A tint equal to clBlack looks like no tint at all, so it is never applied.
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(iconTint));
            }
        }
        if (showIndicator) {
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    public void setSubtitle(String subtitle) {
        // Has no effect unless showSubtitle was enabled in XML.
        if (showSubtitle) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }
    }

    public SwitchButton getSwitchBtn() {
        return switchButton;
    }

    public void setSwitchEnable(boolean enable) {
        // Exceptions from setChecked are dropped and the call returns normally.
        try {
            switchButton.setChecked(enable);
        } catch (Exception e) {
        }
    }
}
