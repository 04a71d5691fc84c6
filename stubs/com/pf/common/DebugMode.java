/* Stand-in for the maker's common library: com.pf.common.DebugMode, whether the app is a
 * debuggable build. */
package com.pf.common;

public final class DebugMode {
    private DebugMode() {
    }

    public static boolean isEnabled() {
        return AppContext.isDebug();
    }
}
