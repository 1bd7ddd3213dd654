/*
 * Settings screen that pages help content through a ViewPager and loads banner ads. A guide dialog
 * is built in setupListeners and shown automatically until the user confirms it, which stores
 * KEY_SHOW_PANEL_SETTINGS_GUIDE. After that, the guide action in the options menu, inflated only
 * for non-pro users, reopens the same dialog.
 */
package com.branonia.easytouch;

import app.ui.adapter.HelpPagerAdapter;

import app.dialog.ButtonDialog;
import app.dialog.DialogListener;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import app.util.AdManager;
import app.util.AppUtils;
import app.util.PrefsHelper;

import transition.ActivityTransition;

public class PanelSettingActivity extends ToolbarActivity {
    private ButtonDialog guideDialog;
    private ViewPager viewPager;

    /**
     * Only builds the dialog and keeps it in guideDialog; callers show it. Cancelling leaves the
     * flag unset, so the guide appears again on the next visit.
     */
    private void showGuideDialog() {

        guideDialog = new ButtonDialog(this);
        guideDialog.setCancelable(true);
        guideDialog.setTitleRes(R.string.panel_settings);
        // The message is cleared so the inflated guide layout is the only body content.
        guideDialog.setMessage(null);
        guideDialog.addContent(getLayoutInflater().inflate(R.layout.panel_guide_content, null));
        guideDialog.setButtonMode(ButtonDialog.ButtonMode.ONE_BUTTON);
        guideDialog.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                PrefsHelper.putBoolean(prefs, "KEY_SHOW_PANEL_SETTINGS_GUIDE", true);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_panel_setting;
    }

    @Override
    public int getTitleResId() {
        return R.string.panel_settings;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void setupListeners() {
        viewPager = findViewById(R.id.view_pager);
        HelpPagerAdapter adapter = new HelpPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        loadAd();
        // build the guide dialog; it is shown on the first visit only
        showGuideDialog();
        if (!PrefsHelper.getBoolean(prefs, "KEY_SHOW_PANEL_SETTINGS_GUIDE", false)) {
            if (guideDialog != null) {
                guideDialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The close transition is applied after super has started finishing the activity, so it
        // pairs with the exit.
        super.onBackPressed();
        ActivityTransition.applyCloseTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.getInstance(this).loadBanner(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!AppUtils.isProVersion(prefs)) {
            getMenuInflater().inflate(R.menu.menu_panel_setting, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idItem = item.getItemId();
        // guideDialog is null only before setupListeners has run; a tap then shows nothing.
        if (idItem == R.id.action_guide) {
            if (guideDialog != null) {
                guideDialog.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
