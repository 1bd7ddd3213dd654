/*
 * Runs the app's settings screens end to end under Robolectric. Each test reaches a screen by
 * clicking a row or card on MainActivity, or on a screen already opened, and builds the activity
 * from the captured intent. It then drives dialogs, grids and seek bars and checks the stored
 * SharedPreferences values, the intents started and the views shown. serviceRunning makes
 * ActivityManager report EasyTouchService, so a setting change is expected to resend the start
 * action, which assertStartResent checks. Rebuilding a screen from the same intent checks that
 * stored values are shown again, and tap and tapBar send down/up touch events at computed
 * positions instead of calling performClick.
 */
package com.branonia.easytouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.branonia.datamodel.ActionItem;
import com.branonia.service.EasyTouchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import actions.ActionCatalog;
import app.ui.adapter.ActionAdapter;
import app.ui.adapter.ActionListAdapter;
import app.ui.adapter.ActionSettingAdapter;
import app.ui.adapter.HelpPageFragment;

/**
 * The settings screens, each started from the main screen's row or card as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The action every setting change must put on the intent sent to EasyTouchService.
     */
    private static final String START = "cleanerstudio.easytouch.virtualhomebutton.action.startforeground";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; tests read this file directly to see what the screens stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cleanerstudio.easytouch.virtualhomebutton.pref", 0);

    /** Clicks the view on the opened screen and builds the screen it starts, with that intent. */
    private <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        // Idling after the click lets a posted start run before the origin's shadow is asked for
        // it.
        from.findViewById(viewId).performClick();
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // visible() attaches the window, so views get laid out and have the real sizes and
        // positions the touch helpers compute with.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    private <T extends Activity> T fromMain(int viewId, Class<T> screen) {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), viewId, screen);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** ActivityManager reports EasyTouchService among the running services, as AppUtils asks. */
    private void serviceRunning() {
        // One running-service entry naming EasyTouchService is enough for the screens to treat the
        // service as running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, EasyTouchService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // Drops start intents sent so far, so assertStartResent sees only those caused by later
        // changes.
        shadowOf(app).clearStartedServices();
    }

    private void assertStartResent() {
        // Takes one queued intent, so each consecutive call needs a further start to have been
        // sent.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(EasyTouchService.class.getName(), sent.getComponent().getClassName());
        assertEquals(START, sent.getAction());
    }

    private static void tapBar(View bar, float fraction) {
        // The x position lies inside the track: with left padding 10, width 210 and right padding
        // 10, fraction 0.8 gives 10 + 0.8 × 190 = 162. The tests expect 0.8 to land on progress 80
        // and 0.3 on 30; y = 5 only needs to fall within the bar.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** A finger's tap at the middle of the view, through its window as the user touches it. */
    private static void tap(View view) {
        int[] at = new int[2];
        // Window coordinates are used because the events enter at the root view and travel the
        // hierarchy as a real touch, so any view lying over the target receives them instead.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so that click handling posted by the view has run when the helper returns.
        idle();
    }

    private InitialSettingsActivity openInitialSettings() {
        ShadowBuild.setManufacturer("Xiaomi"); // the main screen shows the row for known vendors only
        // fromMain builds a fresh main screen, so the manufacturer must be set before that build
        // for the row to appear.
        return fromMain(R.id.item_manufacturer, InitialSettingsActivity.class);
    }

    @Test
    public void manufacturerRowOpensVendorScreenElseAppDetails() throws Exception {
        InitialSettingsActivity screen = openInitialSettings();
        // The overlay-permission row stays hidden when the overlay permission is not reported as
        // granted.
        assertEquals(View.GONE, screen.findViewById(R.id.controlSettingItemOverlayPermission).getVisibility());
        screen.findViewById(R.id.controlSettingItemManufacturer).performClick();
        // Activity checking is still off at this point, so the vendor's autostart component starts
        // although nothing registers it.
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The vendor screen is missing on this device: the app's details settings open instead.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        // With checking on, starting an intent that no registered activity resolves throws. The
        // vendor component is unregistered, so the second click must fall back to the details
        // screen registered above for that action, the default category and the package scheme.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.controlSettingItemManufacturer).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }

    @Test
    public void overlayRowShowsBothGuideDialogsAndOpensMiuiEditor() {
        // Reports the overlay permission as granted, which shows the row that the previous test
        // saw hidden.
        ShadowSettings.setCanDrawOverlays(true);
        InitialSettingsActivity screen = openInitialSettings();
        screen.findViewById(R.id.controlSettingItemOverlayPermission).performClick();
        Dialog battery = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_disabled_battery_optimization_from_settings_dialog_message),
                text(battery.getWindow().getDecorView(), R.id.message));
        // Confirming the battery dialog must close it, show the floating-window dialog and queue
        // the editor start, all of which are checked below.
        battery.findViewById(R.id.confirmButton).performClick();
        idle();
        Dialog floating = ShadowDialog.getLatestDialog();
        assertFalse(battery.isShowing());
        assertTrue(floating.isShowing());
        assertEquals(app.getString(R.string.permission_disabled_floating_window_dialog_message),
                text(floating.getWindow().getDecorView(), R.id.message));
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(app.getPackageName(), editor.getStringExtra("extra_pkgname"));
    }

    @Test
    public void helpRowShowsOneButtonHelpDialog() {
        InitialSettingsActivity screen = openInitialSettings();
        screen.findViewById(R.id.controlSettingItemHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(app.getString(R.string.prefer_help_content), text(help.getWindow().getDecorView(), R.id.message));
        // A help dialog with its cancel button hidden, so it shows a single button.
        assertEquals(View.GONE, help.findViewById(R.id.cancelButton).getVisibility());
    }

    @Test
    public void iconPickStoresIndexAndResendsStart() {
        IconSettingsActivity screen = fromMain(R.id.icon_settings_card, IconSettingsActivity.class);
        serviceRunning();
        screen.findViewById(R.id.controlSettingItemIconSize).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.appsGrid);
        // The grid offers exactly the drawables the application holds.
        assertEquals(((EasyTouchApplication) app).getDrawableList().size(), grid.getCount());
        // Clicks position 2 with id 2; a null view is accepted because only the position is used
        // in what follows, and the position is what gets stored.
        grid.performItemClick(null, 2, 2);
        assertEquals(2, prefs.getInt("KEY_ICON_POSITION", -1));
        assertFalse(picker.isShowing());
        assertStartResent();
    }

    @Test
    public void displayModeSizeAndOpacityStoredShownAgainAndResentToRunningService() {
        IconSettingsActivity icons = fromMain(R.id.icon_settings_card, IconSettingsActivity.class);
        // Clears starts left over from building the icon screen, so the null check below concerns
        // only the display screen.
        shadowOf(app).clearStartedServices();
        DisplaySettingActivity screen = open(icons, R.id.controlSettingItemDisplay, DisplaySettingActivity.class);
        idle();
        // Unset mode shows (and stores) the second mode; a stopped service is not started.
        assertTrue(((RadioButton) screen.findViewById(R.id.radioMode2)).isChecked());
        // An unset mode falls back to 2 and is written back, as the stored value shows.
        assertEquals(2, prefs.getInt("KEY_STATUS_MODE", -1));
        assertNull(shadowOf(app).getNextStartedService());

        // Only once the service is reported running must each change resend the start action.
        serviceRunning();
        screen.findViewById(R.id.radioMode3).performClick();
        assertEquals(3, prefs.getInt("KEY_STATUS_MODE", -1));
        assertStartResent();
        tapBar(screen.findViewById(R.id.seekBarSize), 0.8f);
        assertEquals(80, prefs.getInt("KEY_ICON_SIZE", -1));
        assertStartResent();
        tapBar(screen.findViewById(R.id.seekBarOpacity), 0.3f);
        assertEquals(30, prefs.getInt("KEY_ICON_OPACITY", -1));
        assertStartResent();

        // Rebuilt from the same intent, the screen must read the stored mode, size and opacity
        // back into its controls.
        DisplaySettingActivity again = Robolectric.buildActivity(DisplaySettingActivity.class, screen.getIntent()).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radioMode3)).isChecked());
        assertEquals(80, ((SeekBar) again.findViewById(R.id.seekBarSize)).getProgress());
        assertEquals(30, ((SeekBar) again.findViewById(R.id.seekBarOpacity)).getProgress());
    }

    @Test
    public void colourPickStoresPositionAndMarksOnlyThatCell() {
        FloatingMenuSettingsActivity screen = fromMain(R.id.floating_menu_card, FloatingMenuSettingsActivity.class);
        serviceRunning();
        screen.findViewById(R.id.dialogItem).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.appsGrid);
        assertEquals(((EasyTouchApplication) app).getColorList().length, grid.getCount());
        grid.performItemClick(null, 5, 5);
        assertEquals(5, prefs.getInt("KEY_MENU_COLOR_POSITION", -1));
        assertStartResent();

        // Reopening the dialog builds a new adapter that reads the stored position, so cell 5 is
        // drawn with its mark.
        screen.findViewById(R.id.dialogItem).performClick();
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.appsGrid);
        View marked = grid.getAdapter().getView(5, null, grid);
        assertEquals(View.VISIBLE, marked.findViewById(R.id.img_SelectedMark).getVisibility());
        // The grid recycles the marked cell for another colour: its mark must go.
        View recycled = grid.getAdapter().getView(0, marked, grid);
        // Same instance proves the adapter reused convertView, so the mark check is made on a
        // recycled cell.
        assertSame(marked, recycled);
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.img_SelectedMark).getVisibility());
    }

    @Test
    public void actionCellRecycledBeforeItsAppIconLoadsKeepsItsNewItem() {
        // Background work of AsyncTasks runs inline on the calling thread, while the result
        // delivery stays posted to the main looper until idle(), which lets the cell be recycled
        // before the load completes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same race is checked for each of the three action adapters.
        for (int kind = 0; kind < 3; kind++) {
            ActionItem gone = new ActionItem(2000, "Gone app", "");
            gone.setPackageName("com.example.gone");
            // Item 0 names a package, so its cell starts an app-icon load; item 1 is the
            // catalogue's first action, expected to show the bluetooth drawable.
            ArrayList<ActionItem> items = new ArrayList<>(Arrays.asList(gone, ActionCatalog.getAllActions().get(0)));
            ArrayAdapter adapter = kind == 0 ? new ActionAdapter(app, 0, items)
                    : kind == 1 ? new ActionListAdapter(app, 0, items) : new ActionSettingAdapter(app, 0, items);
            GridView grid = new GridView(app);
            View cell = adapter.getView(0, null, grid);
            // Recycled for bluetooth while the app's icon load is still to end
            adapter.getView(1, cell, grid);
            // Delivers the outdated load result; the recycled cell must keep the bluetooth
            // drawable and its label.
            idle();
            ImageView icon = cell.findViewById(R.id.img_Action);
            assertEquals(R.drawable.ic_action_bluetooth, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, cell.findViewById(R.id.txt_Action).getVisibility());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so the dialog lays out as on a phone
    public void panelShowsHelpPagesAndGuideUntilConfirmedThenFromMenu() {
        // Uses the real main-to-floating-menu-to-panel path, so the panel screen gets the intent
        // the app builds.
        FloatingMenuSettingsActivity menu = fromMain(R.id.floating_menu_card, FloatingMenuSettingsActivity.class);
        PanelSettingActivity screen = open(menu, R.id.panelItem, PanelSettingActivity.class);
        idle();
        ViewPager pager = screen.findViewById(R.id.view_pager);
        // Two help pages, and both fragments already exist after setup; the first one shows the
        // help text.
        assertEquals(2, pager.getAdapter().getCount());
        HelpPageFragment first = (HelpPageFragment) screen.getSupportFragmentManager().getFragments().get(0);
        assertEquals(app.getString(R.string.prefer_help_content), ((TextView) first.getView()).getText().toString());
        assertEquals(2, screen.getSupportFragmentManager().getFragments().size());

        // On a first visit the panel guide dialog shows by itself.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(app.getString(R.string.panel_settings), text(guide.getWindow().getDecorView(), R.id.title));
        // A real touch through the window, not performClick, so the button must be where layout
        // placed it.
        tap(guide.findViewById(R.id.confirmButton));
        assertTrue(prefs.getBoolean("KEY_SHOW_PANEL_SETTINGS_GUIDE", false));

        // An unchanged count after the rebuild shows that the guide is not shown again once the
        // stored flag is true; the toolbar's guide item still shows it on demand.
        int shown = ShadowDialog.getShownDialogs().size();
        PanelSettingActivity again = Robolectric.buildActivity(PanelSettingActivity.class, screen.getIntent()).setup().visible().get();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        Toolbar toolbar = again.findViewById(R.id.custom_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_guide, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gesturePickStoredUnderItsKeyAndShownOnNextVisit() {
        GesturesSettingsActivity screen = fromMain(R.id.gestures_card, GesturesSettingsActivity.class);
        View doubleTouch = screen.findViewById(R.id.controlSettingItemDoubleTouch);
        // The double-touch gesture starts unset.
        assertEquals(app.getString(R.string.action_none), text(doubleTouch, R.id.subtitle));
        doubleTouch.performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.actionGrid);
        int screenshot = -1;
        // Checks every offered action for a drawable and finds the position of action 1015, the
        // one shown as "Screenshot".
        for (int i = 0; i < grid.getCount(); i++) {
            // Every action the dialog offers shows an icon (level-list items at the level set).
            ActionItem item = (ActionItem) grid.getItemAtPosition(i);
            View cell = grid.getAdapter().getView(i, null, grid);
            // getCurrent resolves a level-list to the item chosen at its set level, which must
            // exist for each action.
            assertNotNull(item.getName(), ((ImageView) cell.findViewById(R.id.img_Action)).getDrawable().getCurrent());
            if (item.getAction() == 1015) {
                screenshot = i;
            }
        }
        grid.performItemClick(null, screenshot, screenshot);
        // The key is that prefix string joined to GESTURE_DOUBLE_TOUCH; the default of -1 makes a
        // missing key fail.
        assertEquals(1015, prefs.getInt("cleanerstudio.easytouch.virtualhomebuttonGESTURE_DOUBLE_TOUCH", -1));
        assertEquals("Screenshot", text(doubleTouch, R.id.subtitle));

        GesturesSettingsActivity again = Robolectric.buildActivity(GesturesSettingsActivity.class, screen.getIntent()).setup().get();
        assertEquals("Screenshot", text(again.findViewById(R.id.controlSettingItemDoubleTouch), R.id.subtitle));
        // Single touch shows "Open menu" without ever being set in this test.
        assertEquals("Open menu", text(again.findViewById(R.id.controlSettingItemSingleTouch), R.id.subtitle));
        assertEquals(app.getString(R.string.action_none), text(again.findViewById(R.id.controlSettingItemLongPress), R.id.subtitle));

        // "None", the list's last item, clears the gesture again
        again.findViewById(R.id.controlSettingItemDoubleTouch).performClick();
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.actionGrid);
        grid.performItemClick(null, grid.getCount() - 1, grid.getCount() - 1);
        // The stored code for no action is -1, checked with default 0 so that an absent key fails.
        assertEquals(-1, prefs.getInt("cleanerstudio.easytouch.virtualhomebuttonGESTURE_DOUBLE_TOUCH", 0));
        assertEquals("None", text(again.findViewById(R.id.controlSettingItemDoubleTouch), R.id.subtitle));
    }

    @Test
    public void guideOverlayClosesOnTapAndBackWithCloseTransition() {
        GuideOverlayActivity overlay = Robolectric.buildActivity(GuideOverlayActivity.class).setup().get();
        // A tap anywhere on the overlay layout finishes it.
        overlay.findViewById(R.id.overlayLayout).performClick();
        assertTrue(overlay.isFinishing());

        GuideOverlayActivity other = Robolectric.buildActivity(GuideOverlayActivity.class).setup().get();
        // Back also finishes the screen and must set slide_in_left as the enter animation of the
        // transition.
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(android.R.anim.slide_in_left, shadowOf(other).getPendingTransitionEnterAnimationResourceId());
    }
}
