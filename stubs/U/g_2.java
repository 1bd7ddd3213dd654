// Stand-in for androidx.webkit.internal.ApiHelperForO (obfuscated name), needed only by the
// decompiled T/e_2.
package U;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

public class g_2 {
    public static PackageInfo a() {
        return WebView.getCurrentWebViewPackage();
    }
}
