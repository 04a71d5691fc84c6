/* Stand-in for the maker's common library: com.pf.common.PfCommon, the application Context
 * (taken from the platform through AppContext, ActivityThread.currentApplication()). */
package com.pf.common;

import android.content.Context;

public final class PfCommon {
    private PfCommon() {
    }

    public static Context getContext() {
        return AppContext.get();
    }
}
