/* Stand-in for the maker's social-network library: the bridge between a WebView page and the
 * app. Calls and events are run as JavaScript in the page. */
package com.cyberlink.beautycircle.utility.js;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class JsBridge {
    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> pending = new ArrayList<>();
    private boolean ready;
    private boolean released;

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

    /** Marks the page ready for events and runs the calls that waited for it. */
    public void notifyReady() {
        ready = true;
        flush();
    }

    /** Runs the call in the page now if it is ready, else keeps it until flush or notifyReady. */
    public void execute(JsCall call) {
        if (call == null) {
            return;
        }
        final String script = call.toJavaScript();
        synchronized (pending) {
            if (released) {
                return;
            }
            if (!ready) {
                pending.add(script);
                return;
            }
        }
        evaluate(script);
    }

    /** Runs every call kept so far, in the order they came. */
    public void flush() {
        final List<String> scripts;
        synchronized (pending) {
            scripts = new ArrayList<>(pending);
            pending.clear();
        }
        for (String script : scripts) {
            evaluate(script);
        }
    }

    /** Drops the kept calls; nothing more is sent into the page. */
    public void release() {
        synchronized (pending) {
            released = true;
            ready = false;
            pending.clear();
        }
        handler.removeCallbacksAndMessages(null);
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
        if (webView == null || script == null || released) {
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
