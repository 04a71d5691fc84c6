/* Stand-in for the maker's social-network library: runs a deep link's handling, with a
 * fallback when it fails. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.util.Log;

public final class DeepLinkDispatcher {
    private DeepLinkDispatcher() {
    }

    public static void dispatch(Activity activity, Runnable primary, Runnable fallback) {
        try {
            primary.run();
        } catch (RuntimeException e) {
            Log.w("DeepLinkDispatcher", "dispatch", e);
            fallback.run();
        }
    }
}
