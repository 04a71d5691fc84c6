/* Stand-in for the maker's common library: checks that a fragment is still alive. */
package com.pf.common.utility;

import android.support.v4.app.Fragment;

public final class LifecycleChecker {

    private LifecycleChecker() {
    }

    public static PermissionChecker check(Fragment fragment) {
        return PermissionChecker.forFragment(fragment);
    }
}
