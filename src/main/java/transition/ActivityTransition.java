package transition;

import android.app.Activity;

import com.branonia.easytouch.R;

/**
 * Screen-change animations; call right after startActivity, or after finishing in onBackPressed.
 */
public abstract class ActivityTransition {

    public static void applyOpenTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void applyCloseTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
