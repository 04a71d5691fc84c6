/* Stand-in for the maker's video-call library: the native video capturer. There is no native
 * capturer here, so a capture format is not registered anywhere. */
package com.cyberlink.clrtc;

import android.util.Log;

public final class PFRTCVideoCapturer {

    private static final String TAG = "PFRTCVideoCapturer";

    private PFRTCVideoCapturer() {
    }

    public static void nativeAddSupportedCaptureFormat(long nativeHandle, int width, int height, int fps, int imageFormat) {
        Log.d(TAG, "no native capturer: format " + width + "x" + height + "@" + fps + " not added");
    }
}
