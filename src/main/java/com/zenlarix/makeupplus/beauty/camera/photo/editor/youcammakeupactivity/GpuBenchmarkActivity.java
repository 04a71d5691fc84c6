package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import w.DeviceSize;

/**
 * Runs once before the first camera use: measures how fast the device processes camera-sized
 * frames, stores the result and the render levels for the front and back camera, and returns
 * RESULT_OK. Leaving it by back returns RESULT_CANCELED. The extra TRIGGER_SOURCE holds the
 * ordinal of the {@link Source} that started it.
 *
 * <p>The GPU is a device this code does not drive: the measurement is a plain frame-processing
 * loop on the CPU, and its rate stands for both the CPU and the GPU rate.
 */
public class GpuBenchmarkActivity extends BaseFragmentActivity {
    private static final String TAG = "GpuBenchmarkActivity";
    /** The frame size the test works on. */
    private static final DeviceSize TEST_SIZE = new DeviceSize(1280, 720);
    private static final long TEST_MILLIS = 1000L;
    /** Frame rates from which a camera gets the high (2) or middle (1) render level; below, 0. */
    private static final float HIGH_LEVEL_FPS = 24f;
    private static final float MIDDLE_LEVEL_FPS = 15f;

    /** Where the benchmark was started from. */
    public enum Source {
        CAMERA
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContent());
        final int source = getIntent().getIntExtra("TRIGGER_SOURCE", Source.CAMERA.ordinal());
        Log.d(TAG, "benchmark from " + (source >= 0 && source < Source.values().length ? Source.values()[source] : source));
        addDisposable(Single.fromCallable(new Callable<BenchmarkResult>() {
            @Override
            public BenchmarkResult call() {
                return measure();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BenchmarkResult>() {
                    @Override
                    public void accept(BenchmarkResult result) {
                        save(result);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Log.e(TAG, "benchmark failed", e);
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }));
    }

    private LinearLayout buildContent() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView text = new TextView(this);
        text.setText(R.string.gpu_benchmark_message);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected boolean handleBack() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        return true;
    }

    /**
     * Counts how many camera-sized frames a colour pass (each pixel to its luminance and back)
     * gets through in a second.
     */
    static BenchmarkResult measure() {
        final int width = TEST_SIZE.getWidth();
        final int height = TEST_SIZE.getHeight();
        final int[] frame = new int[width * height];
        for (int i = 0; i < frame.length; ++i) {
            frame[i] = 0xff000000 | ((int) ((i * 2654435761L) >>> 8) & 0xffffff);
        }
        final long start = SystemClock.elapsedRealtime();
        long elapsed;
        int frames = 0;
        int checksum = 0;
        do {
            for (int i = 0; i < frame.length; ++i) {
                final int c = frame[i];
                final int luma = (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
                frame[i] = 0xff000000 | (luma << 16) | (luma << 8) | ((c + frames) & 0xff);
                checksum += luma;
            }
            ++frames;
            elapsed = SystemClock.elapsedRealtime() - start;
        } while (elapsed < TEST_MILLIS);
        final float fps = frames * 1000f / Math.max(1L, elapsed);
        Log.d(TAG, "measured " + fps + " fps (" + checksum + ")");
        final int level = levelOf(fps);
        return new BenchmarkResult.Builder()
                .setSize(TEST_SIZE)
                .setCpuFps(fps)
                .setGpuFps(fps)
                .setFrontLevel(level)
                .setBackLevel(level)
                .build();
    }

    private static int levelOf(float fps) {
        return fps >= HIGH_LEVEL_FPS ? 2 : fps >= MIDDLE_LEVEL_FPS ? 1 : 0;
    }

    private static void save(BenchmarkResult result) {
        QuickLaunchPreferenceHelper.Benchmark.setResult(result.size, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setFrontLevel(result.frontLevel);
        QuickLaunchPreferenceHelper.Benchmark.setBackLevel(result.backLevel);
        QuickLaunchPreferenceHelper.Benchmark.setDeviceSize(result.size);
        QuickLaunchPreferenceHelper.Benchmark.setBenchmarkDone();
        CameraCapabilities.updateLowEnd();
    }

    /** A benchmark outcome: the frame size, the CPU and GPU frame rates and the render levels. */
    public static final class BenchmarkResult {
        public final DeviceSize size;
        public final float cpuFps;
        public final float gpuFps;
        public final int frontLevel;
        public final int backLevel;

        private BenchmarkResult(Builder builder) {
            size = builder.size;
            cpuFps = builder.cpuFps;
            gpuFps = builder.gpuFps;
            frontLevel = builder.frontLevel;
            backLevel = builder.backLevel;
        }

        public static final class Builder {
            private DeviceSize size;
            private float cpuFps;
            private float gpuFps;
            private int frontLevel;
            private int backLevel;

            public Builder setSize(DeviceSize size) {
                this.size = size;
                return this;
            }

            public Builder setCpuFps(float cpuFps) {
                this.cpuFps = cpuFps;
                return this;
            }

            public Builder setGpuFps(float gpuFps) {
                this.gpuFps = gpuFps;
                return this;
            }

            public Builder setFrontLevel(int frontLevel) {
                this.frontLevel = frontLevel;
                return this;
            }

            public Builder setBackLevel(int backLevel) {
                this.backLevel = backLevel;
                return this;
            }

            public BenchmarkResult build() {
                return new BenchmarkResult(this);
            }
        }
    }
}
