/*
 * An activity that sets no content view of its own: it reads the action string of the intent that
 * started it and turns it into one permission step. That step is either a dialog leading to the
 * write-settings or accessibility screen, a jump to the notification listener settings, or a
 * runtime request for a fixed set of permissions. onCreate calls handleIntent, which stores the
 * application context in appContext before any branch uses it. The dialog button, a dialog cancel
 * and every permission result all end in finish, so the activity closes once the user answers.
 */
package com.branonia.easytouch;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.util.AppUtils;

public class RequestPermissionActivity extends AppCompatActivity {
    private String tag = RequestPermissionActivity.class.getSimpleName();

    // Request codes for different permission combinations
    private final int storageRequestCode = 1001;
    /**
     * Each request code goes out with its matching array below and comes back in
     * onRequestPermissionsResult; only storageRequestCode gets extra handling there, while every
     * other code just closes the activity.
     */
    private final int audioRequestCode = 1002;
    private final int cameraRequestCode = 1003;

    // Combined permission request codes
    private final int storageAudioRequestCode = 1004;
    private final int storageCameraRequestCode = 1005;
    private final int audioCameraRequestCode = 1006;
    private final int storageAudioCameraRequestCode = 1007;
    private final int bluetoothRequestCode = 1008;

    // Individual permission arrays
    private String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    private String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    // Combined permission arrays
    private String[] storageAudioPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    private String[] storageCameraPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private String[] audioCameraPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.CAMERA
    };

    /**
     * allPermissions is the union of the storage, audio and camera arrays in that order, so a
     * change to one of those arrays needs the same change here and in the other combined arrays.
     */
    private String[] allPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.CAMERA
    };

    private  String[] bluetoothPermissions = {
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Set at the start of handleIntent; askWriteSettingsPermission and the notification branch
     * start activities through it, so they depend on handleIntent having run first, which onCreate
     * ensures.
     */
    private Context appContext;

    /**
     * Handles when the intent is received from each page
     */
    public void handleIntent() {
        appContext = getApplicationContext();
        Intent intent = getIntent();
        if (intent != null) {
            // Actions are matched with case-sensitive equals, so senders must use these exact
            // strings; the bluetooth action is lower case while every other action is upper case.
            String action = intent.getAction();
            if (action != null) {
                // System permission
                if (action.equals("INTENT_EXTRA_SETTINGS_PERMISSION")) {
                    // Mode 1 makes the OK button open the write-settings screen, as chosen in
                    // onDialogButtonClicked.
                    showPermissionDialog(getString(R.string.app_permission_setting),
                            getString(R.string.app_permission_contents),
                            1);
                }
                // Accessibility permission
                else if (action.equals("INTENT_EXTRA_ACESSIBILITY_PERMISSION")) {
                    // Mode 2 makes the OK button open the system accessibility settings list.
                    showPermissionDialog(getString(R.string.app_permission_setting),
                            getString(R.string.app_permission_accesibility),
                            2);
                }
                // Notification permission
                else if (action.equals(("INTENT_EXTRA_GRANT_NOTIFICATION_PERMISSION"))) {
                    try {
                        // Opens the notification listener settings screen rather than asking for a
                        // runtime permission, and only on Android M or later.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started from the application context rather than the activity, which
                            // is why FLAG_ACTIVITY_NEW_TASK is set on the line above.
                            appContext.startActivity(i);
                            finish();
                        }
                    } catch (Exception ex) {
                        // If the settings screen cannot be started, for example when no activity
                        // handles the action, the activity simply closes.
                        finish();
                    }
                }
                // Storage permission
                else if (action.equals("INTENT_EXTRA_GRANT_STORAGE_PERMISSION")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // The user's answer to the system dialog arrives in
                        // onRequestPermissionsResult under storageRequestCode, which is the one
                        // code that triggers the extra storage check.
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                storagePermissions, storageRequestCode);
                    }
                }
                // Camera permission
                else if (action.equals("INTENT_EXTRA_GRANT_CAMERA_PERMISSION")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                cameraPermissions, cameraRequestCode);
                    }
                }
                // Audio permission
                else if (action.equals("INTENT_EXTRA_GRANT_AUDIO_PERMISSION")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                audioPermissions, audioRequestCode);
                    }
                }
                // Storage + Audio permissions combined
                else if (action.equals("INTENT_EXTRA_GRANT_STORAGE_AUDIO_PERMISSION")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                storageAudioPermissions, storageAudioRequestCode);
                    }
                }
                // Storage + Camera permissions combined
                else if (action.equals("INTENT_EXTRA_GRANT_STORAGE_CAMERA_PERMISSION")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                storageCameraPermissions, storageCameraRequestCode);
                    }
                }
                // Audio + Camera permissions combined
                else if (action.equals("INTENT_EXTRA_GRANT_AUDIO_CAMERA_PERMISSION")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                audioCameraPermissions, audioCameraRequestCode);
                    }
                }
                // All permissions combined (Storage + Audio + Camera)
                else if (action.equals("INTENT_EXTRA_GRANT_STORAGE_AUDIO_CAMERA_PERMISSION")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // The request code's name differs from the array's name here;
                        // allPermissions is paired with storageAudioCameraRequestCode.
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                allPermissions, storageAudioCameraRequestCode);
                    }
                }
                // bluetooth connect
                else if (action.equals("intent_extra_grant_bluetooth_connect_permission")) {
                    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older
                    // versions skip the request and close.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                                bluetoothPermissions, bluetoothRequestCode);
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Builds a dialog with a single OK button; mode is captured by the lambda and passed to
     * onDialogButtonClicked to choose which settings screen opens. Cancelling the dialog goes to
     * onDialogCancelled instead. If building or showing the dialog throws, the stack trace is
     * printed and the activity finishes rather than staying on screen with no dialog.
     */
    private void showPermissionDialog(String title, String message, int mode) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(getString(android.R.string.ok),
                    (dialog, whichButton) -> onDialogButtonClicked(mode, dialog, whichButton));

            builder.setOnCancelListener(dialog -> onDialogCancelled(dialog));

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * The which argument is not used because the dialog has only the positive button. Modes 1 and
     * 2 each open their settings screen and then finish this activity.
     */
    private void onDialogButtonClicked(int mode, DialogInterface dialog, int which) {
        switch (mode) {
            case 1:
                askWriteSettingsPermission();
                finish();
                break;
            case 2:
                openAccessibilitySettings();
                finish();
                break;
            default:
                break;
        }
    }

    private void onDialogCancelled(DialogInterface dialog) {
        finish();
    }

    /**
     * Opens this package's write-settings screen only when canWrite reports that access is not yet
     * granted; if it is already granted, nothing is started and the caller still finishes. The
     * package URI makes the screen open directly on this app's entry.
     */
    private void askWriteSettingsPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(appContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + appContext.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);

            }
        }
    }

    /**
     * Started from the activity itself, so no new-task flag is needed; the caller finishes this
     * activity right after starting it.
     */
    private void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle the first intent and request appropriate permissions
        handleIntent();
    }

    /**
     * Every result ends in finish, whether the permissions were granted or denied. Only the
     * storage request makes a further call, to AppUtils.isStoragePermissionDenied, using the
     * context saved earlier by handleIntent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handle storage permission result
        if (requestCode == storageRequestCode) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                AppUtils.isStoragePermissionDenied(appContext);
            }
        }

        finish();
    }
}
