/* Stand-in for the maker's common library: lifecycle checks for activities and fragments. */
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class ActivityChecks {

    private ActivityChecks() {
    }

    public static PermissionChecker forActivity(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static PermissionChecker forFragment(Fragment fragment) {
        return PermissionChecker.forFragment(fragment);
    }

    public static PermissionChecker allOf(ActivityUtils.EffectTask... tasks) {
        return PermissionChecker.allOf(tasks);
    }
}
