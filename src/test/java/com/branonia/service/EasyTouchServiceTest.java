/*
 * Drives the floating-button service through Robolectric the way the app's own screens do. start()
 * flips MainActivity's switch, feeds the start intent that the switch queued to a
 * ServiceController, marks the service as running and drains the activities launched so far. Each
 * test then acts through touch(), runAction() or the settings screens and checks the shadows:
 * overlay windows, started activities and services, system settings, the notification, the torch
 * and the device-policy state. Later service commands reuse the same controller with higher start
 * ids. nextActivity() consumes the shadow's queue, so each assertion sees only what the latest
 * step started.
 */
package com.branonia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.branonia.datamodel.ActionItem;
import com.branonia.easytouch.DeviceAdminActivity;
import com.branonia.easytouch.EasyTouchApplication;
import com.branonia.easytouch.GuideOverlayActivity;
import com.branonia.easytouch.IconSettingsActivity;
import com.branonia.easytouch.MainActivity;
import com.branonia.easytouch.R;
import com.branonia.easytouch.RequestPermissionActivity;
import com.branonia.widget.ControlCenterSettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import actions.ActionCatalog;

/**
 * The floating button service, started and stopped the way MainActivity's switch does it.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyTouchServiceTest {
    /**
     * Shared by every helper: the started-service and started-activity queues read through
     * shadowOf(app) belong to this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private MainActivity main;
    private ServiceController<EasyTouchService> controller;
    private EasyTouchService service;
    /**
     * Filled by start() with every component launched during startup, so that a test can still
     * check the guide after the queue has been emptied.
     */
    private final List<ComponentName> startedAtStart = new ArrayList<>();

    /** MainActivity's switch with the overlay permission granted, then the intent it sent. */
    private void start() {
        // Without this grant the switch would not start the service, and nextStartedService()
        // would find no intent to replay.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        switchButton().performClick();
        // Flags 0 and start id 1. Later commands in the tests pass start id 2, as a second start
        // of the same service.
        controller = Robolectric.buildService(EasyTouchService.class, nextStartedService()).create().startCommand(0, 1);
        service = controller.get();
        // From now on the service is running, as the screens see it
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, EasyTouchService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // Draining the queue here means a later nextActivity() returns only what the test itself
        // triggered, or null when nothing was started.
        for (Intent next; (next = nextActivity()) != null; ) {
            // MainActivity's own requests, and the service's guide
            startedAtStart.add(next.getComponent());
        }
    }

    private View switchButton() {
        return ((ControlCenterSettingItem) main.findViewById(R.id.item_in_on_off)).getSwitchBtn();
    }

    private Intent nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the queued service intent targets another class. If no service was
        // started at all, intent is null and the next call throws.
        assertEquals(EasyTouchService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private List<View> windows() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only overlay-type windows count, so any other window the service or the window
            // manager holds is left out of the button and panel counts.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private void store(String key, int value) {
        // Writes to the preference file the tests expect the service to read gesture actions from.
        // Mode 0 is MODE_PRIVATE.
        app.getSharedPreferences("cleanerstudio.easytouch.virtualhomebutton.pref", 0).edit().putInt(key, value).apply();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the button: taps (1 or 2) or a long press (0). */
    private void touch(int taps) {
        View button = service.buttonView;
        // A long press (taps 0) still needs one down/up pair, so the loop runs at least once. With
        // taps 2 the two pairs are 100 ms apart, which falls inside the double-tap window.
        for (int i = 0; i < Math.max(taps, 1); i++) {
            long t = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            if (taps == 0) {
                // Holding the finger down past the long-press timeout lets the long-press callback
                // fire before the up event arrives.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            }
            button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Waiting past the double-tap timeout lets a pending single tap resolve, and keeps the
        // next touch() from joining this gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private void assertButton(int icon, int dp, float alpha) {
        // Exactly one overlay window must exist, and it must be the button, so an open panel or a
        // second window fails here.
        assertEquals(Collections.singletonList(service.buttonView), windows());
        ImageView button = (ImageView) service.buttonView;
        assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Sizes are given in dp and compared in pixels. For example, 80 dp at density 1.5 becomes
        // (int) 120.0 = 120 px.
        assertEquals((int) (dp * app.getResources().getDisplayMetrics().density), button.getLayoutParams().width);
        assertEquals(alpha, button.getAlpha(), 0.001f);
    }

    private void assertPermissionFlow(String flow) {
        Intent intent = nextActivity();
        assertEquals(RequestPermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(flow, intent.getAction());
    }

    @Test
    public void startShowsTheButtonInForegroundAndASettingChangeRebuildsIt() {
        start();
        // Nothing stored: the first icon, size and opacity as the display settings show them (50)
        assertButton(R.drawable.ic_touch_1, 60, 0.5f);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));

        // Size and opacity stored as the display settings store them, then an icon picked
        EasyTouchApplication application = (EasyTouchApplication) app;
        // Per the later assertion, a stored size of 100 shows as 80 dp and an opacity of 30 shows
        // as alpha 0.3.
        application.setSize(100);
        application.setOpacity(30);
        main.findViewById(R.id.icon_settings_card).performClick();
        IconSettingsActivity icons = Robolectric.buildActivity(IconSettingsActivity.class, nextActivity()).setup().get();
        icons.findViewById(R.id.controlSettingItemIconSize).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.appsGrid);
        // Position 2 is the third icon in the grid, which the assertion below expects to be
        // ic_touch_3.
        grid.performItemClick(null, 2, 2);
        // Picking an icon queues a fresh start of the service. Replaying that start as command 2
        // is what makes the service rebuild the button.
        controller.withIntent(nextStartedService()).startCommand(0, 2);
        assertButton(R.drawable.ic_touch_3, 80, 0.3f);

        // The notification-permission grant re-posts the notification
        notifications.cancelAll();
        // A grant result of 0 is PERMISSION_GRANTED, so this simulates the user allowing
        // notifications for MainActivity's request.
        main.onRequestPermissionsResult(8888, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        idle();
        // The re-posted notification is looked up under id 1, after cancelAll() had emptied the
        // manager.
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void stopActionRemovesTheWindowsAndTheService() {
        start();
        // After action 999 two overlay windows are present, so the stop below has to remove both
        // of them and not only the button.
        service.runAction(999);
        assertEquals(2, windows().size());
        switchButton().performClick();
        Intent stop = nextStartedService();
        // Turning the switch off sends this action to the running service instead of stopping it
        // directly.
        assertEquals("cleanerstudio.easytouch.virtualhomebutton.action.stopforeground", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gesturesRunTheirStoredActions() {
        start();
        // Defaults: single tap opens the panel, double tap and long press do nothing
        touch(2);
        touch(0);
        // Neither the double tap nor the long press may open the panel or start an activity while
        // their actions are unset.
        assertNull(service.panelView);
        assertNull(nextActivity());
        touch(1);
        assertNotNull(service.panelView);
        service.closePanel();

        // The codes are traced by the assertions below: 1007 opens airplane-mode settings, 1010
        // opens location settings and 1014 goes to DeviceAdminActivity.
        store(EasyTouchService.KEY_SINGLE_TOUCH, 1007);
        store(EasyTouchService.KEY_DOUBLE_TOUCH, 1010);
        store(EasyTouchService.KEY_LONG_PRESS, 1014);
        touch(1);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextActivity().getAction());
        touch(2);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextActivity().getAction());
        touch(0);
        assertEquals(DeviceAdminActivity.class.getName(), nextActivity().getComponent().getClassName());
        // A stored single-tap action replaces opening the panel, so no panel is left behind.
        assertNull(service.panelView);
    }

    @Test
    public void panelShowsEachActionsStateOnTheMenuColourAndRunsTheTappedOne() {
        // Each toggle is switched on beforehand so that the panel has a non-default state to
        // report for each of them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        // Android reads this moved key from Global through System; Robolectric keeps it in System
        Settings.System.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // A manual mode with level 120 is what the expected value 2 for code 1012, labelled
        // Custom, corresponds to.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 120);
        ((EasyTouchApplication) app).setSelectedColorPosition(3);
        start();
        touch(1);

        // The panel is a FrameLayout whose first child is the action grid.
        GridView grid = (GridView) ((FrameLayout) service.panelView).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ActionItem item = (ActionItem) grid.getAdapter().getItem(i);
            // Joining code and value into one string lets a single list comparison check both the
            // order and the states.
            shown.add(item.getAction() + "=" + item.getValue());
        }
        List<String> expected = new ArrayList<>();
        for (ActionItem item : ActionCatalog.getAllActions()) {
            int code = item.getAction();
            // Traced: 1006 (torch) gives 0, 1012 (brightness) gives 2, any other code below 1011,
            // for example 1004, gives 1, and the rest, for example 1013, give -1.
            int value = code == 1006 ? 0 : code == 1012 ? 2 : code < 1011 ? 1 : -1;
            expected.add(code + "=" + value);
        }
        assertEquals(expected, shown);
        // A manual level is labelled Custom
        int brightness = expected.indexOf("1012=2");
        assertEquals(app.getString(R.string.Custom), brightnessLabel(grid, brightness));
        // The grid background has to use the menu colour stored at position 3 earlier in this
        // test.
        assertEquals((int) ((EasyTouchApplication) app).getColorList()[3],
                ((android.graphics.drawable.GradientDrawable) grid.getBackground()).getColor().getDefaultColor());

        // Tapping screen timeout advances it (one minute, unset, to two) and closes the panel
        grid.performItemClick(null, expected.indexOf("1013=-1"), 0);
        assertNull(service.panelView);
        // Only the button window is left once the panel closes.
        assertEquals(1, windows().size());
        // 120000 ms is two minutes. The default 0 only appears if the key was never written.
        assertEquals(120000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // Automatic brightness, and only that, is labelled Auto
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        touch(1);
        assertEquals(app.getString(R.string.Auto), brightnessLabel((GridView) ((FrameLayout) service.panelView).getChildAt(0), brightness));

        // A device without Bluetooth shows it off
        service.closePanel();
        // With Bluetooth reported as unsupported, the Bluetooth item (code 1004) must read 0 even
        // though the adapter was enabled earlier.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        touch(1);
        grid = (GridView) ((FrameLayout) service.panelView).getChildAt(0);
        assertEquals(0, ((ActionItem) grid.getAdapter().getItem(expected.indexOf("1004=1"))).getValue());
    }

    private static String brightnessLabel(GridView grid, int position) {
        // Asking the adapter for a new cell, with a null convertView, gives the label text that
        // the adapter computes right now.
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((android.widget.TextView) cell.findViewById(R.id.txt_Action)).getText().toString();
    }

    @Test
    public void guideShowsOnTheButtonsFirstStartOnly() {
        start();
        assertTrue(startedAtStart.contains(new ComponentName(app, GuideOverlayActivity.class)));
        // Started again, as the settings screens do after a change
        controller.withIntent(new Intent(EasyTouchService.ACTION_START)).startCommand(0, 2);
        assertNull(nextActivity());
    }

    @Test
    public void actionsTakeEffectThroughTheControllers() throws Exception {
        // Registers camera "0" so that the torch actions have a camera to switch.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // These grants keep runAction from turning to a permission request for the camera or
        // Bluetooth.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        start();

        // From API 33 apps may not switch Bluetooth: its settings open
        service.runAction(1004);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", nextActivity().getAction());
        // The adapter stays off: opening the settings screen is the whole effect of action 1004.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        service.runAction(1005);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        // Unset brightness counts as automatic, so the cycle goes on to low
        service.runAction(1012);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Brightness goes from unset, which counts as automatic, to manual mode at level 60.
        assertEquals(60, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        service.runAction(1006);
        // The first torch action has to turn the torch on, and the second one has to turn it off
        // again.
        waitFor(this::torch);
        service.runAction(1006);
        waitFor(() -> !torch());

        // Lock screen: without the admin DeviceAdminActivity asks for it, with it the screen locks
        service.runAction(1014);
        Intent admin = nextActivity();
        assertEquals(DeviceAdminActivity.class.getName(), admin.getComponent().getClassName());
        // DeviceAdminActivity is built from the captured intent, and its own shadow gives the
        // admin request that it launched.
        Intent request = shadowOf(Robolectric.buildActivity(DeviceAdminActivity.class, admin).setup().get()).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName receiver = new ComponentName(app, EasyTouchDeviceAdminReceiver.class);
        assertEquals(receiver, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Marking the receiver as an active admin is what lets the second lock action lock the
        // device.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(receiver);
        service.runAction(1014);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    @Test
    public void missingPermissionsStartTheirFlowsInstead() {
        // MODE_ERRORED on WRITE_SETTINGS makes settings writes count as not allowed. The camera
        // permission is not granted either.
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        start();
        service.runAction(1006);
        assertPermissionFlow("INTENT_EXTRA_GRANT_CAMERA_PERMISSION");
        // Rotation, brightness and screen timeout each need settings access, so each of them must
        // open the same permission flow.
        for (int action : new int[]{1005, 1012, 1013}) {
            service.runAction(action);
            assertPermissionFlow("INTENT_EXTRA_SETTINGS_PERMISSION");
        }
        // The default -1 proves that the timeout action wrote nothing.
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    /**
     * Unlike Supplier, ok() may throw, so a check can be written as a lambda that throws.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    /** The flashlight tasks work on a background thread and finish on the main looper. */
    private static void waitFor(Check check) throws Exception {
        // At most 100 tries of 20 ms each, about two seconds, idling the main looper between tries
        // so that posted results are delivered.
        for (int i = 0; i < 100 && !check.ok(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more so that a timeout fails the test.
        assertTrue(check.ok());
    }

    /** The torch state the camera shadow holds for camera "0" (none before it is first set). */
    private boolean torch() {
        try {
            return shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
        } catch (NullPointerException unset) {
            return false;
        }
    }
}
