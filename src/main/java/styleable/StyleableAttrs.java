package styleable;

import com.branonia.easytouch.R;

/**
 * Attribute arrays the custom widgets read by index; the order is set in res/values/attrs.xml.
 */
public class StyleableAttrs {
    public static final int[] CUSTOM_TEXT_VIEW = R.styleable.CustomTextView;
    public static final int[] CUSTOM_EDIT_TEXT = R.styleable.CustomEditText;
    public static final int[] CONTROL_CENTER_SETTING_ITEM = R.styleable.ControlCenterSettingItem;
    public static final int[] ASSISTIVE_TOUCH_SETTING_ITEM = R.styleable.AssistiveTouchSettingItem;
}
