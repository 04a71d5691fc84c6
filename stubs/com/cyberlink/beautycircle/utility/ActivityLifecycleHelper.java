/* Stand-in for the maker's social-network library: notes screens the library does not create
 * itself. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.util.Log;

public final class ActivityLifecycleHelper {
    private ActivityLifecycleHelper() {
    }

    public static void onActivityCreated(Activity activity) {
        Log.d("ActivityLifecycleHelper", "created " + activity);
    }
}
