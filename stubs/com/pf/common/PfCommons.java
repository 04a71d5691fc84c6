/* Stand-in for the maker's common library: com.pf.common.PfCommons, the application Context and
 * main-thread helpers. The Application comes from the platform (ActivityThread.currentApplication()
 * through AppContext), so nothing has to set it. */
package com.pf.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PfCommons {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PfCommons() {
    }

    public static Context getContext() {
        return AppContext.get();
    }

    public static Application getApplication() {
        return (Application) AppContext.get();
    }

    public static void runOnUiThread(Runnable runnable) {
        AppContext.runOnUiThread(runnable);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void removeUiCallbacks(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }
}
