/*
 * Runs a script on a webview by casting it to d_2 and calling b.
 */
package app.webview;

import com.hyprmx.android.sdk.webview.d_2;
import com.hyprmx.android.sdk.webview.i_2;

public final class WebViewScripts {

    /**
     * The cast throws ClassCastException for any i_2 that is not a d_2.
     */
    public static void evaluateScript(final i_2 webview, final String script) {
        ((d_2) webview).b(script, null);
    }
}
