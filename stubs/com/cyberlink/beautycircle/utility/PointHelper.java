/* Stand-in for the maker's social-network library: community points. Points are kept by the
 * community server; the stand-in only logs the action. */
package com.cyberlink.beautycircle.utility;

import android.util.Log;

public enum PointHelper {
    INSTANCE;

    public void recordAction(PointActionSetting action, long time, boolean force) {
        Log.d("PointHelper", "recordAction " + action + " at " + time);
    }
}
