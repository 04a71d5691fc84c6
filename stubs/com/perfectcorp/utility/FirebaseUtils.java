/* Stand-in for the maker's utility library: remote config cannot be fetched here, so the app
 * keeps its default values. */
package com.perfectcorp.utility;

import android.util.Log;

public final class FirebaseUtils {

    private static final String TAG = "FirebaseUtils";

    private FirebaseUtils() {
    }

    public static void fetchConfig(boolean debug, int defaultsXmlRes) {
        Log.d(TAG, "fetchConfig: no remote config service, defaults stay in force");
    }
}
