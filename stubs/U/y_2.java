// Stand-in for androidx.webkit.internal.WebViewProviderAdapter (obfuscated name), needed only by
// the decompiled T/e_2.
package U;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import T.e_2;

public class y_2 {
    public y_2(WebViewProviderBoundaryInterface provider) {
    }

    public void a(String name, String[] origins, e_2.a_2 listener) {
        throw w_2.a();
    }

    public void b(String name) {
        throw w_2.a();
    }

    public void c(boolean muted) {
        throw w_2.a();
    }
}
