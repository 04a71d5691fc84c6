/* Stand-in for the maker's common library: com.pf.common.android.DebugSettings, whether the app
 * is a debuggable build. */
package com.pf.common.android;

import com.pf.common.AppContext;

public final class DebugSettings {
    private DebugSettings() {
    }

    public static boolean isDebug() {
        return AppContext.isDebug();
    }
}
