/* Stand-in for the maker's social-network library: app events for the shop page. */
package com.cyberlink.beautycircle.utility.js;

import android.util.Log;

public final class YouCamEvent {
    private static final String TAG = "YouCamEvent";

    private YouCamEvent() {
    }

    /** Sends the cart (id and item count) to the page. */
    public static void a(JsBridge bridge, String cartId, int count) {
        if (bridge != null) {
            bridge.evaluate("javascript:window.dispatchEvent(new CustomEvent('cartInfo', {detail: {cartId: '"
                    + cartId + "', count: " + count + "}}));");
        }
    }

    /** Starts sending app events to the page. */
    public static void b(JsBridge bridge) {
        Log.d(TAG, "register " + bridge);
    }

    /** Stops sending app events to the page. */
    public static void c(JsBridge bridge) {
        Log.d(TAG, "unregister " + bridge);
    }

    /** Loads the url in the page behind the bridge. */
    public static void loadUrl(JsBridge bridge, String url) {
        if (bridge != null && url != null) {
            bridge.evaluate("javascript:window.location.href = " + org.json.JSONObject.quote(url) + ";");
        }
    }
}
