/* Stand-in for the maker's common library: finds the application context for the utility stand-ins. */
package com.pf.common.utility;

import android.app.Application;
import android.content.Context;

final class AppContextHolder {

    private static volatile Context context;

    private AppContextHolder() {
    }

    static Context get() {
        // The application the platform names now (a host may start a new one); else the last seen.
        Context c = null;
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Application) {
                c = ((Application) app).getApplicationContext();
                if (c == null) {
                    c = (Application) app;
                }
                context = c;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            c = context;
            if (c == null) {
                throw new IllegalStateException("No application context is available", e);
            }
        }
        if (c == null) {
            c = context;
        }
        if (c == null) {
            throw new IllegalStateException("No application context is available");
        }
        return c;
    }
}
