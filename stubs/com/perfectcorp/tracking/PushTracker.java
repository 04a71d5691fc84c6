/* Stand-in for the maker's tracking library: push clicks are logged, never sent. */
package com.perfectcorp.tracking;

import android.util.Log;

public final class PushTracker {

    private static final String TAG = "PushTracker";

    private PushTracker() {
    }

    public static void onPushClicked(String initialId) {
        Log.d(TAG, "push clicked: " + initialId);
    }
}
