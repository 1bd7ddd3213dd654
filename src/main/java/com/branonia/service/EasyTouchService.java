/*
 * Runs the floating button as a foreground overlay service: ACTION_START posts the ongoing
 * notification, adds the button window and shows the guide on the first start, and ACTION_STOP
 * removes the windows and stops the service. Touches on the button go through a GestureDetector to
 * onGesture, which reads the action code stored for that gesture and hands it to runAction; code
 * 999 opens the panel, whose items feed runAction too. A screenshot or recording needs consent
 * from RequestMediaProjectionActivity, which answers by local broadcast; localReceiver then
 * switches the service to the media projection type and starts the capture. The fields buttonView,
 * panelView and recorder hold what is currently shown or running and are null otherwise, and each
 * show step removes any earlier window first.
 */
package com.branonia.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branonia.datamodel.ActionItem;
import com.branonia.easytouch.EasyTouchApplication;
import com.branonia.easytouch.GuideOverlayActivity;
import com.branonia.easytouch.MainActivity;
import com.branonia.easytouch.R;
import com.branonia.easytouch.RequestMediaProjectionActivity;
import com.branonia.easytouch.RequestPermissionActivity;
import com.branonia.easytouch.VideoPreviewActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import actions.ActionCatalog;
import app.dialog.CountdownDialog;
import app.ui.adapter.ActionAdapter;
import app.util.AppUtils;
import app.util.PrefsHelper;
import capture.ScreenRecorder;
import capture.ScreenshotCapturer;
import device.settings.AirplaneModeToggle;
import device.settings.AutoRotationController;
import device.settings.BluetoothToggle;
import device.settings.CameraFlashController;
import device.settings.FlashLightController;
import device.settings.LocationToggle;
import device.settings.ScreenBrightnessController;
import device.settings.ScreenLockController;
import device.settings.ScreenTimeoutController;

/**
 * Foreground service that shows the floating button over other apps, runs the stored gesture
 * actions and hosts the floating panel, the screenshot and the screen recording.
 */
public class EasyTouchService extends Service {
    /**
     * Intent actions that onStartCommand tells apart; any other action, or a null intent, does
     * nothing beyond returning START_NOT_STICKY.
     */
    public static final String ACTION_START = "cleanerstudio.easytouch.virtualhomebutton.action.startforeground";
    public static final String ACTION_STOP = "cleanerstudio.easytouch.virtualhomebutton.action.stopforeground";

    /**
     * Preference keys holding the action code for each gesture; onGesture falls back to 999 (the
     * panel) for a single tap and to -1 (nothing) for the other two.
     */
    static final String KEY_SINGLE_TOUCH = "cleanerstudio.easytouch.virtualhomebuttonGESTURE_SINGLE_TOUCH";
    static final String KEY_DOUBLE_TOUCH = "cleanerstudio.easytouch.virtualhomebuttonGESTURE_DOUBLE_TOUCH";
    static final String KEY_LONG_PRESS = "cleanerstudio.easytouch.virtualhomebuttonGESTURE_LONG_PRESS";
    /**
     * Stored as true before the guide starts, so the guide opens only on the first ACTION_START.
     */
    static final String KEY_GUIDE_SHOWN = "GUIDE_OVERLAY_SHOWN";

    // Local broadcasts of MainActivity and RequestMediaProjectionActivity
    private static final String POST_NOTIFICATION = "post_notification";
    /**
     * CAPTURE_OK and RECORD_OK carry the consent Intent under PROJECTION_DATA; REQUEST_CANCEL only
     * makes the button visible again, undoing the hiding done for a screenshot.
     */
    private static final String CAPTURE_OK = "cleanerstudio.easytouch.virtualhomebuttonmy_request_capture_screen_ok";
    private static final String RECORD_OK = "cleanerstudio.easytouch.virtualhomebutton.my_request_screen_record_ok";
    private static final String REQUEST_CANCEL = "ACTION_REQUEST_PERMISSION_CANCEL";
    /**
     * Sent to local listeners once a screenshot is done.
     */
    private static final String FINISH_CAPTURE = "cleanerstudio.easytouch.virtualhomebutton.finish_capture_screen";
    /**
     * Given to RequestMediaProjectionActivity as the action of a recording request; a screenshot
     * request starts it with no action.
     */
    private static final String RECORD_REQUEST = "cleanerstudio.easytouch.virtualhomebutton.my_request_screen_record";
    private static final String PROJECTION_DATA = "cleanerstudio.easytouch.virtualhomebuttonREQUEST_MEDIA_PROJECTION_RESULT_DATA";

    /**
     * The same NOTIFICATION_ID is used by startForeground and by the repost in localReceiver, so
     * each call replaces the one ongoing notification.
     */
    private static final String CHANNEL_ID = "easytouch_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate; every overlay is added and removed through it.
     */
    private WindowManager windowManager;
    // The floating button and the open panel (null when not shown)
    View buttonView;
    View panelView;
    // The running recording and its file (null when not recording)
    ScreenRecorder recorder;
    String recordPath;

    /**
     * Built in onCreate around gestureListener and fed every touch of the button.
     */
    private GestureDetector gestureDetector;
    /**
     * Exactly one of the two is set in onCreate, flashLight from API 23 and cameraFlash below it;
     * isFlashOn and runAction choose by which is non-null.
     */
    private FlashLightController flashLight;
    private CameraFlashController cameraFlash;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        gestureDetector = new GestureDetector(this, gestureListener);

        if (Build.VERSION.SDK_INT >= 23) {
            flashLight = new FlashLightController(this);
        } else {
            cameraFlash = new CameraFlashController();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(POST_NOTIFICATION);
        filter.addAction(CAPTURE_OK);
        filter.addAction(RECORD_OK);
        filter.addAction(REQUEST_CANCEL);
        // Registered here and unregistered in onDestroy, so these broadcasts are handled only
        // while the service exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like an unknown action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // From API 34 a service that has no screen capture consent yet may not take the
            // mediaProjection type, so it starts as special use
            startInForeground(Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
            // showButton replaces any button already shown, so a repeated ACTION_START rebuilds it
            // with the current settings.
            showButton();
            // The first time the button shows, the guide tells how to use it
            if (!PrefsHelper.getBoolean(AppUtils.getPrefs(this), KEY_GUIDE_SHOWN, false)) {
                // The flag is written before the guide starts, so the guide is not shown again
                // whatever happens in it.
                PrefsHelper.putBoolean(AppUtils.getPrefs(this), KEY_GUIDE_SHOWN, true);
                startWithAction(GuideOverlayActivity.class, null);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Windows go first, then the foreground state and its notification, then the service
            // itself.
            removeWindows();
            stopForeground(true);
            stopSelf();
        }
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps late broadcasts from reaching windows that are about to be
        // removed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        removeWindows();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: returning null means no client can bind.
        return null;
    }

    // ── notification ─────────────────────────────────────────────────────────

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists with the same ID is allowed, so this can run
            // on every build of the notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; a tap on the notification
        // opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * The startForeground overload that takes a service type exists from API 29; below it the type
     * is dropped. A later call with the same ID updates the running notification and type, as
     * takeScreenshot and startCountdown rely on.
     */
    private void startInForeground(int type) {
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildNotification(), type);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    // ── floating button and panel ────────────────────────────────────────────

    private WindowManager.LayoutParams overlayParams(int width, int height) {
        // Every overlay is not focusable, so key input keeps going to the app below; the window
        // type comes from AppUtils.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                AppUtils.getOverlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Both windows anchor to the start edge, vertically centred; the panel window fills the
        // screen anyway.
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        return params;
    }

    /**
     * Shows the button with the stored icon, size and opacity; a shown one is rebuilt so that a
     * changed setting appears.
     */
    private void showButton() {
        // Removes the panel as well as the button.
        removeWindows();
        EasyTouchApplication app = (EasyTouchApplication) getApplication();
        // Size and opacity are seek bar values 0..100; unset (-1) is the 50 the settings show
        int size = app.getSize() == -1 ? 50 : app.getSize();
        int opacity = app.getOpacity() == -1 ? 50 : app.getOpacity();
        // 40dp to 80dp; at least 10% opacity, so the button can still be found
        int sizePx = (int) ((40 + size * 40 / 100) * getResources().getDisplayMetrics().density);

        ImageView button = new ImageView(this);
        // getIconPosition must be a valid index into the drawable list.
        button.setImageResource(app.getDrawableList().get(app.getIconPosition()));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Opacity 50 gives alpha 0.5; any value below 10, including 0, is raised to 0.1.
        button.setAlpha(Math.max(opacity, 10) / 100f);
        // The detector's result becomes the touch result; onDown returns true, so the detector
        // receives the rest of each gesture.
        button.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        buttonView = button;
        // The window is square; e.g. size 50 gives 40 + 50 * 40 / 100 = 60dp, which is 120 px at
        // density 2.
        windowManager.addView(buttonView, overlayParams(sizePx, sizePx));
    }

    private void setButtonVisible(boolean visible) {
        if (buttonView != null) {
            buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A grid of all panel actions, each showing its current state, on the stored menu colour.
     * A tap on an item runs it, a tap outside closes the panel.
     */
    void showPanel() {
        // Any open panel is removed first, so two never stack.
        closePanel();
        EasyTouchApplication app = (EasyTouchApplication) getApplication();
        float density = getResources().getDisplayMetrics().density;

        // The list may hold null entries, which are skipped here and in the click handler.
        ArrayList<ActionItem> items = ActionCatalog.getAllActions();
        for (ActionItem item : items) {
            if (item != null) {
                // Refreshes each toggle's state before the adapter draws it.
                updateValue(item);
            }
        }

        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setAdapter(new ActionAdapter(this, R.layout.action_layout_grid, items));
        // The panel is removed before the action runs, so it is not on screen when an activity or
        // a screenshot starts.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            ActionItem item = items.get(position);
            closePanel();
            if (item != null) {
                runAction(item.getAction());
            }
        });
        GradientDrawable background = new GradientDrawable();
        // getSelectedColorPosition must be a valid index into getColorList.
        background.setColor(app.getColorList()[app.getSelectedColorPosition()]);
        // Corner radius 16dp and padding 8dp, converted to pixels by the density.
        background.setCornerRadius(16 * density);
        grid.setBackground(background);
        int padding = (int) (8 * density);
        grid.setPadding(padding, padding, padding, padding);

        FrameLayout root = new FrameLayout(this);
        // The full-screen root receives taps outside the grid and closes the panel; taps on grid
        // items go to the item listener instead.
        root.setOnClickListener(v -> closePanel());
        // The grid is 300dp wide and centred; its height follows its rows.
        root.addView(grid, new FrameLayout.LayoutParams((int) (300 * density),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        panelView = root;
        // MATCH_PARENT both ways lets the root cover the whole screen and so catch outside taps.
        windowManager.addView(panelView, overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing when no panel is shown; clearing the field stops a second call from removing
     * the view twice.
     */
    void closePanel() {
        if (panelView != null) {
            windowManager.removeView(panelView);
            panelView = null;
        }
    }

    /**
     * Used before the button is rebuilt and on stop and destroy; removes the panel before the
     * button.
     */
    private void removeWindows() {
        closePanel();
        if (buttonView != null) {
            windowManager.removeView(buttonView);
            buttonView = null;
        }
    }

    // ── gestures ─────────────────────────────────────────────────────────────

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Returning true claims the gesture; without it the detector reports no taps or long
        // presses.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // Fires only after the double-tap timeout passes with no second tap, so a double tap never
        // also runs the single-tap action.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // 999 is the default, so an unset single tap opens the panel.
            onGesture(KEY_SINGLE_TOUCH, 999);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // -1 is the default, so an unset double tap or long press does nothing.
            onGesture(KEY_DOUBLE_TOUCH, -1);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onGesture(KEY_LONG_PRESS, -1);
        }
    };

    /**
     * Runs the action stored for a gesture; while recording, any tap stops the recording instead.
     */
    void onGesture(String key, int defaultAction) {
        // Any of the three gestures ends a recording; the stored action is not run then.
        if (recorder != null) {
            stopRecording();
            return;
        }
        // Runs the stored code, or the gesture's default when none is stored.
        runAction(PrefsHelper.getInt(AppUtils.getPrefs(this), key, defaultAction));
    }

    // ── actions ──────────────────────────────────────────────────────────────

    private boolean canWriteSettings() {
        // Below API 23 WRITE_SETTINGS is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * RequestPermissionActivity gets the kind of permission as the intent action.
     */
    private void requestPermission(String action) {
        startWithAction(RequestPermissionActivity.class, action);
    }

    /**
     * NEW_TASK is needed to start an activity from a service context; a null action leaves the
     * intent without one.
     */
    private void startWithAction(Class<?> activity, String action) {
        Intent intent = new Intent(this, activity);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Relies on the onCreate split: flashLight from API 23, cameraFlash below it.
     */
    private boolean isFlashOn() {
        return flashLight != null ? flashLight.torchOn : cameraFlash.isEnabled();
    }

    /**
     * Sets the state the panel shows: 0/1 for the toggles; for 1012 the adapter's label value,
     * 1 (Auto) for automatic brightness, else 2 (Custom).
     */
    private void updateValue(ActionItem item) {
        // Only codes with a state are set; the others keep their value.
        switch (item.getAction()) {
            case 1004:
                // Bluetooth (1004) and location (1010) take their values straight from the
                // getters; flash (1006) and airplane mode (1007) turn a boolean into 1 or 0.
                item.setValue(new BluetoothToggle(this).isBluetoothEnabled());
                break;
            case 1005:
                item.setValue(new AutoRotationController(this).getAutoRotation());
                break;
            case 1006:
                item.setValue(isFlashOn() ? 1 : 0);
                break;
            case 1007:
                item.setValue(new AirplaneModeToggle(this).isAirplaneModeOn() ? 1 : 0);
                break;
            case 1010:
                item.setValue(new LocationToggle(this).isGpsEnabled());
                break;
            case 1012:
                // For example, level 3 (automatic) shows 1, and levels 0, 1 and 2 all show 2.
                item.setValue(new ScreenBrightnessController(this).getCurrentLevel() == 3 ? 1 : 2);
                break;
        }
    }

    /**
     * Carries out one action code (see ActionCatalog); -1 and unknown codes do nothing.
     */
    void runAction(int action) {
        switch (action) {
            case 999:
                // The single-tap default, so the panel opens from the button without any setup.
                showPanel();
                break;
            case 1004:
                BluetoothToggle bluetooth = new BluetoothToggle(this);
                // From API 33 an app may no longer switch Bluetooth itself
                if (Build.VERSION.SDK_INT >= 33) {
                    bluetooth.openBluetoothSettings();
                } else if (!AppUtils.hasBluetoothConnectPermission(this)) {
                    requestPermission("intent_extra_grant_bluetooth_connect_permission");
                } else {
                    // Flips the state: 1 - 1 = 0 turns Bluetooth off, 1 - 0 = 1 turns it on.
                    bluetooth.setBluetoothEnabled(1 - bluetooth.isBluetoothEnabled());
                }
                break;
            case 1005:
                // Auto rotation is a system setting, so changing it needs the write-settings
                // permission.
                if (!canWriteSettings()) {
                    requestPermission("INTENT_EXTRA_SETTINGS_PERMISSION");
                } else {
                    AutoRotationController rotation = new AutoRotationController(this);
                    rotation.setAutoRotation(1 - rotation.getAutoRotation());
                }
                break;
            case 1006:
                // The torch needs camera permission; from API 23 the async tasks switch it, below
                // that the camera flash controller does.
                if (!AppUtils.hasCameraPermission(this)) {
                    requestPermission("INTENT_EXTRA_GRANT_CAMERA_PERMISSION");
                } else if (flashLight != null) {
                    if (flashLight.torchOn) {
                        // torchOn decides whether the off task or the on task runs.
                        new FlashLightController.FlashOffTask(flashLight).execute();
                    } else {
                        new FlashLightController.FlashInitTask(flashLight).execute();
                    }
                } else {
                    cameraFlash.setTorch(!cameraFlash.isEnabled());
                }
                break;
            case 1007:
                // Airplane mode and location only open their settings screens; the service changes
                // neither itself.
                new AirplaneModeToggle(this).openAirplaneSettings();
                break;
            case 1010:
                new LocationToggle(this).openLocationSettings();
                break;
            case 1012:
                if (!canWriteSettings()) {
                    requestPermission("INTENT_EXTRA_SETTINGS_PERMISSION");
                } else {
                    // Cycles low, mid, high, auto
                    ScreenBrightnessController brightness = new ScreenBrightnessController(this);
                    // The level wraps back to 0 after 3; e.g. from auto (3), (3 + 1) % 4 = 0 gives
                    // low.
                    int level = (brightness.getCurrentLevel() + 1) % 4;
                    if (level == 3) {
                        // Auto is set as a brightness mode rather than a level.
                        brightness.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } else {
                        brightness.setBrightness(level == 0 ? ScreenBrightnessController.LOW_LEVEL
                                : level == 1 ? ScreenBrightnessController.MID_LEVEL
                                : ScreenBrightnessController.HIGH_LEVEL);
                    }
                }
                break;
            case 1013:
                // The screen timeout is a system setting too, hence the same permission check.
                if (!canWriteSettings()) {
                    requestPermission("INTENT_EXTRA_SETTINGS_PERMISSION");
                } else {
                    new ScreenTimeoutController(this).nextTimeout();
                }
                break;
            case 1014:
                new ScreenLockController(this).lockOrRequestAdmin();
                break;
            case 1015:
                // The button is hidden so that it is not in the picture
                setButtonVisible(false);
                // An intent with no action marks a screenshot request; the button returns when the
                // capture finishes or REQUEST_CANCEL arrives.
                startWithAction(RequestMediaProjectionActivity.class, null);
                break;
            case 1016:
                // The button stays visible during a recording, since a tap on it is how onGesture
                // stops it.
                startWithAction(RequestMediaProjectionActivity.class, RECORD_REQUEST);
                break;
        }
    }

    // ── screenshot and screen recording ──────────────────────────────────────

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reposts the foreground notification; the tests show MainActivity sending this after
            // the notification permission is granted.
            if (POST_NOTIFICATION.equals(action)) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
            } else if (CAPTURE_OK.equals(action)) {
                // The consent Intent arrives as a parcelable extra and goes to the capturer
                // together with RESULT_OK.
                takeScreenshot(intent.getParcelableExtra(PROJECTION_DATA));
            } else if (RECORD_OK.equals(action)) {
                // A recording waits for the countdown rather than starting at once.
                startCountdown(intent.getParcelableExtra(PROJECTION_DATA));
            } else if (REQUEST_CANCEL.equals(action)) {
                // Brings back the button hidden by a screenshot request.
                setButtonVisible(true);
            }
        }
    };

    private void takeScreenshot(Intent projectionIntent) {
        // A projection needs the mediaProjection type from API 29 (granted by now from API 34)
        if (Build.VERSION.SDK_INT >= 29) {
            startInForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        // The callback announces FINISH_CAPTURE and then shows the button again.
        new ScreenshotCapturer(this, projectionIntent, Activity.RESULT_OK, () -> {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FINISH_CAPTURE));
            // The capturer may call back from its own thread
            if (buttonView != null) {
                // Nothing is shown again if the button was removed in the meantime.
                buttonView.post(() -> setButtonVisible(true));
            }
        });
    }

    private void startCountdown(Intent projectionIntent) {
        // The same foreground-type switch as for a screenshot, done before the projection is used.
        if (Build.VERSION.SDK_INT >= 29) {
            startInForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        CountdownDialog dialog = new CountdownDialog(this);
        // A dialog shown from a service has no activity window, so it needs the overlay window
        // type.
        dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        // Recording begins only when the countdown listener fires.
        dialog.setCountdownListener(() -> startRecording(projectionIntent));
        dialog.show();
    }

    private void startRecording(Intent projectionIntent) {
        // ScreenRecorder creates the folder
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The name is Record_ plus the local time as yyyyMMdd_HHmmss; Locale.US keeps the digits
        // ASCII in any app language.
        recordPath = new File(AppUtils.getScreenshotDirectory(), "Record_" + timestamp + ".mp4").getPath();
        recorder = new ScreenRecorder(this, projectionIntent, Activity.RESULT_OK, recordPath);
        // On failure the recorder is dropped, so gestures run their actions again rather than
        // stopping a recording that never began.
        try {
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            recorder = null;
            Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the recording and shows the file.
     */
    void stopRecording() {
        // Needs a running recorder; onGesture calls this only when recorder is non-null. Clearing
        // the field returns the gestures to their stored actions.
        recorder.stop();
        recorder = null;
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        // The preview gets the path set in startRecording.
        intent.putExtra("filePath", recordPath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
