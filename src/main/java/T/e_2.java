/*
 * Exposes WebView features through the androidx.webkit support-library glue as static helpers.
 * Feature methods check a WebViewFeatureInternal flag. They then either wrap the provider that the
 * glue factory creates for the given WebView in a WebViewProviderAdapter, or read the factory's
 * statics. The one public method with no flag check is getCurrentWebViewPackage, which picks a
 * path by API level to find the loaded WebView package.
 */
package T;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.ApiHelperForO;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;
import androidx.webkit.internal.WebViewProviderAdapter;
import androidx.webkit.internal.WebViewProviderFactory;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Every public method checks a WebViewFeatureInternal feature flag first and throws the exception
 * that WebViewFeatureInternal.getUnsupportedOperationException() returns when the flag is off.
 */
public abstract class e_2 {
    private static final Uri WILDCARD_URI = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    public static void addWebMessageListener(WebView webview, String name, Set origins, WebViewCompat.WebMessageListener listener) {
        if (WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupported()) {
            // toArray with a zero-length String array returns a new array sized to the set. Any
            // element that is not a String makes it throw ArrayStoreException.
            getProviderAdapter(webview).addWebMessageListener(name, (String[]) origins.toArray(new String[0]), listener);
            return;
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    private static WebViewProviderBoundaryInterface createProvider(WebView webView) {
        // Asks the glue factory to wrap the given WebView in a boundary provider, which
        // getProviderAdapter then adapts.
        return getFactory().createWebView(webView);
    }

    public static PackageInfo getCurrentWebViewPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 this delegates to ApiHelperForO; older releases go through reflection
            // instead.
            return ApiHelperForO.getCurrentWebViewPackage();
        }
        // Any of the four reflective failures gives null, so callers of this method must handle a
        // null PackageInfo.
        try {
            return getLoadedPackageInfo();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            return null;
        }
    }

    private static WebViewProviderFactory getFactory() {
        return WebViewGlueCommunicator.getFactory();
    }

    // Reads the loaded WebView package through reflection on releases before API 26
    private static PackageInfo getLoadedPackageInfo() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The receiver passed to invoke is null and no arguments are given, because the method is
        // called statically.
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo", new Class[0]).invoke(null, new Object[0]);
    }

    private static WebViewProviderAdapter getProviderAdapter(WebView webView) {
        // A new adapter is built on every call; nothing is cached between calls.
        return new WebViewProviderAdapter(createProvider(webView));
    }

    public static boolean isMultiProcessEnabled() {
        if (WebViewFeatureInternal.MULTI_PROCESS.isSupported()) {
            // The answer comes from the factory's statics, not from a WebView, so no WebView
            // argument is needed.
            return getFactory().getStatics().isMultiProcessEnabled();
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    public static void removeWebMessageListener(WebView webview, String name) {
        if (WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupported()) {
            // This goes through a new adapter for the same WebView, as addWebMessageListener does,
            // and the listener is matched by name.
            getProviderAdapter(webview).removeWebMessageListener(name);
            return;
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    public static void setAudioMuted(WebView webview, boolean muted) {
        if (WebViewFeatureInternal.MUTE_AUDIO.isSupported()) {
            // The muted flag is handed to the provider as is; the WebView itself is not touched
            // here.
            getProviderAdapter(webview).setAudioMuted(muted);
            return;
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }
}
