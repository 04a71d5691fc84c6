/* Stand-in for the maker's social-network library: activity state checks. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

public final class ActivityChecker {
    private ActivityChecker() {
    }

    /** True while the activity exists and is neither finishing nor destroyed. */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
