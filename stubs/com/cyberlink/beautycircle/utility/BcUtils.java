/* Stand-in for the maker's social-network library: community helpers for the launcher. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.util.Log;

public final class BcUtils {
    private BcUtils() {
    }

    /**
     * Handles the launcher's incoming intent: the primary handling runs, and the fallback runs
     * when the primary one fails.
     */
    public static void handleIntent(Activity activity, Runnable primary, Runnable fallback) {
        try {
            primary.run();
        } catch (RuntimeException e) {
            Log.w("BcUtils", "handleIntent", e);
            fallback.run();
        }
    }

    /** Whether the library is busy with a community task; it never is. */
    public static boolean isBusy() {
        return false;
    }
}
