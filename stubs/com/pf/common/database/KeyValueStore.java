/* Stand-in for the maker's common library: com.pf.common.database.KeyValueStore, a key-value store kept
 * in the app's SharedPreferences file "pf_key_value_store". */
package com.pf.common.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class KeyValueStore {
    private static volatile KeyValueStore instance;
    private final SharedPreferences preferences;

    private KeyValueStore() {
        preferences = AppContext.get().getSharedPreferences("pf_key_value_store", Context.MODE_PRIVATE);
    }

    public static KeyValueStore getInstance() {
        if (instance == null) {
            synchronized (KeyValueStore.class) {
                if (instance == null) {
                    instance = new KeyValueStore();
                }
            }
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
