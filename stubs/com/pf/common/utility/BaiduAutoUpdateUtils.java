/*
 * Stand-in for the maker's common library: the update check through a third-party app store.
 * That store's service is not part of this build, so no update is ever offered.
 */
package com.pf.common.utility;

import android.app.Activity;

public final class BaiduAutoUpdateUtils {

    public static final BaiduAutoUpdateUtils INSTANCE = new BaiduAutoUpdateUtils();

    private BaiduAutoUpdateUtils() {
    }

    public void checkUpdate(Activity activity) {
        Log.d("BaiduAutoUpdateUtils", "checkUpdate: no update service in this build");
    }
}
