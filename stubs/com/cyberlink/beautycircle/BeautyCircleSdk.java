/* Stand-in for the maker's social-network library: library set-up. There is no community
 * service to connect, so set-up only records that it ran. */
package com.cyberlink.beautycircle;

import android.util.Log;

public final class BeautyCircleSdk {
    private static volatile boolean initialized;

    private BeautyCircleSdk() {
    }

    public static void init() {
        if (!initialized) {
            initialized = true;
            Log.d("BeautyCircleSdk", "init (no community service)");
        }
    }

    public static void ensureInitialized() {
        init();
    }
}
