// Stand-in for the app's wrapper over Google Play Billing (com.android.billingclient), which is
// not available here. Nothing can be bought, so the app stays unpaid and restore always fails.
package billing;

import android.app.Activity;

public class PurchaseManager {
    public interface PurchaseListener {
        void onFailure();

        void onSuccess();
    }

    private final PurchaseListener listener;

    public PurchaseManager(Activity activity, PurchaseListener listener) {
        this.listener = listener;
    }

    public void restore() {
        listener.onFailure();
    }
}
