package T;

import U.g_2;
import U.w_2;
import U.x_2;
import U.y_2;
import U.z_2;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Every public method checks a w_2 feature flag first and throws the exception that w_2.a()
 * returns when the flag is off.
 */
public abstract class e_2 {
    private static final Uri a = Uri.parse("*");
    private static final Uri b = Uri.parse("");

    public interface a_2 {
        void onPostMessage(WebView webView, c_2 message, Uri uri, boolean flag, T.a_2 reply);
    }

    public static void a(WebView webview, String name, Set origins, a_2 listener) {
        if (w_2.U_3.d()) {
            // A Set holding any non-String element makes this toArray call throw
            // ArrayStoreException.
            f(webview).a(name, (String[]) origins.toArray(new String[0]), listener);
            return;
        }
        throw w_2.a();
    }

    private static WebViewProviderBoundaryInterface b(WebView webView) {
        return d().createWebView(webView);
    }

    public static PackageInfo c() {
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 this delegates to g_2.a(); older releases go through reflection instead.
            return g_2.a();
        }
        try {
            return e();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            // Any reflection failure yields null, so callers must handle a null PackageInfo.
            return null;
        }
    }

    private static z_2 d() {
        return x_2.c();
    }

    // Reads the loaded WebView package through reflection on releases before API 26
    private static PackageInfo e() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo", new Class[0]).invoke(null, new Object[0]);
    }

    private static y_2 f(WebView webView) {
        // A new y_2 wrapper is built on every call; nothing is cached between calls.
        return new y_2(b(webView));
    }

    public static boolean g() {
        if (w_2.R.d()) {
            return d().getStatics().isMultiProcessEnabled();
        }
        throw w_2.a();
    }

    public static void h(WebView webview, String name) {
        if (w_2.U_3.d()) {
            f(webview).b(name);
            return;
        }
        throw w_2.a();
    }

    public static void i(WebView webview, boolean enabled) {
        if (w_2.f0.d()) {
            f(webview).c(enabled);
            return;
        }
        throw w_2.a();
    }
}
