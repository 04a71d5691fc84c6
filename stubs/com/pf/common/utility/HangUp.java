/* Stand-in for the maker's common library: the condition under which pending work is dropped. */
package com.pf.common.utility;

import android.app.Activity;

public final class HangUp {

    private HangUp() {
    }

    public static PermissionChecker filter(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }
}
