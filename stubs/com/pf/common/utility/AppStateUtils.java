/* Stand-in for the maker's common library: describes the installed app's state (its version). */
package com.pf.common.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppStateUtils {

    private AppStateUtils() {
    }

    /**
     * The installed version, as "versionName(versionCode)".
     */
    @SuppressWarnings("deprecation")
    public static String getCurrentState() {
        Context context = AppContextHolder.get();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
