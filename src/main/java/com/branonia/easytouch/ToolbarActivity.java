/*
 * A base for screens with a custom toolbar. onCreate applies the saved language, sets the slide-in
 * transition and inflates the subclass layout. It then wires the toolbar and calls initViews and
 * setupListeners in that order, so both hooks can find views from getLayoutId. Subclasses may
 * override the title and shouldShowAd; loadAd is left for them to call and needs a view with id
 * template in their layout.
 */
package com.branonia.easytouch;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AdManager;
import app.util.AppUtils;
import app.util.PrefsHelper;

import com.google.android.ads.nativetemplates.TemplateView;

import com.branonia.util.dpreference.AppSettings;
import language.LocaleContextWrapper;

import java.util.Locale;

public abstract class ToolbarActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected AppSettings prefs;

    protected int layoutResId = -9999999;
    protected TextView titleView;
    public TemplateView adTemplateView;

    public abstract void initViews();
    public abstract void setupListeners();
    public abstract int getLayoutId();
    public int getTitleResId() {
        return R.string.app_name;  // Default title
    };


    /**
     * Looks up custom_toolbar and its toolbar_title, so every layout used here must contain both.
     * The visible title comes from getTitleResId because the action bar's own title is hidden.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.custom_toolbar);

        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(getResources().getString(getTitleResId()));

        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above is what makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setStatusBarColorCompat(window, getResources().getColor(R.color.white));
    }


    /**
     * On API 35 and up the window draws edge to edge, so instead of tinting the bar the decor view
     * paints the color itself. It also pads its top by the status bar inset height, so a 63 px
     * inset gives 63 px of colored strip behind the bar. The listener returns the insets unchanged
     * so child views still receive them.
     */
    public static void setStatusBarColorCompat(Window window, int color) {
        if (Build.VERSION.SDK_INT >= 35) {
            View decorView = window.getDecorView();
            decorView.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets sys = insets.getInsets(android.view.WindowInsets.Type.statusBars());
                // Đặt nền sau status bar và padding phần trên cho nội dung
                v.setBackgroundColor(color);
                v.setPadding(0, sys.top, 0, 0);
                return insets;
            });
        } else {
            // Android 14 trở xuống: dùng API cũ
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = AppUtils.getPrefs(this);
        Locale selected = EasyTouchApplication.supportedLocales.get(PrefsHelper.getInt(prefs, "LOCAL_POSITION_LANGUAGE", 0));
        AppUtils.setLocale(this, selected);

        // Called in onCreate, so the slide animation applies to this screen's entrance.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // A getLayoutId of -9999999 skips inflation here; setupToolbar runs right after and still
        // needs custom_toolbar to be present in the window.
        if (getLayoutId() != -9999999) {
            setContentView(getLayoutId());
        }

        setupToolbar();
        initViews();
        setupListeners();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like the back key rather than navigating to a parent activity.
        onBackPressed();
        return true;
    }
    /**
     * When shouldShowAd returns false, the template view is set to GONE so it takes no space in
     * the layout.
     */
    public void loadAd() {
        adTemplateView = findViewById(R.id.template);
        if (this.shouldShowAd()) {
            AdManager.getInstance(this).showNativeAd(this, adTemplateView, true);
        } else {
            adTemplateView.setVisibility(View.GONE);
        }
    }

    /**
     * Subclasses override this to return false to hide the ad slot; the default shows it.
     */
    public boolean shouldShowAd() {
        return true;
    }

    /**
     * Guards against a missing action bar, unlike setupToolbar, which assumes one exists.
     */
    public void setHomeButtonEnabled(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }

}
