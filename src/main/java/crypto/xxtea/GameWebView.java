/*
 * A WebView that silently drops evaluateJavascript calls until WebClient.jsSeen is set, which
 * happens when a request for a .js resource is resolved.
 */
package crypto.xxtea;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class GameWebView extends WebView {
    public GameWebView(Context context) {
        super(context, null);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // Calls made before the flag is set are discarded, not queued, and their resultCallback is
        // never invoked.
        if (WebClient.jsSeen) {
            super.evaluateJavascript(script, resultCallback);
        }
    }
}
