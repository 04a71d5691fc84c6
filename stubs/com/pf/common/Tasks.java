/* Stand-in for the maker's common library: com.pf.common.Tasks, main-thread helper. */
package com.pf.common;

public final class Tasks {
    private Tasks() {
    }

    public static void runOnUiThread(Runnable runnable) {
        AppContext.runOnUiThread(runnable);
    }
}
