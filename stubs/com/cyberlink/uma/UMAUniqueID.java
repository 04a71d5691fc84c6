/* Stand-in for the maker's analytics library: the install's own id, a random UUID made on first
 * use and kept in the app's preferences. */
package com.cyberlink.uma;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UMAUniqueID {

    private static final String PREFS = "uma_unique_id";
    private static final String KEY_ID = "id";

    private static volatile String cached;

    private UMAUniqueID() {
    }

    public static String getUniqueId(Context context) {
        return get(context);
    }

    public static String getId(Context context) {
        return get(context);
    }

    public static String get(Context context) {
        String id = cached;
        if (id != null) {
            return id;
        }
        synchronized (UMAUniqueID.class) {
            if (cached == null) {
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String stored = prefs.getString(KEY_ID, null);
                if (stored == null) {
                    stored = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_ID, stored).apply();
                }
                cached = stored;
            }
            return cached;
        }
    }
}
