/* Stand-in for the maker's common library: finds the application context for the utility stand-ins. */
package com.pf.common.utility;

import android.app.Application;
import android.content.Context;

final class AppContextHolder {

    private static volatile Context context;

    private AppContextHolder() {
    }

    static Context get() {
        Context c = context;
        if (c == null) {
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
                throw new IllegalStateException("No application context is available", e);
            }
        }
        if (c == null) {
            throw new IllegalStateException("No application context is available");
        }
        return c;
    }
}
