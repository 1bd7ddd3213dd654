/*
 * onCreate picks the request type from the launch action, registers a receiver for a finish
 * broadcast, then opens the system capture-consent screen with request code 256. onActivityResult
 * turns the answer into at most one local broadcast and finishes the activity. An approved result
 * carries the returned data Intent under a shared extra key, with an action that depends on the
 * type. A cancel sends ACTION_REQUEST_PERMISSION_CANCEL, and onDestroy unregisters the receiver.
 */
package com.branonia.easytouch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks for screen-capture consent, relays the outcome through LocalBroadcastManager, then finishes.
 */
public class RequestMediaProjectionActivity extends Activity {
    private MediaProjectionManager projectionManager;
    // 17: screen capture, 18: screen record
    private int requestType = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 256 is handled; any other request or result code sends nothing but still
        // finishes the activity.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            // requestType is always 17 or 18 once onCreate has run, so one of the two actions is
            // always set before sending.
            if (requestType == 17) {
                intent.setAction("cleanerstudio.easytouch.virtualhomebuttonmy_request_capture_screen_ok");
                intent.putExtra("cleanerstudio.easytouch.virtualhomebuttonREQUEST_MEDIA_PROJECTION_RESULT_DATA", data);
            } else if (requestType == 18) {
                intent.setAction("cleanerstudio.easytouch.virtualhomebutton.my_request_screen_record_ok");
                intent.putExtra("cleanerstudio.easytouch.virtualhomebuttonREQUEST_MEDIA_PROJECTION_RESULT_DATA", data);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (requestCode == 256 && resultCode == Activity.RESULT_CANCELED) {
            Intent intent = new Intent();
            intent.setAction("ACTION_REQUEST_PERMISSION_CANCEL");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cleanerstudio.easytouch.virtualhomebutton.finish_capture_screen");
        // Registered before the consent screen opens, so a finish broadcast can close this
        // activity while it waits.
        LocalBroadcastManager.getInstance(this).registerReceiver(captureFinishReceiver, intentFilter);
        Intent intent = getIntent();
        // Only the screen-record action selects 18; a missing intent, a missing action or any
        // other action means a screenshot (17).
        if (intent != null && intent.getAction() != null && "cleanerstudio.easytouch.virtualhomebutton.my_request_screen_record".equals(intent.getAction())) {
            requestType = 18;
        } else { // screen capture
            requestType = 17;
        }


        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Without a projection service the activity finishes without sending any broadcast.
        if (projectionManager != null) {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 256);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(captureFinishReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * onBackPressed finishes the activity through the default Activity behaviour, so a finish
     * broadcast closes it without sending a result broadcast.
     */
    private BroadcastReceiver captureFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            if (action.equals("cleanerstudio.easytouch.virtualhomebutton.finish_capture_screen")) {
                onBackPressed();
            }
        }
    };

}
