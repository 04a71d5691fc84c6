/* Stand-in for the maker's common library: com.pf.common.android.DeviceInfo. */
package com.pf.common.android;

import android.os.Build;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** A device older than Android 5.0 (API 21). */
    public static boolean isLegacy() {
        return Build.VERSION.SDK_INT < 21;
    }
}
