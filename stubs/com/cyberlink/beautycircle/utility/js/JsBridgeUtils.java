/* Stand-in for the maker's social-network library: sends app events to a web page as JSON. */
package com.cyberlink.beautycircle.utility.js;

import android.util.Log;

import com.perfectcorp.model.Model;

public final class JsBridgeUtils {
    private JsBridgeUtils() {
    }

    /** Sends the event to the page behind the bridge. */
    public static void send(JsBridge bridge, Model event) {
        if (bridge != null && event != null) {
            bridge.evaluate("javascript:window.dispatchEvent(new CustomEvent('appEvent', {detail: " + event.toString() + "}));");
        }
    }

    /** Sends the event through the page handler; only a JsBridge can deliver it. */
    public static void sendEvent(Object handler, Model event) {
        if (handler instanceof JsBridge) {
            send((JsBridge) handler, event);
        } else {
            Log.d("JsBridgeUtils", "sendEvent: no bridge for " + handler);
        }
    }
}
