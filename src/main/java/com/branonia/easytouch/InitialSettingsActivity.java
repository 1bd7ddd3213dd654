/*
 * Shows device setup items: the device manufacturer, an overlay-permission guide and a help
 * pop-up, with one onClick handling all three by view id. The manufacturer item hands off to
 * PermissionUtils.openManufacturerSettings. The overlay item is visible and reacts only when
 * PermissionUtils.hasOverlayPermission() is true. Confirming its guide dialog may raise a second
 * guide as an overlay window, then tries to open a vendor permission editor for this package. The
 * help item shows a single-button dialog with the help text.
 */
package com.branonia.easytouch;

import app.dialog.ButtonDialog;
import app.dialog.DialogListener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import app.util.AppUtils;
import app.util.PermissionUtils;

import com.branonia.widget.ControlCenterSettingItem;

/**
 * Settings screen with manufacturer-specific setup items and a help pop-up.
 */
public class InitialSettingsActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Tag for the debug log written when the vendor permission editor cannot be opened.
     */
    private final String logTag = "InitialSettingsActivity";
    private ControlCenterSettingItem manufacturerItem;
    private ControlCenterSettingItem overlayPermissionItem;
    private ControlCenterSettingItem helpItem;

    @Override
    public int getLayoutId() {
        return R.layout.activity_initial_settings;
    }

    @Override
    public void initViews() {
    }

    @Override
    public boolean shouldShowAd() {
        return false;
    }

    @Override
    public void setupListeners() {
        manufacturerItem = findViewById(R.id.controlSettingItemManufacturer);
        // The subtitle shows the device maker as reported by Build.MANUFACTURER.
        manufacturerItem.setSubtitle(Build.MANUFACTURER);
        overlayPermissionItem = findViewById(R.id.controlSettingItemOverlayPermission);
        helpItem = findViewById(R.id.controlSettingItemHelp);
        // The item is hidden when hasOverlayPermission() is false, and onClick repeats the check,
        // so a click that arrives anyway does nothing.
        if (PermissionUtils.hasOverlayPermission()) {
            overlayPermissionItem.setVisibility(View.VISIBLE);
        } else {
            overlayPermissionItem.setVisibility(View.GONE);
        }
        manufacturerItem.setOnClickListener(this);
        overlayPermissionItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        loadAd();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.controlSettingItemManufacturer) {
            PermissionUtils.openManufacturerSettings(this);

        } else if (viewId == R.id.controlSettingItemOverlayPermission) {
            if (!PermissionUtils.hasOverlayPermission()) {
                return;
            }
            ButtonDialog dialog = new ButtonDialog(this);
            // Not cancelable, so back or an outside touch does not dismiss the guide.
            dialog.setCancelable(false);
            dialog.setTitleRes(R.string.misc_guide);
            dialog.setMessage(getString(R.string.permission_disabled_battery_optimization_from_settings_dialog_message));
            dialog.setIconRes(R.drawable.micro_permiss_powersaving);
            dialog.setListener(new DialogListener() {
                @Override
                public void onConfirm() {
                    // Before Android M there is no runtime overlay permission, so the floating
                    // guide is shown unconditionally there. From M on it requires
                    // Settings.canDrawOverlays, because without it adding an overlay window would
                    // fail.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || Settings.canDrawOverlays(getApplicationContext())) {
                        ButtonDialog floatDialog = new ButtonDialog(InitialSettingsActivity.this);
                        // The window type is set before show, so the dialog is added as an overlay
                        // window rather than as one tied to this activity.
                        floatDialog.getWindow().setType(AppUtils.getOverlayWindowType());
                        floatDialog.setCancelable(false);
                        floatDialog.setTitleRes(R.string.misc_guide);
                        floatDialog.setMessage(getString(R.string.permission_disabled_floating_window_dialog_message));
                        floatDialog.setIconRes(R.drawable.micro_permiss_powersaving);
                        floatDialog.setButtonMode(ButtonDialog.ButtonMode.ONE_BUTTON);
                        floatDialog.setListener(new DialogListener() {
                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        // show() is wrapped because adding an overlay window can throw; the
                        // exception is printed and the code below still runs.
                        try {
                            floatDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs whether or not the floating guide was shown. On devices without this
                    // security-center activity, the ActivityNotFoundException is caught and only
                    // logged, so confirming does nothing more there.
                    try {
                        // Xiaomi-specific: open the per-app permission editor directly.
                        Intent xiaomiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        xiaomiIntent.setClassName("com.miui.securitycenter",
                                "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        xiaomiIntent.putExtra("extra_pkgname", getPackageName());
                        startActivity(xiaomiIntent);
                    } catch (ActivityNotFoundException ignored) {
                        Log.d(logTag, "onPositiveButtonClick: Xiaomi popup permission activity not found");
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();

        } else if (viewId == R.id.controlSettingItemHelp) {
            ButtonDialog dialog = new ButtonDialog(this);
            dialog.setCancelable(false);
            dialog.setTitleRes(R.string.misc_guide);
            dialog.setMessage(getString(R.string.prefer_help_content));
            // One-button mode with empty callbacks, so the dialog only presents the help text and
            // its buttons trigger no action.
            dialog.setButtonMode(ButtonDialog.ButtonMode.ONE_BUTTON);
            dialog.setListener(new DialogListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        }
    }
}
