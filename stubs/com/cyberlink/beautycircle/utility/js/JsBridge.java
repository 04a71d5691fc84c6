/* Stand-in for the maker's social-network library: the bridge between a WebView page and the
 * app. Calls and events are run as JavaScript in the page. */
package com.cyberlink.beautycircle.utility.js;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

public class JsBridge {
    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    /** A JavaScript call or event the app sends into the page. */
    public interface JsCall {
        String toJavaScript();
    }

    /** A command the app runs in the page. */
    public interface Command {
        String toJavaScript();
    }

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    /** Marks the page ready for events. */
    public void notifyReady() {
        ready = true;
    }

    /** Short form of notifyReady. */
    public void a() {
        notifyReady();
    }

    public boolean isReady() {
        return ready;
    }

    /** Runs the script in the page on the main thread. */
    public void evaluate(final String script) {
        if (webView == null || script == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript(script, null);
                } catch (RuntimeException e) {
                    Log.w("JsBridge", "evaluate", e);
                }
            }
        });
    }
}
