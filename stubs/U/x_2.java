// Stand-in for androidx.webkit.internal.WebViewGlueCommunicator (obfuscated name), needed only
// by the decompiled T/e_2. There is no WebView glue here.
package U;

public class x_2 {
    public static z_2 c() {
        throw w_2.a();
    }
}
