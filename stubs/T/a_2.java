// Stand-in for androidx.webkit.JavaScriptReplyProxy (obfuscated name), needed only by the
// decompiled T/e_2.
package T;

public abstract class a_2 {
}
