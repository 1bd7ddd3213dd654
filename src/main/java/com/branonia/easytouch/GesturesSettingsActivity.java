/*
 * Lets the user choose which action each of the three home-button gestures runs, and shows the
 * current choice under each setting item. setupListeners binds the three items and routes their
 * clicks through onGestureClick to showActionPicker with the matching TouchMode. It then fills the
 * subtitles from stored preferences. When the picker reports an index, applyGestureAction looks it
 * up in ActionCatalog.getGestureActions(), writes the action code under that gesture's preference
 * key and updates the matching subtitle. The same three keys are read back in
 * refreshGestureLabels, so the keys in both methods must stay identical.
 */
package com.branonia.easytouch;

import android.os.Bundle;
import android.view.View;

import app.dialog.GestureActionDialog;
import app.util.AdManager;
import app.util.AppUtils;
import app.util.PrefsHelper;

import actions.ActionCatalog;
import com.branonia.datamodel.ActionItem;
import com.branonia.widget.ControlCenterSettingItem;

/**
 * Configures single-tap, double-tap and long-press gesture actions for the virtual home button.
 */
public class GesturesSettingsActivity extends ToolbarActivity {
    /**
     * Bound in setupListeners before any click listener or the label refresh can use them.
     */
    private ControlCenterSettingItem singleTouchItem;
    private ControlCenterSettingItem doubleTouchItem;
    private ControlCenterSettingItem longPressItem;

    // ── click to gesture mode mapping ────────────────────────────────────────

    private void onGestureClick(View view) {
        // All three items share one listener, so the view id picks the gesture; an id not listed
        // here does nothing.
        switch (view.getId()) {
            case R.id.controlSettingItemDoubleTouch:
                showActionPicker(MainActivity.TouchMode.DOUBLE_TOUCH);
                break;
            case R.id.controlSettingItemLongPress:
                showActionPicker(MainActivity.TouchMode.LONG_PRESS);
                break;
            case R.id.controlSettingItemSingleTouch:
                showActionPicker(MainActivity.TouchMode.SINGLE_TOUCH);
                break;
        }
    }

    // ── dialog + preference ───────────────────────────────────────────────────

    private void applyGestureAction(MainActivity.TouchMode mode, int which) {
        // The dialog index is a position in ActionCatalog.getGestureActions(), the list the picker
        // shows, so it selects the tapped action.
        ActionItem selectedItem = ActionCatalog.getGestureActions().get(which);
        // A null list entry stores -1 and labels the item with the none string, the same code and
        // label that refreshGestureLabels shows for an unset double-tap or long-press.
        int action = selectedItem != null ? selectedItem.getAction() : -1;
        String actionName = selectedItem != null
                ? selectedItem.getName()
                : getResources().getString(R.string.action_none);

        // Each case writes one gesture's key and the subtitle of that gesture's item, so the
        // stored preference and the visible label stay in step without a full refresh.
        switch (mode) {
            case SINGLE_TOUCH:
                PrefsHelper.putInt(prefs, "cleanerstudio.easytouch.virtualhomebuttonGESTURE_SINGLE_TOUCH", action);
                singleTouchItem.setSubtitle(actionName);
                break;
            case DOUBLE_TOUCH:
                PrefsHelper.putInt(prefs, "cleanerstudio.easytouch.virtualhomebuttonGESTURE_DOUBLE_TOUCH", action);
                doubleTouchItem.setSubtitle(actionName);
                break;
            case LONG_PRESS:
                PrefsHelper.putInt(prefs, "cleanerstudio.easytouch.virtualhomebuttonGESTURE_LONG_PRESS", action);
                longPressItem.setSubtitle(actionName);
                break;
        }
    }

    /**
     * The listener lambda captures mode, so the index the dialog later reports is applied to the
     * gesture whose item was clicked.
     */
    private void showActionPicker(MainActivity.TouchMode mode) {
        new GestureActionDialog(this, R.style.AlertDialogCustom, GestureActionDialog.ActionSet.GESTURE_ACTION)
                .setListener(which -> applyGestureAction(mode, which));
    }

    // ── stored action value → item label ─────────────────────────────────────

    private void refreshGestureLabels() {
        // When nothing is stored, single touch reads 999 and the other two read -1; any value
        // findActionItem returns null for shows the none label.
        ActionItem singleTouchAction = AppUtils.findActionItem(
                PrefsHelper.getInt(prefs, "cleanerstudio.easytouch.virtualhomebuttonGESTURE_SINGLE_TOUCH", 999),
                ActionCatalog.getGestureActions());
        String singleTouchName = singleTouchAction != null
                ? singleTouchAction.getName()
                : getResources().getString(R.string.action_none);
        singleTouchItem.setSubtitle(singleTouchName);
        ActionItem doubleTouchAction = AppUtils.findActionItem(
                PrefsHelper.getInt(prefs, "cleanerstudio.easytouch.virtualhomebuttonGESTURE_DOUBLE_TOUCH", -1),
                ActionCatalog.getGestureActions());
        String doubleTouchName = doubleTouchAction != null
                ? doubleTouchAction.getName()
                : getResources().getString(R.string.action_none);
        doubleTouchItem.setSubtitle(doubleTouchName);
        ActionItem longPressAction = AppUtils.findActionItem(
                PrefsHelper.getInt(prefs, "cleanerstudio.easytouch.virtualhomebuttonGESTURE_LONG_PRESS", -1),
                ActionCatalog.getGestureActions());
        String longPressName = longPressAction != null
                ? longPressAction.getName()
                : getResources().getString(R.string.action_none);
        longPressItem.setSubtitle(longPressName);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_gestures_settings;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void setupListeners() {
        // The fields must be bound before refreshGestureLabels runs at the end of this method,
        // because it sets subtitles on all three.
        singleTouchItem = findViewById(R.id.controlSettingItemSingleTouch);
        doubleTouchItem = findViewById(R.id.controlSettingItemDoubleTouch);
        longPressItem = findViewById(R.id.controlSettingItemLongPress);
        // One listener serves all three items, and onGestureClick tells them apart by view id.
        View.OnClickListener onClickListener = view -> onGestureClick(view);
        singleTouchItem.setOnClickListener(onClickListener);
        doubleTouchItem.setOnClickListener(onClickListener);
        longPressItem.setOnClickListener(onClickListener);
        refreshGestureLabels();
        loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.getInstance(this).init(this);
    }
}
