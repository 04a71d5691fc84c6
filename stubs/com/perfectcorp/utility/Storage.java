/* Stand-in for the maker's utility library: small texts kept by key in the app's preferences. */
package com.perfectcorp.utility;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public final class Storage {

    private static final String PREFS_SHARED = "pf_storage_shared";
    private static final String PREFS_APP = "pf_storage";

    private Storage() {
    }

    /**
     * The text saved under key, or null when there is none. shared picks the store, as in save.
     */
    public static String load(boolean shared, String key) {
        return prefs(shared).getString(key, null);
    }

    public static void save(boolean shared, String value, String key) {
        prefs(shared).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(boolean shared) {
        return appContext().getSharedPreferences(shared ? PREFS_SHARED : PREFS_APP, Context.MODE_PRIVATE);
    }

    private static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Application) {
                return (Application) app;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("No application context is available", e);
        }
        throw new IllegalStateException("No application context is available");
    }
}
