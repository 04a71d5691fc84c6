/* Stand-in for the maker's common library: com.pf.common.Globals, the application Context and a
 * main-thread post. The Application comes from the platform (ActivityThread.currentApplication()
 * through AppContext); this class does not use the app's own Globals. */
package com.pf.common;

import android.content.Context;

public final class Globals {
    private Globals() {
    }

    public static Context get() {
        return AppContext.get();
    }

    public static void post(Runnable runnable) {
        AppContext.post(runnable);
    }
}
