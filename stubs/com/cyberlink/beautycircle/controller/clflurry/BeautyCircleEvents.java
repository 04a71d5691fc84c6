/* Stand-in for the maker's social-network library: analytics events; they are logged, never
 * sent. */
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class BeautyCircleEvents {
    private BeautyCircleEvents() {
    }

    public static void send(String eventName) {
        Log.d("BeautyCircleEvents", eventName);
    }
}
