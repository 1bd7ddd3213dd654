/*
 * Shows a full-screen splash after applying the saved language, then sets the ad switch from the
 * pro flag. A text intro animation runs first. Two delayed tasks on one Handler drive the rest:
 * startAnimations fires at 4.5 s to play the Lottie view and fade in both views, and goToMain
 * fires at 5 s to open MainActivity. onDestroy clears both tasks so neither runs after the
 * activity is gone.
 */
package com.branonia.easytouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import app.util.AdManager;
import app.util.AppUtils;
import app.util.PrefsHelper;

import language.LocaleContextWrapper;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Locale;

public class SplashScreen extends Activity {
    private LottieAnimationView lottieView;
    private TextView textView;
    // Runs the delayed steps below; leaving the splash early cancels them
    private final Handler handler = new Handler();

    /**
     * Finishes right after starting MainActivity so that pressing back from the main screen does
     * not return to the splash; the fade pair replaces the default transition.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void startAnimations() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation fadeInTextAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // Start Lottie animation
        lottieView.playAnimation();

        // Start fade animation for both the Lottie view and the text view
        lottieView.startAnimation(fadeInAnimation);
        textView.startAnimation(fadeInTextAnimation);
    }

    private void startTextAnimation() {
        // Intro animation for the text view
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_text);
        textView.setAnimation(animation);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved index, 0 when nothing is stored, picks an entry from supportedLocales, so any
        // stored value must lie within that list's range or get throws.
        Locale selected = EasyTouchApplication.supportedLocales.get(PrefsHelper.getInt(AppUtils.getPrefs(this), "LOCAL_POSITION_LANGUAGE", 0));
        AppUtils.setLocale(this, selected);

        // requestWindowFeature has to run before setContentView; the platform throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // Initialize views
        textView = findViewById(R.id.tvReactor);
        lottieView = findViewById(R.id.lottie_splash);

        // Start animations
        startTextAnimation();

        // Ads are switched off for pro users; the flag is set before AdManager.getInstance is
        // called here.
        AdManager.adsEnabled = !AppUtils.isProVersion(AppUtils.getPrefs(this));
        AdManager.getInstance(this);

        // Start the closing animations after 4.5 seconds and open MainActivity after 5 seconds
        handler.postDelayed(this::goToMain, 5000);
        handler.postDelayed(this::startAnimations, 4500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so both delayed tasks are
        // cancelled.
        handler.removeCallbacksAndMessages(null);
    }
}
