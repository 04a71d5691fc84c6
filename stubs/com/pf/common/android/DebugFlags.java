/* Stand-in for the maker's common library: com.pf.common.android.DebugFlags, whether the app is a
 * debuggable build. */
package com.pf.common.android;

import com.pf.common.AppContext;

public final class DebugFlags {
    private DebugFlags() {
    }

    public static boolean isDebug() {
        return AppContext.isDebug();
    }
}
