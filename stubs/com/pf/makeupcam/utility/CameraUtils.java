/* Stand-in for the maker's live makeup camera utilities: camera helpers over the Android camera API (same rules as CameraFeatureChecker); no camera device is driven. */
package com.pf.makeupcam.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.WindowManager;

/** Camera helpers for the camera screens; the rules are those of {@link CameraFeatureChecker}. */
public class CameraUtils {

    /** Keeps the screen on while the camera window is shown. */
    public static void setupWindow(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static int getDisplayOrientation(int rotation, int cameraId) {
        return CameraFeatureChecker.getDisplayOrientation(rotation, cameraId);
    }

    /** The id of the first camera with the facing, or -1. */
    public static int resolveCameraId(int facing) {
        return CameraFeatureChecker.findCameraId(facing);
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        return CameraFeatureChecker.getCameraInfo(cameraId);
    }

    public static LiveMakeupBenchmark.Result estimateBenchmark(int benchmarkLevel, float fps, float benchmarkPixels) {
        return CameraFeatureChecker.estimate(benchmarkLevel, fps, benchmarkPixels);
    }

    public static int benchmarkLevel(LiveMakeupBenchmark.Result result) {
        return CameraFeatureChecker.getLevel(result);
    }

    /** Crops an NV21 frame in place, as {@link CameraFeatureChecker#cropNV21}. */
    public static void cropYuv(byte[] data, int width, int height, Rect rect) {
        CameraFeatureChecker.cropNV21(data, width, height, rect);
    }
}
