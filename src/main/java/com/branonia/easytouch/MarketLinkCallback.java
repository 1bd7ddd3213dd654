package com.branonia.easytouch;

import app.dialog.DialogListener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Holds the activity so the callbacks can use its logTag, strings, startActivity and finish.
 */
class MarketLinkCallback implements DialogListener {
    final MainActivity mainActivity;
    final String state;
    final String packageName;

    MarketLinkCallback(MainActivity mainActivity, String state, String packageName) {
        this.mainActivity = mainActivity;
        this.state = state;
        this.packageName = packageName;
    }

    @Override
    public void onConfirm() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.d(mainActivity.logTag, "Activity not found");
            Toast.makeText(mainActivity, mainActivity.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel() {
        if (state.equalsIgnoreCase("suspended")) {
            mainActivity.finish();
        }
    }
}
