/* Stand-in for the maker's common library: checks that an activity is still alive. */
package com.pf.common.utility;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityChecker {

    private ActivityChecker() {
    }

    public static PermissionChecker of(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static DialogInterface.OnClickListener wrap(ActivityUtils.EffectTask task,
                                                       DialogInterface.OnClickListener listener) {
        return PermissionChecker.guardDialogClick(task, listener);
    }
}
