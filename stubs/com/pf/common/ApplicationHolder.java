/* Stand-in for the maker's common library: com.pf.common.ApplicationHolder, the application
 * Context (from the platform, ActivityThread.currentApplication(), through AppContext). */
package com.pf.common;

import android.content.Context;

public final class ApplicationHolder {
    private ApplicationHolder() {
    }

    public static Context getContext() {
        return AppContext.get();
    }
}
