// Stand-in for androidx.webkit.WebMessageCompat (obfuscated name), needed only by the
// decompiled T/e_2.
package T;

public class c_2 {
}
