/* Stand-in for the maker's video-call library: the list of devices with known video-call
 * limits. No call is ever made here, so the list is not read. */
package com.cyberlink.clrtc.util;

import android.content.Context;
import android.util.Log;

public final class DeviceCapability {

    private static final String TAG = "DeviceCapability";

    private DeviceCapability() {
    }

    public static void init(Context context, int devicesListRes) {
        Log.d(TAG, "init: no video calls, device list not read");
    }
}
