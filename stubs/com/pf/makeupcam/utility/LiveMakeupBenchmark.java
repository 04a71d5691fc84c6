/* Stand-in for the maker's live makeup camera library: chooses a preview size from a measured frame rate (plain arithmetic, no device benchmark is run). */
package com.pf.makeupcam.utility;

import android.hardware.Camera;

import com.pf.pfcamera.preview.CameraPreviewSize;

import java.util.List;

/**
 * Picks the preview size for live makeup. A benchmark frame rate measured at a pixel count is
 * scaled to each supported size (frame rate falls with the pixel count); the largest size that
 * still reaches the target rate wins, otherwise the smallest size.
 */
public class LiveMakeupBenchmark {
    /** Video encoding sizes. */
    public enum EncodingProfile {
        QVGA(320, 240), VGA(640, 480), HD(1280, 720), FULL_HD(1920, 1080);

        public final int width;
        public final int height;

        EncodingProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** A size as a (width) and b (height). */
    public static class Size {
        public int a;
        public int b;

        Size(int a, int b) {
            this.a = a;
            this.b = b;
        }
    }

    /** The chosen size and its estimated frame rate; level is 1 when the target is met, else -1. */
    public static class Result {
        public final CameraPreviewSize size;
        public final CameraPreviewSize previewSize;
        public final float estimatedFps;
        public final int videoBitRate;
        public final int level;
        /** The chosen size as a and b (a copy made when the result is built). */
        public final Size a;
        /** Same as estimatedFps. */
        public final float b;

        Result(int width, int height, float estimatedFps, int level) {
            this.size = new CameraPreviewSize(width, height);
            this.previewSize = size;
            this.estimatedFps = estimatedFps;
            this.videoBitRate = bitRate(width, height, estimatedFps);
            this.level = level;
            this.a = new Size(width, height);
            this.b = estimatedFps;
        }
    }

    /** The chosen size, its estimated frame rate and the bit rate for streaming it. */
    public static class BenchmarkResult {
        public final CameraPreviewSize previewSize;
        public final float estimatedFps;
        public final int bitRate;

        BenchmarkResult(Result result) {
            this.previewSize = result.previewSize;
            this.estimatedFps = result.estimatedFps;
            this.bitRate = result.videoBitRate;
        }
    }

    /** Frame rate expected at width x height when fps was measured at benchmarkPixels. */
    static float estimateFps(float fps, float benchmarkPixels, int width, int height) {
        long pixels = (long) width * height;
        if (fps <= 0 || benchmarkPixels <= 0 || pixels <= 0) {
            return -1F;
        }
        return fps * benchmarkPixels / pixels;
    }

    /** About 0.1 bit per pixel and frame. */
    static int bitRate(int width, int height, float fps) {
        return (int) Math.max(0L, (long) (width * (long) height * Math.max(fps, 0F) * 0.1F));
    }

    private static Result choose(List<Camera.Size> sizes, float fps, float benchmarkPixels, float targetFps, float ratio) {
        Camera.Size best = null;
        Camera.Size smallest = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                if (ratio > 0 && Math.abs((float) Math.max(s.width, s.height) / Math.min(s.width, s.height) - ratio) > 0.05F) {
                    continue;
                }
                if (smallest == null || (long) s.width * s.height < (long) smallest.width * smallest.height) {
                    smallest = s;
                }
                if (estimateFps(fps, benchmarkPixels, s.width, s.height) >= targetFps
                        && (best == null || (long) s.width * s.height > (long) best.width * best.height)) {
                    best = s;
                }
            }
        }
        if (best != null) {
            return new Result(best.width, best.height, estimateFps(fps, benchmarkPixels, best.width, best.height), 1);
        }
        if (smallest != null) {
            return new Result(smallest.width, smallest.height, estimateFps(fps, benchmarkPixels, smallest.width, smallest.height), -1);
        }
        if (ratio > 0) {
            return choose(sizes, fps, benchmarkPixels, targetFps, 0F);
        }
        return new Result(640, 480, estimateFps(fps, benchmarkPixels, 640, 480), -1);
    }

    /** Picks a size; fps was measured at benchmarkPixels and fpsConstraint is the rate wanted. */
    public static Result choosePreviewSize(List<Camera.Size> sizes, float fps, float benchmarkPixels, float fpsConstraint) {
        return choose(sizes, fps, benchmarkPixels, fpsConstraint, 0F);
    }

    /** Same as {@link #choosePreviewSize(List, float, float, float)}. */
    public static Result select(List<Camera.Size> sizes, float fps, float benchmarkPixels, float targetFps) {
        return choose(sizes, fps, benchmarkPixels, targetFps, 0F);
    }

    /** Same as {@link #choosePreviewSize(List, float, float, float)}. */
    public static Result a(List<Camera.Size> sizes, float fps, float benchmarkPixels, float targetFps) {
        return choose(sizes, fps, benchmarkPixels, targetFps, 0F);
    }

    /** Same as {@link #choosePreviewSize(List, float, float, float)}, with the bit rate. */
    public static BenchmarkResult selectPreviewSize(List<Camera.Size> sizes, float targetFps, float benchmarkPixels, float fps) {
        return new BenchmarkResult(choose(sizes, fps, benchmarkPixels, targetFps, 0F));
    }

    /** Picks among sizes of the given long/short side ratio. */
    public static Result GetOptimalPreviewSize(float ratio, List<Camera.Size> sizes, float fps, float benchmarkPixels, float targetFps) {
        return choose(sizes, fps, benchmarkPixels, targetFps, ratio);
    }

    /** Picks among all sizes. */
    public static Result GetOptimalPreviewSizeAnyRatio(List<Camera.Size> sizes, float fps, float benchmarkPixels, float targetFps) {
        return choose(sizes, fps, benchmarkPixels, targetFps, 0F);
    }
}
