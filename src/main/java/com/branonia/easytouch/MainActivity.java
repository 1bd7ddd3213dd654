/*
 * Main screen of the app: it binds the setting rows and feature cards, sends their taps through
 * one onClick switch, and drives a foreground service from an on/off switch. The switch listener
 * starts or stops the service. On API 23 and up, when drawing over other apps is not allowed, it
 * opens the overlay settings screen instead. onResume then sets the switch from the real service
 * and permission state without firing that listener. A worker thread fetches a JSON config, sets
 * the shared ad flags on AdManager and may post an update dialog back to the UI thread. Values in
 * prefs carry first-launch, language, launch-count and rating state across runs.
 */
package com.branonia.easytouch;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import billing.PurchaseManager;
import language.LanguageDialog;
import language.LocaleContextWrapper;

import transition.ActivityTransition;

import app.dialog.ButtonDialog;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.dialog.RatingDialog;

import app.util.AdManager;
import app.util.AppUtils;
import app.util.PermissionUtils;
import app.util.PrefsHelper;
import app.util.RateHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.branonia.screenrecorder.RecorderScreenActivity;
import com.branonia.service.EasyTouchDeviceAdminReceiver;
import com.branonia.service.EasyTouchService;
import com.branonia.widget.ControlCenterSettingItem;
import com.branonia.widget.SwitchButton;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so every row and card registered in setupListeners goes through
 * the single onClick dispatcher.
 */
public class MainActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Package-visible so MarketLinkCallback can log under the same tag.
     */
    String logTag = "MainActivity-------";
    private ControlCenterSettingItem manufacturerItem;
    private ControlCenterSettingItem languageItem;
    private ControlCenterSettingItem serviceItem;
    private ControlCenterSettingItem purchaseItem;
    private ControlCenterSettingItem navigationMenuItem;
    private ControlCenterSettingItem settingsItem;
    private ControlCenterSettingItem deviceAdminItem;
    private ControlCenterSettingItem screenRecorderItem;
    private CardView iconSettingsCard;
    private CardView floatingMenuCard;
    private CardView gesturesCard;
    private CardView screenRecorderCard;
    private CardView phoneCleanerCard;
    private EasyTouchApplication application;
    /**
     * Request code for the overlay settings screen opened from onOverlaySwitchChanged.
     */
    private int overlayRequestCode = 9988;
    private SwitchButton switchButton;
    /**
     * Created in initViews; onRestorePurchaseClicked uses it, so a restore tap before initViews
     * would hit a null reference.
     */
    public PurchaseManager purchaseManager;

    enum TouchMode {SINGLE_TOUCH, DOUBLE_TOUCH, LONG_PRESS}

    /**
     * Shown only when PermissionUtils asks for it and the user has not confirmed before. The
     * accepted flag is stored on confirm before the settings screen is opened, so the dialog does
     * not come back even if that screen cannot be launched.
     */
    private void showBackgroundPermissionPopup() {
        if (PermissionUtils.shouldShowBackgroundPopup() && !PrefsHelper.getBoolean(prefs, "KEY_IS_USER_ACCEPT_DISPLAY_POPUP_FROM_BACKGROUND_PERMISSION", false)) {
            final ButtonDialog dialog = new ButtonDialog(this);
            dialog.setCancelable(false);
            dialog.setTitleRes(R.string.permission_required);
            dialog.setMessage(getString(R.string.background_popup_permission_message));
            dialog.setIconRes(R.drawable.ic_background_popup_permission);
            dialog.setListener(new DialogListener() {
                @Override
                public void onConfirm() {
                    PrefsHelper.putBoolean(prefs, "KEY_IS_USER_ACCEPT_DISPLAY_POPUP_FROM_BACKGROUND_PERMISSION", true);
                    // Targets a vendor-specific permission editor for this package; where that
                    // activity does not exist, startActivity throws ActivityNotFoundException,
                    // which is caught below with a toast.
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
                        Log.d(logTag, "Start from background activity not found");
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a fresh dialog on each call; its selection goes to applyLanguageChange with the
     * chosen list position.
     */
    private LanguageDialog createLanguageDialog() {
        LanguageDialog languageDialog = new LanguageDialog();
        languageDialog.setOnSelectListener(this::applyLanguageChange);
        return languageDialog;
    }

    /**
     * The launch intent is null when the package is missing or has no launcher activity, so either
     * case counts as not installed.
     */
    private boolean isPhoneCleanerInstalled() {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("smarttool.phonecleaner.phoneoptimizer");
        return launchIntent != null;

    }

    /**
     * Choosing the position already stored returns at once with nothing changed. Otherwise the
     * position is saved, UPDATE_DATA_WHEN_CHANGE_LOCATION is set to 1, the locale is switched, and
     * the app restarts through SplashScreen before this activity finishes.
     */
    private void applyLanguageChange(DialogInterface dialogInterface, int pos) {
        int lastPosLanguage = PrefsHelper.getInt(prefs, "LOCAL_POSITION_LANGUAGE", 0);
        if (lastPosLanguage != pos) {
            PrefsHelper.putInt(prefs, "LOCAL_POSITION_LANGUAGE", pos);
            PrefsHelper.putInt(prefs, "UPDATE_DATA_WHEN_CHANGE_LOCATION", 1);
            loadLanguageLabel();
        } else {
            return;
        }
        // pos is used directly to look up EasyTouchApplication.locales, so the dialog's list order
        // must line up with that collection.
        LocaleContextWrapper.setLocale(EasyTouchApplication.locales.get(pos));
        Intent splashIntent = new Intent(this, SplashScreen.class);
        startActivity(splashIntent);
        // Only a running service is sent its start action again; a stopped service stays stopped.
        if (AppUtils.isServiceRunning(application, EasyTouchService.class)) {
            Intent startService = new Intent(this, EasyTouchService.class);
            startService.setAction("cleanerstudio.easytouch.virtualhomebutton.action.startforeground");
            AppUtils.startServiceCompat(this, startService);
        }

        finish();
    }

    /**
     * Every state gets a non-cancelable dialog. For "suspended", outside taps are also turned off,
     * and MarketLinkCallback finishes the activity on cancel, so the user can only go to the store
     * or leave.
     */
    private void showUpdatePopup(String appCurrentState, String newPackageApp) {
        final ButtonDialog dialog = new ButtonDialog(MainActivity.this);
        dialog.setCancelable(false);
        if (appCurrentState.equalsIgnoreCase("suspended")) {
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.setTitleRes(R.string.update_title);

        dialog.setMessage(getString(R.string.update_message));
        dialog.setCancelText(R.string.update_later);
        dialog.setConfirmText(R.string.update_now);
        dialog.setListener(new MarketLinkCallback(this, appCurrentState, newPackageApp));
        dialog.show();
    }

    /**
     * Any network failure, null body, missing key or JSON error falls into the catch and only
     * prints a trace. Steps after the failing line are skipped, so the AdManager flags keep their
     * old values when the failure comes before they are assigned.
     */
    private void checkRemoteConfig(OkHttpClient client, Request request) {
        try {
            String data = client.newCall(request).execute().body().string();
            JSONObject jsonObject = new JSONObject(data);
            final int appVersionInJson = jsonObject.getInt("app_current_version_code");
            final String appCurrentState = jsonObject.getString("app_current_state");
            String newPackageApp = jsonObject.getString("app_new_package_if_app_was_suspended");
            // Flags arrive as strings, so any value other than "true" (in any case) reads as
            // false.
            boolean appShouldShowPopup = jsonObject.getString("app_should_show_update_popup").equalsIgnoreCase("true");
            AdManager.showFullAds = jsonObject.getString("app_should_show_full_ads").equalsIgnoreCase("true");
            AdManager.fullAdsFrequency = jsonObject.getInt("app_full_ads_frequently");
            boolean does_app_show_popup = true;
            // Any state other than "normal", not just "suspended", counts as suspended and keeps
            // the popup on.
            boolean isAppSuspended = !appCurrentState.equalsIgnoreCase("normal");
            // check whether the app is suspended
            if (!isAppSuspended) {
                // For a normal state, the store link always targets this app's own package and
                // overrides the config value.
                newPackageApp = "cleanerstudio.easytouch.virtualhomebutton";
                // 17 is this build's version code
                if (!appShouldShowPopup || 17 >= appVersionInJson) {
                    does_app_show_popup = false;
                }
            }
            // Example: state "normal", show-popup "true" and version 18 give 17 >= 18 false, so
            // the popup shows and points at this app's own package; version 17 turns it off. A
            // non-normal state shows it regardless and uses the config's package.
            if (does_app_show_popup) {
                // Copied into an effectively final local, because the lambda cannot capture
                // newPackageApp after it has been reassigned.
                final String packageToOpen = newPackageApp;
                runOnUiThread(() -> {
                    showUpdatePopup(appCurrentState, packageToOpen);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // starts or stops the service, asking for the overlay permission first where needed
    private void onOverlaySwitchChanged(SwitchButton button, boolean isChecked) {
        // From M (API 23) on, drawing over other apps needs the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is missing, nothing is started or stopped even though the switch
            // shows the new state; onResume later resets the switch from the service state, so the
            // user toggles again after granting.
            boolean canDrawOverlays = Settings.canDrawOverlays(getApplicationContext());
            if (canDrawOverlays) {
                if (isChecked)
                    startOverlayService();
                else
                    stopOverlayService();
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    // The result arrives in onActivityResult, which only calls super; the switch
                    // is brought back in line by onResume when this activity returns.
                    startActivityForResult(intent, overlayRequestCode);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.overlay_settings_not_found), Toast.LENGTH_LONG).show();
                }
            }

        } else {
            try {
                // Reapplies the state the listener was called with; any exception here is ignored.
                switchButton.setChecked(isChecked);
            } catch (Exception e) {
            }

            if (isChecked) {
                startOverlayService();
                // SAVE_ENABLE_SERVICE stores the choice as 1 or 0; it is written only on this
                // pre-M path.
                PrefsHelper.putInt(prefs, "SAVE_ENABLE_SERVICE", 1);
            } else {
                stopOverlayService();
                PrefsHelper.putInt(prefs, "SAVE_ENABLE_SERVICE", 0);
            }
        }
    }

    /**
     * Has the DialogInterface click-listener shape so it can be passed as a method reference to
     * MessageDialog's button.
     */
    private void onRestorePurchaseClicked(DialogInterface dialog, int which) {
        purchaseManager.restore();
    }

    /**
     * Uses request code 8888, which onRequestPermissionsResult matches; nothing is requested when
     * AppUtils reports the permission as already held.
     */
    private void requestNotificationPermission() {
        if (!AppUtils.hasNotificationPermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.POST_NOTIFICATIONS},
                    8888);
        }
    }

    /**
     * Both listener paths clear IS_FIRST_TIME_LAUNCH_APP, so the notice returns on each launch
     * until it is answered once; being non-cancelable, it can only be closed through its button.
     */
    private void showFirstTimeDialog() {
        ButtonDialog dialog = new ButtonDialog(this);
        dialog.setCancelable(false);
        dialog.setTitleRes(R.string.dialog_title_notice);
        dialog.setMessage(getString(R.string.first_launch_message));
        dialog.setButtonMode(ButtonDialog.ButtonMode.ONE_BUTTON);
        dialog.setConfirmText(R.string.first_launch_confirm);
        dialog.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                PrefsHelper.putBoolean(prefs, "IS_FIRST_TIME_LAUNCH_APP", false);
            }

            @Override
            public void onCancel() {
                PrefsHelper.putBoolean(prefs, "IS_FIRST_TIME_LAUNCH_APP", false);
            }
        });
        dialog.show();
    }

    private void showPurchaseDialog() {
        new MessageDialog.Builder(this)
                .setMessage(getString(R.string.pro_message))
                .setButton(getResources().getString(R.string.restore_purchase),
                        this::onRestorePurchaseClicked)
                .show();
    }

    /**
     * Only shows the state: the listener is held off, so that nothing is opened, started or
     * stopped. Any exception is ignored, including switchButton not being bound yet.
     */
    private void setSwitchChecked(boolean checked) {
        try {
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setChecked(checked);
            switchButton.setOnCheckedChangeListener(this::onOverlaySwitchChanged);
        } catch (Exception e) {
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {
        // Assigned before any PrefsHelper call in this method; every later read and write in the
        // activity uses this instance.
        prefs = AppUtils.getPrefs(this);
        // total_time_use_app defaults to 1 and is raised in onDestroy. Example: the first run
        // reads 1, so no interstitial is shown, and onDestroy writes 2; the next run reads 2 and
        // shows the ad.
        int total_time_use_app = PrefsHelper.getInt(prefs, "total_time_use_app", 1);
        if (total_time_use_app > 1) {
            AdManager.getInstance(this).showInterstitial(this);
        }
        // On success the UI switches to the pro state: a notice, the banner hidden, and the
        // purchase row and menu entry removed by updateProMenu.
        PurchaseManager.PurchaseListener purchaseListener = new PurchaseManager.PurchaseListener() {
            @Override
            public void onFailure() {
                Toast.makeText(MainActivity.this, "Purchase fail!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                showPurchaseSuccessDialog();
                hideBanner();
                updateProMenu();
            }
        };
        purchaseManager = new PurchaseManager(this, purchaseListener);
        // The cast requires the application object to be an EasyTouchApplication; the field is
        // used later for the service check in applyLanguageChange.
        application = (EasyTouchApplication) getApplicationContext();
        if (PrefsHelper.getBoolean(prefs, "IS_FIRST_TIME_LAUNCH_APP", true)) {
            // The first-launch notice appears only below Android 9 (P); on newer versions the flag
            // is never cleared here and stays true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                showFirstTimeDialog();
            }
        }

        showBackgroundPermissionPopup();
        requestNotificationPermission();

    }

    @Override
    public void setupListeners() {
        // Every view lookup happens here. updateProMenu and loadLanguageLabel use purchaseItem and
        // languageItem, so they run only after these assignments.
        setHomeButtonEnabled(false);
        manufacturerItem = findViewById(R.id.item_manufacturer);
        // The subtitle is the device maker string reported by Build.
        manufacturerItem.setSubtitle(Build.MANUFACTURER);
        if (PermissionUtils.shouldShowManufacturer()) {
            manufacturerItem.setVisibility(View.VISIBLE);
        } else {
            manufacturerItem.setVisibility(View.GONE);
        }
        languageItem = findViewById(R.id.item_language);
        screenRecorderItem = findViewById(R.id.item_screen_recorder);
        iconSettingsCard = findViewById(R.id.icon_settings_card);
        floatingMenuCard = findViewById(R.id.floating_menu_card);
        gesturesCard = findViewById(R.id.gestures_card);
        screenRecorderCard = findViewById(R.id.screen_recorder_card);
        phoneCleanerCard = findViewById(R.id.phone_cleaner_card);
        // hide the phone cleaner card when that app is already installed
        boolean isPhoneCleanerInstalled = isPhoneCleanerInstalled();
        if (isPhoneCleanerInstalled) {
            phoneCleanerCard.setVisibility(View.GONE);
        } else {
            phoneCleanerCard.setVisibility(View.VISIBLE);
        }
        serviceItem = findViewById(R.id.item_service);
        purchaseItem = findViewById(R.id.item_purchase);
        navigationMenuItem = findViewById(R.id.item_navigation_menu);
        settingsItem = findViewById(R.id.item_settings);
        deviceAdminItem = findViewById(R.id.item_device_admin);
        manufacturerItem.setOnClickListener(this);
        languageItem.setOnClickListener(this);
        screenRecorderItem.setOnClickListener(this);
        iconSettingsCard.setOnClickListener(this);
        floatingMenuCard.setOnClickListener(this);
        gesturesCard.setOnClickListener(this);
        screenRecorderCard.setOnClickListener(this);
        phoneCleanerCard.setOnClickListener(this);
        serviceItem.setOnClickListener(this);
        purchaseItem.setOnClickListener(this);
        navigationMenuItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        deviceAdminItem.setOnClickListener(this);

        ControlCenterSettingItem switchBtnItem = findViewById(R.id.item_in_on_off);
        // The switch lives inside the ControlCenterSettingItem row; setSwitchChecked detaches and
        // restores this same listener while changing the state.
        switchButton = switchBtnItem.getSwitchBtn();
        switchButton.setOnCheckedChangeListener(this::onOverlaySwitchChanged);

        // Called at setup as well as after a purchase, so the purchase row is hidden at once for a
        // user who is already pro.
        updateProMenu();

        loadLanguageLabel();
        loadAd();

        // The fetch runs on its own thread, so this returns at once; any update dialog arrives
        // later through runOnUiThread.
        loadStoreConfig();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // The lint suppression covers using R.id values as case labels. The screen-recorder case
        // returns instead of breaking when storage permission is missing.
        switch (v.getId()) {
            case R.id.item_device_admin:
                // Confirming removes device-admin status, and removeDeviceAdmin then offers to
                // uninstall the app.
                final ButtonDialog dialog = new ButtonDialog(this);
                dialog.setTitleRes(R.string.dialog_title_notice);
                dialog.setMessage(getString(R.string.device_admin_remove_message));
                dialog.setListener(new DialogListener() {
                    @Override
                    public void onConfirm() {
                        removeDeviceAdmin();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
                break;
            case R.id.item_screen_recorder:
                AppUtils.openApp(this, "smarttool.controlcenter.screenrecorder");
                break;
            case R.id.item_navigation_menu:
                // The navigation row opens the rating dialog in navigation mode, while the back
                // key uses MODE_BACK.
                showRateDialog(RatingDialog.ExitMode.MODE_NAVIGATION_MENU);
                break;
            case R.id.item_language:
                FragmentManager fm = getFragmentManager();
                createLanguageDialog().show(fm, "Local_dialog");
                break;
            case R.id.item_purchase:
                showPurchaseDialog();
                break;
            case R.id.item_manufacturer:
                Intent intent = new Intent(this, InitialSettingsActivity.class);
                startActivity(intent);
                ActivityTransition.applyOpenTransition(this);
                break;
            case R.id.item_settings:
                AppUtils.sendBugReport(this);
                break;
            case R.id.item_service:
                AppUtils.openPrivacyPolicy(this);
                break;
            case R.id.phone_cleaner_card:
                AppUtils.openApp(this, "smarttool.phonecleaner.phoneoptimizer");
                break;
            case R.id.icon_settings_card:
                startActivity(new Intent(this, IconSettingsActivity.class));
                ActivityTransition.applyOpenTransition(this);
                break;
            case R.id.floating_menu_card:
                startActivity(new Intent(this, FloatingMenuSettingsActivity.class));
                ActivityTransition.applyOpenTransition(this);
                break;
            case R.id.gestures_card:
                startActivity(new Intent(this, GesturesSettingsActivity.class));
                ActivityTransition.applyOpenTransition(this);
                break;
            case R.id.screen_recorder_card:
                // Without storage permission, the recorder is not opened; the dialog offers
                // RequestPermissionActivity with the grant-storage action, and the card has to be
                // tapped again after granting.
                if (!AppUtils.hasStoragePermission(this)) {
                    final ButtonDialog storageDialog = new ButtonDialog(this);
                    storageDialog.setCancelable(false);
                    storageDialog.setTitleRes(R.string.permission_required);
                    storageDialog.setMessage(getString(R.string.storage_permission_message));
                    storageDialog.setListener(new DialogListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(MainActivity.this, RequestPermissionActivity.class);
                            // NEW_TASK with SINGLE_TOP makes an instance already at the top
                            // receive the intent instead of a second copy being created.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("INTENT_EXTRA_GRANT_STORAGE_PERMISSION");
                            startActivity(intent);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    storageDialog.show();
                    return;
                }
                startActivity(new Intent(this, RecorderScreenActivity.class));
                ActivityTransition.applyOpenTransition(this);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back exits normally unless RateHelper wants a prompt and no five-star rating is stored;
        // in that case only the rating dialog opens and the activity stays.
        if (!RateHelper.shouldShowRate(this)) {
            super.onBackPressed();
            return;
        }
        if (PrefsHelper.getBoolean(prefs, "is_user_rate_app_five_star", false)) {
            super.onBackPressed();
            return;
        }
        showRateDialog(RatingDialog.ExitMode.MODE_BACK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pro menu is inflated only for non-pro users; updateProMenu removes its item if a
        // purchase completes while the menu is shown.
        if (!AppUtils.isProVersion(prefs)) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counts activity lifetimes rather than app launches: each destroy adds one, including the
        // one after finish in applyLanguageChange.
        int total_time_use_app = PrefsHelper.getInt(prefs, "total_time_use_app", 1) + 1;
        PrefsHelper.putInt(prefs, "total_time_use_app", total_time_use_app);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idItem = item.getItemId();
        // The pro action opens the same purchase dialog as the purchase row.
        if (idItem == R.id.action_pro) {
            showPurchaseDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The switch is on only when the service is running and, from M on, overlays are allowed. This
     * picks up a permission granted or revoked in system settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean isServiceRunning = AppUtils.isServiceRunning(this, EasyTouchService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(getApplicationContext());
            if (canDrawOverlays) {
                if (isServiceRunning) {
                    setSwitchChecked(true);
                } else
                    // When service is stopped or user revoke the Overlay permission
                    setSwitchChecked(false);
            } else
                setSwitchChecked(false);

        } else {
            // Below Android 6
            setSwitchChecked(isServiceRunning);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // Each granted entry sends a "post_notification" intent through LocalBroadcastManager, and each denied
            // one shows a toast. An empty result array, which means the request was cancelled,
            // does neither.
            case 8888:
            {
                Resources resources = getResources();
                // If request is cancelled, the result arrays are empty.

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, resources.getString(R.string.notification_permission_denied), Toast.LENGTH_LONG).show();
                    } else {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("post_notification"));
                    }
                }

            }
            break;
        }
    }

    /**
     * removeActiveAdmin targets this app's admin receiver component; a SecurityException is logged
     * and shown as a toast. The follow-up dialog reuses the same message and calls uninstallApp on
     * confirm.
     */
    public void removeDeviceAdmin() {
        ComponentName compName = new ComponentName(this,
                EasyTouchDeviceAdminReceiver.class);
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.removeActiveAdmin(compName);
        }catch (SecurityException ex){
            Log.d(logTag,"deActiveApp: error when remove admin permission!");
            Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_LONG).show();
        }
        Toast.makeText(this, "Lock screen has been disabled", Toast.LENGTH_LONG).show();
        final ButtonDialog dialog = new ButtonDialog(this);
        dialog.setTitleRes(R.string.dialog_title_notice);
        dialog.setMessage(getString(R.string.device_admin_remove_message));
        dialog.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                uninstallApp();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    /**
     * Builds a new OkHttpClient on each call. The blocking execute() and the JSON parsing in
     * checkRemoteConfig run on a plain thread started here, keeping network work off the UI
     * thread.
     */
    public void loadStoreConfig() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url("https://bitbucket.org/example-user/resource/raw/master/smart_tool_store_home_button.json")
                .build();
        new Thread(() -> checkRemoteConfig(client, request)).start();
    }

    /**
     * adTemplateView comes from the base activity and is null when no banner view was bound, so
     * the check avoids a NullPointerException.
     */
    public void hideBanner() {
        if (adTemplateView != null) {
            adTemplateView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void showPurchaseSuccessDialog() {
        final ButtonDialog dialog = new ButtonDialog(this);
        dialog.setTitleRes(R.string.dialog_title_notice);
        dialog.setMessage(getString(R.string.purchase_success));
        dialog.setButtonMode(ButtonDialog.ButtonMode.ONE_BUTTON);
        dialog.show();
    }

    /**
     * Receives MODE_BACK from onBackPressed or MODE_NAVIGATION_MENU from the navigation row; the
     * mode is set on the dialog before it is shown.
     */
    public void showRateDialog(RatingDialog.ExitMode exitMode) {
        RatingDialog dialog = new RatingDialog(this);
        dialog.exitMode = exitMode;
        dialog.show();
    }

    /**
     * Sends the start action even when the service already runs; applyLanguageChange uses the same
     * action string.
     */
    public void startOverlayService() {
        Intent startService = new Intent(this, EasyTouchService.class);
        startService.setAction("cleanerstudio.easytouch.virtualhomebutton.action.startforeground");
        AppUtils.startServiceCompat(this, startService);
    }

    public void stopOverlayService() {
        // Returns early when the service is not running, so no start call is made just to deliver
        // a stop action.
        if (!AppUtils.isServiceRunning(this, EasyTouchService.class)) {
            return;
        }
        Intent stopIntent = new Intent(this, EasyTouchService.class);
        stopIntent.setAction("cleanerstudio.easytouch.virtualhomebutton.action.stopforeground");
        AppUtils.startServiceCompat(this, stopIntent);
    }

    /**
     * ACTION_DELETE with this package's URI opens the system uninstall prompt; the uninstall
     * itself is left to the user.
     */
    public void uninstallApp() {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.d(logTag, "Activity not found");
            Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the name stored under LOCAL_VALUE_LANGUAGE, or "English" when none is stored;
     * languageItem must already be bound.
     */
    public void loadLanguageLabel() {
        String language = PrefsHelper.getString(prefs, "LOCAL_VALUE_LANGUAGE", "English");
        languageItem.setSubtitle(language);
    }

    /**
     * The null checks skip the menu removal when the toolbar or its menu does not exist yet;
     * onCreateOptionsMenu then decides by the pro flag on its own. Any other exception is only
     * printed.
     */
    public void updateProMenu() {
        try {
            if (AppUtils.isProVersion(prefs)) {
                purchaseItem.setVisibility(View.GONE);
                // remove the pro menu item once the user has purchased
                if (toolbar != null && toolbar.getMenu() != null && toolbar.getMenu().findItem(R.id.action_pro) != null) {
                    toolbar.getMenu().removeItem(R.id.action_pro);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
