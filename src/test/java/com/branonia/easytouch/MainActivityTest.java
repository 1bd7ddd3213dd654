/*
 * Robolectric tests that drive SplashScreen and MainActivity through their rows, dialogs and
 * permission results, then check started activities and services, stored preferences, toasts and
 * locale. Helpers build a MainActivity with its startup launches cleared, click views and run the
 * main looper so posted work finishes before the asserts. Remote config comes from a MockWebServer
 * through the private checkRemoteConfig, called by reflection. Tests that change process-wide
 * state put it back: restoreLocale resets the default locale after each test, and the SDK_INT
 * change is undone in a finally block.
 */
package com.branonia.easytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.MessageDialog;
import app.dialog.RatingDialog;
import app.util.AdManager;

import com.branonia.service.EasyTouchDeviceAdminReceiver;
import com.branonia.service.EasyTouchService;
import com.branonia.widget.SwitchButton;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import language.LocaleContextWrapper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;
    /**
     * Captured when the test instance is created, before any test switches language.
     */
    private final Locale startLocale = Locale.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreLocale() {
        // The language tests change the process default through the app; without this, later tests
        // would run in that language.
        Locale.setDefault(startLocale);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // The preference file the app uses; tests read it and seed it directly.
        return app.getSharedPreferences("cleanerstudio.easytouch.virtualhomebutton.pref", 0);
    }

    private MainActivity main() {
        // setup takes the activity through create, start, resume and visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drops activities started during startup, so next() sees only what the test triggers.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling after the click lets work posted by the click handler run.
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent next(MainActivity main) {
        // Returns the oldest started activity not yet read, or null.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Registers a launchable activity for pkg, so the app finds the package installed.
     */
    private void install(String pkg) {
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void launcherReachesMainWithItsRowsAndCards() {
        // A splash left with Back before its delay opens nothing
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Six seconds is past the splash delay, so a pending launch would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after launching MainActivity.
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : new int[]{R.id.item_in_on_off, R.id.icon_settings_card, R.id.floating_menu_card, R.id.gestures_card,
                R.id.screen_recorder_card, R.id.phone_cleaner_card, R.id.item_language, R.id.item_screen_recorder,
                R.id.item_service, R.id.item_purchase, R.id.item_navigation_menu, R.id.item_settings, R.id.item_device_admin}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // With no stored choice, the language row shows English, position 0.
        assertEquals("English", ((TextView) main.findViewById(R.id.item_language).findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void returnFromOverlaySettingsWithoutThePermissionOpensNothing() {
        // Without the overlay permission, turning the switch on must send the user to the overlay
        // settings.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        shadowOf(main).clearNextStartedActivities();
        SwitchButton switchButton = main.findViewById(R.id.item_in_on_off).findViewById(R.id.switchBtn);
        switchButton.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(main).getAction());
        // pause and resume stand for returning from settings; with the permission still missing
        // the switch stays off and nothing new starts.
        controller.pause().resume();
        idle();
        assertFalse(switchButton.isChecked());
        assertNull(next(main));
        // Android 6 (API 23) asks for the permission too
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            switchButton.performClick();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(main).getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The service never starts, because the permission was never granted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void languageChoiceIsStoredAppliedAndRestartsThroughSplash() {
        // Marks EasyTouchService as running, so the test can check that the language change starts
        // it again with the start action.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, EasyTouchService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainActivity main = main();
        click(main.getWindow().getDecorView(), R.id.item_language);
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(EasyTouchApplication.locales.size(), list.getCount());
        assertEquals("English", list.getItemAtPosition(0));
        // Position 1 is the Spanish entry of EasyTouchApplication.locales.
        shadowOf(list).performItemClick(1);
        idle();
        // The expected name is built the same way LanguageDialog names its items.
        String spanish = new Locale("es").getDisplayName(new Locale("es"));
        assertEquals(spanish, prefs().getString("LOCAL_VALUE_LANGUAGE", null));
        assertEquals(1, prefs().getInt("LOCAL_POSITION_LANGUAGE", 0));
        assertEquals(spanish, ((TextView) main.findViewById(R.id.item_language).findViewById(R.id.subtitle)).getText().toString());
        // The process default changes at once, and wrap now reads position 1 from the stored
        // preference.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", LocaleContextWrapper.wrap(app).getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("cleanerstudio.easytouch.virtualhomebutton.action.startforeground", shadowOf(main).getNextStartedService().getAction());
        // The activity finishes and relaunches through the splash, whose intent is the next
        // started activity.
        assertTrue(main.isFinishing());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, next(main)).setup().get();
        assertEquals("es", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The restarted screen shows the row title in Spanish.
        assertEquals("Idioma", ((TextView) restarted.findViewById(R.id.item_language).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void choosingTheCurrentLanguageRestartsNothing() {
        MainActivity main = main();
        click(main.getWindow().getDecorView(), R.id.item_language);
        // Position 0 is the language already in use.
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        assertEquals("English", prefs().getString("LOCAL_VALUE_LANGUAGE", null));
        // The choice is stored, but nothing restarts, no service starts and the activity stays
        // open.
        assertNull(next(main));
        assertNull(shadowOf(main).getNextStartedService());
        assertFalse(main.isFinishing());
    }

    @Test
    public void xiaomiGetsTheBackgroundPopupThatOpensItsEditor() {
        // This manufacturer gets the manufacturer row and a popup asking for the permission to
        // show windows from the background.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.item_manufacturer).getVisibility());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_required), text(popup, R.id.title));
        click(popup.getWindow().getDecorView(), R.id.confirmButton);
        // Accepting stores the flag and opens that manufacturer's permission editor for this
        // package.
        assertTrue(prefs().getBoolean("KEY_IS_USER_ACCEPT_DISPLAY_POPUP_FROM_BACKGROUND_PERMISSION", false));
        Intent editor = next(main);
        assertEquals("com.miui.securitycenter", editor.getComponent().getPackageName());
        assertEquals(app.getPackageName(), editor.getStringExtra("extra_pkgname"));
        // A second launch adds no popup, so exactly one dialog has ever been shown.
        main();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void manufacturerRowAndPopupFollowTheManufacturer() {
        // Only the first manufacturer gets the row; neither launch shows the popup.
        ShadowBuild.setManufacturer("OPPO");
        assertEquals(View.VISIBLE, main().findViewById(R.id.item_manufacturer).getVisibility());
        ShadowBuild.setManufacturer("Google");
        assertEquals(View.GONE, main().findViewById(R.id.item_manufacturer).getVisibility());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void restoreFailsAndTheAppStaysUnpaid() {
        MainActivity main = main();
        // An unpaid user sees the pro menu item.
        assertNotNull(main.toolbar.getMenu().findItem(R.id.action_pro));
        click(main.getWindow().getDecorView(), R.id.item_purchase);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog);
        assertEquals(main.getString(R.string.restore_purchase), text(dialog, R.id.button));
        click(dialog.getWindow().getDecorView(), R.id.button);
        // The restore fails with a toast and leaves the pro flag unset and the purchase row shown.
        assertEquals("Purchase fail!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("key_assistive_touch_pro_version", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.item_purchase).getVisibility());
    }

    /**
     * On a 60dp-wide screen the message wraps into many lines, so its content is held at 0.8 of
     * heightPixels, cast down to int.
     */
    @Test
    @Config(qualifiers = "w60dp-h320dp")
    public void purchaseMessageWrappedAtTheScreenWidthIsCappedAt80Percent() {
        MainActivity main = main();
        click(main.getWindow().getDecorView(), R.id.item_purchase);
        View content = (View) ShadowDialog.getLatestDialog().findViewById(R.id.messageText).getParent();
        assertEquals((int) (main.getResources().getDisplayMetrics().heightPixels * 0.8), content.getLayoutParams().height);
    }

    @Test
    public void proUserGetsNoPurchaseRowOrMenu() {
        // commit writes the flag before the activity is built and reads it.
        prefs().edit().putBoolean("key_assistive_touch_pro_version", true).commit();
        MainActivity main = main();
        assertEquals(View.GONE, main.findViewById(R.id.item_purchase).getVisibility());
        assertNull(main.toolbar.getMenu().findItem(R.id.action_pro));
    }

    @Test
    public void menuRowRatingOfFourOpensTheStoreAndStoresFiveStar() {
        MainActivity main = main();
        click(main.getWindow().getDecorView(), R.id.item_navigation_menu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog);
        ((SimpleRatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        // A four-star rating sends the user to the store page and stores the five-star flag.
        click(dialog.getWindow().getDecorView(), R.id.rateButton);
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        assertTrue(prefs().getBoolean("is_user_rate_app_five_star", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyAsksForARatingOnlyFromTheSecondUseAndNotAfterALowOne() {
        MainActivity first = main();
        // On the first use Back simply finishes, with no dialog.
        first.onBackPressed();
        assertTrue(first.isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // With a use count of 2 Back shows the rating dialog instead of finishing.
        prefs().edit().putInt("total_time_use_app", 2).commit();
        MainActivity main = main();
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SimpleRatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        // Three stars leads to a mail chooser and the bad-rating flag; after that Back finishes
        // again.
        click(dialog.getWindow().getDecorView(), R.id.rateButton);
        Intent mail = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(prefs().getBoolean("is_user_rate_app_bad", false));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bugReportMailCarriesTheDeviceAndReachesAMailApp() throws Exception {
        MainActivity main = main();
        click(main.getWindow().getDecorView(), R.id.item_settings);
        Intent chooser = null;
        // The chooser arrives some time after the click, so the test polls up to 250 times, 20 ms
        // apart, which is 5 seconds.
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            idle();
            chooser = next(main);
        }
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model: " + android.os.Build.MODEL));
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        // Registers a mail app, so the mailto intent has an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        assertEquals(mailApp, mail.resolveActivity(app.getPackageManager()));
    }

    private MainActivity remoteConfig(MockWebServer server, String json) throws Exception {
        MainActivity main = main();
        server.enqueue(new MockResponse().setBody(json));
        // checkRemoteConfig is private; reflection calls it with a client and a request aimed at
        // the mock server.
        Method check = MainActivity.class.getDeclaredMethod("checkRemoteConfig", OkHttpClient.class, Request.class);
        check.setAccessible(true);
        check.invoke(main, new OkHttpClient(), new Request.Builder().url(server.url("/config.json")).build());
        // Idling lets results posted back to the main thread take effect.
        idle();
        return main;
    }

    private static String config(int version, String state, String popup, String fullAds, int frequency) {
        // Builds the remote JSON; the package to move to when suspended is always new.pkg.
        return "{\"app_current_version_code\":" + version + ",\"app_current_state\":\"" + state
                + "\",\"app_new_package_if_app_was_suspended\":\"new.pkg\",\"app_should_show_update_popup\":\"" + popup
                + "\",\"app_should_show_full_ads\":\"" + fullAds + "\",\"app_full_ads_frequently\":" + frequency + "}";
    }

    @Test
    public void remoteConfigSetsAdsAndShowsTheUpdatePopupOnlyForANewerVersion() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Version 17 counts as not newer than the installed app and version 18 as newer; the
            // ad flags and frequency apply either way.
            remoteConfig(server, config(17, "normal", "true", "false", 5));
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            assertFalse(AdManager.showFullAds);
            assertEquals(5, AdManager.fullAdsFrequency);
            MainActivity main = remoteConfig(server, config(18, "normal", "true", "true", 3));
            assertTrue(AdManager.showFullAds);
            assertEquals(3, AdManager.fullAdsFrequency);
            Dialog popup = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.update_title), text(popup, R.id.title));
            click(popup.getWindow().getDecorView(), R.id.confirmButton);
            assertEquals("market://details?id=cleanerstudio.easytouch.virtualhomebutton", next(main).getDataString());
        }
    }

    @Test
    public void suspendedAppPointsToTheNewPackageAndLaterCloses() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The suspended state shows a popup whose confirm opens the new package's store page
            // and whose cancel finishes the activity.
            MainActivity main = remoteConfig(server, config(1, "suspended", "false", "false", 0));
            Dialog popup = ShadowDialog.getLatestDialog();
            click(popup.getWindow().getDecorView(), R.id.confirmButton);
            assertEquals("market://details?id=new.pkg", next(main).getDataString());
            // Confirming closed the popup, so it is shown again to test cancel.
            popup.show();
            click(popup.getWindow().getDecorView(), R.id.cancelButton);
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void notificationPermissionResultBroadcastsOrWarns() {
        MainActivity main = main();
        // 8888 is the request code MainActivity uses for the notification permission at startup.
        assertEquals(8888, shadowOf(main).getLastRequestedPermission().requestCode);
        int[] received = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter("post_notification"));
        String[] permission = {android.Manifest.permission.POST_NOTIFICATIONS};
        // A grant broadcasts post_notification once; a denial only shows a toast.
        main.onRequestPermissionsResult(8888, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, received[0]);
        main.onRequestPermissionsResult(8888, permission, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(1, received[0]);
        assertEquals(main.getString(R.string.notification_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceAdminRowRemovesTheAdminThenOffersUninstall() {
        MainActivity main = main();
        ComponentName admin = new ComponentName(app, EasyTouchDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An active admin makes the row offer to remove it.
        shadowOf(dpm).setActiveAdmin(admin);
        click(main.getWindow().getDecorView(), R.id.item_device_admin);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_title_notice), text(ask, R.id.title));
        click(ask.getWindow().getDecorView(), R.id.confirmButton);
        // Confirming removes the admin and shows a toast, then a second notice offers to uninstall
        // the app through ACTION_DELETE.
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("Lock screen has been disabled", ShadowToast.getTextOfLatestToast());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_title_notice), text(offer, R.id.title));
        click(offer.getWindow().getDecorView(), R.id.confirmButton);
        Intent uninstall = next(main);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }

    @Test
    public void privacyCleanerAndRecorderOpenTheirTargets() {
        // With the recorder installed, its row launches that app directly.
        install("smarttool.controlcenter.screenrecorder");
        MainActivity main = main();
        View root = main.getWindow().getDecorView();
        click(root, R.id.item_service);
        // The privacy row opens the policy page, the cleaner card opens the cleaner's store page,
        // and the recorder row opens the installed app.
        assertEquals("https://policy.example/2021/09/assistive-touch-policy.html", next(main).getDataString());
        click(root, R.id.phone_cleaner_card);
        assertEquals("https://play.google.com/store/apps/details?id=smarttool.phonecleaner.phoneoptimizer", next(main).getDataString());
        click(root, R.id.item_screen_recorder);
        assertEquals("smarttool.controlcenter.screenrecorder", next(main).getComponent().getPackageName());
    }

    @Test
    public void installedCleanerHidesItsCard() {
        // Once the cleaner is installed, its card is hidden.
        install("smarttool.phonecleaner.phoneoptimizer");
        assertEquals(View.GONE, main().findViewById(R.id.phone_cleaner_card).getVisibility());
    }
}
