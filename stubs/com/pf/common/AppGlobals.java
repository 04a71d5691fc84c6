/* Stand-in for the maker's common library: com.pf.common.AppGlobals, the application Context
 * (from the platform, ActivityThread.currentApplication(), through AppContext). */
package com.pf.common;

import android.content.Context;

public final class AppGlobals {
    private AppGlobals() {
    }

    public static Context getContext() {
        return AppContext.get();
    }
}
