/* Stand-in for the maker's live makeup camera utilities: camera feature checks through the Android camera API, frame cropping and benchmark arithmetic; no camera device is driven. */
package com.pf.makeupcam.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import java.util.List;

/**
 * Camera checks read from the Android camera API (android.hardware.Camera), the NV21 crop of a
 * preview frame and the preview size estimate from a benchmark frame rate.
 */
public class CameraFeatureChecker {
    /** Frame rate the preview (benchmark level 1) must reach. */
    private static final float PREVIEW_TARGET_FPS = 24F;
    /** Frame rate the video (benchmark level 0) must reach. */
    private static final float VIDEO_TARGET_FPS = 15F;

    /** Whether the device has an auto focus camera; set by {@link #init}. */
    public static boolean isAutoFocusSupported;

    /** Reads the device's camera features once, before the other checks run. */
    public static void init(Activity activity) {
        isAutoFocusSupported = activity != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /** True when the device has a camera. */
    public static boolean isCameraSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /** True when live beautify can run: the device has a camera. */
    public static boolean isBeautifySupported() {
        return isCameraSupported();
    }

    /** LG Optimus devices on Android 5.x (a known camera quirk). */
    public static boolean isOptimusLollipop() {
        return "LGE".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.MODEL != null && Build.MODEL.toLowerCase().contains("optimus")
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /** Devices whose preview clipping is broken; this stand-in knows of none. */
    public static boolean hasClipBug() {
        return false;
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    /** The info of the first camera with the given facing, or null. */
    public static Camera.CameraInfo findCameraInfo(int facing) {
        int id = findCameraId(facing);
        return id < 0 ? null : getCameraInfo(id);
    }

    /** The id of the first camera with the given facing (Camera.CameraInfo.CAMERA_FACING_*), or -1. */
    public static int findCameraId(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** Same as {@link #findCameraId}. */
    public static int getCameraId(int facing) {
        return findCameraId(facing);
    }

    /** The facing (Camera.CameraInfo.CAMERA_FACING_*) of the camera. */
    public static int getCameraFacing(int cameraId) {
        return getCameraInfo(cameraId).facing;
    }

    /** Same as {@link #getCameraFacing}. */
    public static int getFacing(int cameraId) {
        return getCameraFacing(cameraId);
    }

    public static boolean supportsContinuousPictureFocus(Camera.Parameters parameters) {
        return supportsFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static boolean supportsContinuousPicture(Camera.Parameters parameters) {
        return supportsContinuousPictureFocus(parameters);
    }

    public static boolean supportsContinuousFocus(Camera.Parameters parameters) {
        return supportsContinuousPictureFocus(parameters);
    }

    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        return supportsFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private static boolean supportsFocusMode(Camera.Parameters parameters, String mode) {
        List<String> modes = parameters == null ? null : parameters.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }

    /**
     * The clockwise rotation to give Camera.setDisplayOrientation for a display rotation
     * (Surface.ROTATION_*); front cameras are mirrored.
     */
    public static int getDisplayOrientation(int rotation, int cameraId) {
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Crops an NV21 frame of width x height in place to rect: afterwards the array starts with the
     * rect's Y plane followed by its interleaved VU plane. The rect is first aligned to even
     * coordinates inside the frame (and changed to match).
     */
    public static void cropNV21(byte[] data, int width, int height, Rect rect) {
        if (data == null || rect == null || width <= 0 || height <= 0) {
            return;
        }
        int left = Math.max(0, rect.left) & ~1;
        int top = Math.max(0, rect.top) & ~1;
        int right = Math.min(width, rect.right) & ~1;
        int bottom = Math.min(height, rect.bottom) & ~1;
        if (right <= left || bottom <= top) {
            return;
        }
        rect.set(left, top, right, bottom);
        int cropWidth = right - left;
        int cropHeight = bottom - top;
        int out = 0;
        for (int row = top; row < bottom; row++) {
            System.arraycopy(data, row * width + left, data, out, cropWidth);
            out += cropWidth;
        }
        int uvStart = width * height;
        for (int row = top / 2; row < bottom / 2; row++) {
            System.arraycopy(data, uvStart + row * width + left, data, out, cropWidth);
            out += cropWidth;
        }
        if (out != cropWidth * cropHeight * 3 / 2) {
            throw new IllegalStateException("crop size mismatch");
        }
    }

    /**
     * Sets the supported preview fps range (values times 1000) that holds fps and is narrowest;
     * with none holding it, the range whose maximum is closest to fps.
     */
    public static void setPreviewFpsRange(Camera.Parameters parameters, int fps) {
        List<int[]> ranges = parameters == null ? null : parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        int[] best = null;
        for (int[] range : ranges) {
            int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (min <= fps && fps <= max && (best == null
                    || max - min < best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = range;
            }
        }
        if (best == null) {
            for (int[] range : ranges) {
                if (best == null || Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps)
                        < Math.abs(best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps)) {
                    best = range;
                }
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /**
     * Picks the largest encoding size (of {@link LiveMakeupBenchmark.EncodingProfile}) whose frame
     * rate, scaled from fps measured at benchmarkPixels, reaches the target of the benchmark level
     * (1 = preview, 24 fps; 0 = video, 15 fps). With none reaching it, the smallest size with level -1.
     */
    public static LiveMakeupBenchmark.Result estimate(int benchmarkLevel, float fps, float benchmarkPixels) {
        float target = benchmarkLevel == 1 ? PREVIEW_TARGET_FPS : VIDEO_TARGET_FPS;
        LiveMakeupBenchmark.EncodingProfile best = null;
        for (LiveMakeupBenchmark.EncodingProfile profile : LiveMakeupBenchmark.EncodingProfile.values()) {
            if (LiveMakeupBenchmark.estimateFps(fps, benchmarkPixels, profile.width, profile.height) >= target) {
                best = profile;
            }
        }
        LiveMakeupBenchmark.EncodingProfile chosen = best != null ? best : LiveMakeupBenchmark.EncodingProfile.values()[0];
        return new LiveMakeupBenchmark.Result(chosen.width, chosen.height,
                LiveMakeupBenchmark.estimateFps(fps, benchmarkPixels, chosen.width, chosen.height), best != null ? 1 : -1);
    }

    /** {@link #estimate} with the bit rate. */
    public static LiveMakeupBenchmark.BenchmarkResult estimateBenchmark(int benchmarkLevel, float fps, float benchmarkPixels) {
        return new LiveMakeupBenchmark.BenchmarkResult(estimate(benchmarkLevel, fps, benchmarkPixels));
    }

    /** The level of a result: 1 when the target rate is met, else -1. */
    public static int getLevel(LiveMakeupBenchmark.Result result) {
        return result == null ? -1 : result.level;
    }

    /** Same as {@link #getLevel(LiveMakeupBenchmark.Result)}. */
    public static int toLevel(LiveMakeupBenchmark.Result result) {
        return getLevel(result);
    }

    /** The level of a result: 1 when its estimated rate reaches the video target, else -1. */
    public static int getLevel(LiveMakeupBenchmark.BenchmarkResult result) {
        return result == null || result.estimatedFps < VIDEO_TARGET_FPS ? -1 : 1;
    }
}
