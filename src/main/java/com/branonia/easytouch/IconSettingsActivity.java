package com.branonia.easytouch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.dialog.ActionPickerDialog;
import transition.ActivityTransition;
import app.util.AdManager;
import app.util.AppUtils;

import com.branonia.service.EasyTouchService;
import com.branonia.widget.ControlCenterSettingItem;

/**
 * Hub screen for the icon and display settings.
 */
public class IconSettingsActivity extends ToolbarActivity {
    private EasyTouchApplication application;
    private ControlCenterSettingItem iconItem;
    private ControlCenterSettingItem displayItem;

    // ── icon ──────────────────────────────────────────────────────────────────

    /**
     * Persist the chosen icon and, if the service is running, send it the start-foreground action.
     */
    private void onIconSelected(int value) {
        // The icon is stored on the application even when the service is not running.
        application.setIconPosition(value);
        // Notify the running service so the new icon is applied.
        if (AppUtils.isServiceRunning(application, EasyTouchService.class)) {
            // Checked first so that changing the icon does not start a service that was stopped.
            Intent intent = new Intent(this, EasyTouchService.class);
            intent.setAction("cleanerstudio.easytouch.virtualhomebutton.action.startforeground");
            AppUtils.startServiceCompat(this, intent);
        }
    }

    // ── item routing ──────────────────────────────────────────────────────────

    private void onIconItemClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.controlSettingItemIconSize) {
            // The picker's index is saved as the icon position unchanged, so the dialog's item
            // order fixes the stored values.
            new ActionPickerDialog(this, R.style.AlertDialogCustom)
                    .setListener(which -> onIconSelected(which));
        } else if (viewId == R.id.controlSettingItemDisplay) {
            startActivity(new Intent(this, DisplaySettingActivity.class));
            // Called right after startActivity so the transition applies to this launch.
            ActivityTransition.applyOpenTransition(this);
        }
    }

    // ── ToolbarActivity contract ──────────────────────────────────────────────

    @Override
    public int getLayoutId() {
        return R.layout.activity_icon_settings;
    }

    @Override
    public void initViews() {
        // Requires the manifest's application class to be EasyTouchApplication; otherwise this
        // cast throws.
        application = (EasyTouchApplication) getApplicationContext();
    }

    @Override
    public boolean shouldShowAd() {
        return false;
    }

    @Override
    public void setupListeners() {
        iconItem = findViewById(R.id.controlSettingItemIconSize);
        displayItem = findViewById(R.id.controlSettingItemDisplay);
        // One listener serves both items and routes by view id.
        View.OnClickListener clickListener = view -> onIconItemClick(view);
        iconItem.setOnClickListener(clickListener);
        displayItem.setOnClickListener(clickListener);
        loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.getInstance(this).init(this);
    }
}
