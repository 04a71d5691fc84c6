/* Stand-in for the maker's common library: com.pf.common.push.PushManager. No push service is
 * connected in this build; the user's on/off choice is kept in SharedPreferences. */
package com.pf.common.push;

import android.content.Context;

import com.pf.common.AppContext;

public final class PushManager {
    private PushManager() {
    }

    public static void setEnabled(boolean enabled) {
        AppContext.get().getSharedPreferences("pf_push", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
    }
}
