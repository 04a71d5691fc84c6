/* Stand-in for the maker's live makeup camera utilities: plain stand-in that lets the code run; no camera device is driven. */
package com.pf.makeupcam.utility;

import com.pf.makeupcam.utility.LiveMakeupBenchmark.Result;


import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;


public class CameraFeatureChecker {
    private static volatile int cameraCount = -1;

    /** Reads the device's cameras once, before the other checks run. */
    public static void init(Activity activity) {
        cameraCount = Camera.getNumberOfCameras();
    }

    public static LiveMakeupBenchmark.Result estimate(int arg0, float arg1, float arg2) {
        return null;
    }
    public static Object findCameraId(int arg0) {
        return null;
    }
    public static Object getCameraFacing(int arg0) {
        return null;
    }
    public static boolean supportsContinuousPictureFocus(Camera.Parameters arg0) {
        return false;
    }
    public static boolean supportsAutoFocus(Camera.Parameters arg0) {
        return false;
    }
    public static int getDisplayOrientation(int arg0, int arg1) {
        return 0;
    }
    public static void cropNV21(byte[] arg0, int arg1, int arg2, Rect arg3) {
    }
    public static void setPreviewFpsRange(Camera.Parameters arg0, int arg1) {
    }
    public static Object getLevel(Result arg0) {
        return null;
    }
}
