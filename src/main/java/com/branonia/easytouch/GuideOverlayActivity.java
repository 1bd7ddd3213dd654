package com.branonia.easytouch;

import transition.ActivityTransition;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Guide overlay screen that closes when tapped.
 */
public class GuideOverlayActivity extends Activity {
    private LinearLayout overlayLayout;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransition.applyCloseTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);
        overlayLayout = findViewById(R.id.overlayLayout);
        // Tapping anywhere on the overlay layout closes the guide; unlike back, this path finishes
        // without ActivityTransition.applyCloseTransition.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
