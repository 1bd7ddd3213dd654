// Stand-in for androidx.webkit.internal.WebViewProviderFactory (obfuscated name), needed only by
// the decompiled T/e_2.
package U;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface z_2 {
    WebViewProviderBoundaryInterface createWebView(WebView webView);

    StaticsBoundaryInterface getStatics();
}
