/*
 * Settings screen with two entries. One builds an app picker dialog whose listener stores the
 * chosen menu setting; the other opens the panel settings screen. A stored setting is pushed to
 * the service by resending its start-foreground action, but only while the service is running.
 */
package com.branonia.easytouch;

import android.content.Intent;
import android.view.View;

import transition.ActivityTransition;
import app.dialog.AppPickerDialog;
import app.util.AppUtils;

import com.branonia.service.EasyTouchService;
import com.branonia.widget.ControlCenterSettingItem;

public class FloatingMenuSettingsActivity extends ToolbarActivity {
  private EasyTouchApplication application;
  private ControlCenterSettingItem dialogItem;
  private ControlCenterSettingItem panelItem;
  /**
   * The setting is stored even when the service is stopped; the intent goes out only if it is
   * running.
   */
  private void applyMenuSetting(int setting) {
    this.application.setMenuSetting(setting);
    if (AppUtils.isServiceRunning(this.application, EasyTouchService.class)) {
      Intent intent = new Intent(this, EasyTouchService.class);
      intent.setAction("cleanerstudio.easytouch.virtualhomebutton.action.startforeground");
      AppUtils.startServiceCompat(this, intent);
    }
  }

  /**
   * Clicks from views other than the two items are ignored.
   */
  private void onItemClick(View view) {
    switch (view.getId()) {
      case R.id.dialogItem:
        new AppPickerDialog(this, R.style.AppPickerDialogTheme)
            .setListener(this::applyMenuSetting);
        return;
      case R.id.panelItem:
        this.startActivity(new Intent(this, PanelSettingActivity.class));
        ActivityTransition.applyOpenTransition(this);
        return;
      default:
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_floating_menu_settings;
  }

  @Override
  public void initViews() {
    // The application object is fetched here and used later by applyMenuSetting.
    this.application = (EasyTouchApplication) this.getApplicationContext();
  }

  @Override
  public boolean shouldShowAd() {
    return false;
  }

  @Override
  public void setupListeners() {
    this.dialogItem = this.findViewById(R.id.dialogItem);
    this.panelItem = this.findViewById(R.id.panelItem);

    this.dialogItem.setOnClickListener(this::onItemClick);
    this.panelItem.setOnClickListener(this::onItemClick);

    this.loadAd();
  }
}
