// Stand-in for the app's ad wrapper over Google Mobile Ads (play-services-ads), which is not
// available here. It shows no ads and fetches nothing; the native ad view is hidden.
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.ads.nativetemplates.TemplateView;

public class AdManager {
    public static boolean adsEnabled;
    public static boolean showFullAds;
    public static int fullAdsFrequency;

    private static AdManager instance;

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Activity activity) {
    }

    public void register(Activity activity) {
    }

    public void loadBanner(Activity activity) {
    }

    public void showNativeAd(Activity activity, TemplateView templateView, boolean show) {
        if (templateView != null) {
            templateView.setVisibility(View.GONE);
        }
    }

    public void showInterstitial(Activity activity) {
    }
}
