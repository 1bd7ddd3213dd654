/*
 * Dialog callback that, on confirm, refreshes the activity's countdown item subtitle from the
 * stored countdown timer value (default 3) with an "s" suffix; cancel does nothing.
 */
package com.branonia.screenrecorder;

import app.dialog.DialogListener;

import app.util.PrefsHelper;

class CountdownListener implements DialogListener {
    final RecorderScreenActivity activity;

    CountdownListener(RecorderScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.countdownItem.setSubtitle(PrefsHelper.getInt(activity.settings, "SCREEN_RECORDER_COUNTDOWN_TIMER", 3) + "s");
    }

    @Override
    public void onCancel() {

    }
}
