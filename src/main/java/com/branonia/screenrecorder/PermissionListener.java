/*
 * Dialog callback for the audio permission prompt: confirming asks the system for the activity's
 * audio permissions under request code 9999, and cancelling unchecks the activity's audio switch.
 */
package com.branonia.screenrecorder;

import app.dialog.DialogListener;

import androidx.core.app.ActivityCompat;

class PermissionListener implements DialogListener {
    final RecorderScreenActivity activity;

    PermissionListener(RecorderScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.audioPermissions, 9999);
    }

    @Override
    public void onCancel() {
        activity.audioSwitch.setChecked(false);
    }
}
