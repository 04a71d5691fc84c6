/* Stand-in for the maker's common library: com.pf.common.database.DatabaseHelper, a key-value store kept
 * in the app's SharedPreferences file "pf_database_helper". */
package com.pf.common.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class DatabaseHelper {
    private static volatile DatabaseHelper instance;
    private final SharedPreferences preferences;

    private DatabaseHelper() {
        preferences = AppContext.get().getSharedPreferences("pf_database_helper", Context.MODE_PRIVATE);
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper();
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
