// Stand-in for androidx.webkit.internal.WebViewFeatureInternal (obfuscated name), needed only by
// the decompiled T/e_2. No feature is supported here.
package U;

public class w_2 {
    public static final w_2 U_3 = new w_2();
    public static final w_2 R = new w_2();
    public static final w_2 f0 = new w_2();

    public boolean d() {
        return false;
    }

    public static RuntimeException a() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
