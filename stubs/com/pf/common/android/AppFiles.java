/* Stand-in for the maker's common library: com.pf.common.android.AppFiles, lists the app's
 * shared-preference files. */
package com.pf.common.android;

import android.content.Context;

import com.pf.common.AppContext;

import java.io.File;

public final class AppFiles {
    private AppFiles() {
    }

    /** The files in the app's shared_prefs folder, or null when it cannot be listed. */
    public static File[] listSharedPreferences() {
        Context context = AppContext.get();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        return dir.listFiles();
    }
}
