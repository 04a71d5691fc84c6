/*
 * Finds this device's expected performance by matching Build.MANUFACTURER and Build.MODEL against
 * two JSON tables in the app assets, running the lookup once on a background pool. ensureStarted
 * creates and submits the shared future under a lock, and getResult waits on that future with a
 * short timeout. initData tries the new table, then the old one, and tags which one answered.
 * readData parses a table with Gson and findModel scans it, so the result is either a matched row
 * or null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.os.AsyncTask;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.GsonBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LapTimer;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CloudBenchmark {

    /**
     * Guards creation of resultTask so that concurrent first callers share one task instead of
     * submitting two.
     */
    private static final Object lock = new Object();

    /**
     * Created once by ensureStarted and never reset in this class, so the lookup runs at most once
     * and every later caller gets the same future, finished or not.
     */
    protected static ListenableFutureTask<BenchmarkResult> resultTask;

    // Waits up to one second for the lookup; returns null when it fails or times out.
    public static BenchmarkResult getResult() {
        try {
            ListenableFuture<BenchmarkResult> future = ensureStarted();

            // A timeout or a failure inside the task surfaces here as an exception and falls to
            // the catch. The task itself keeps running, so a later call may still get its result.
            BenchmarkResult result = future.get(1, TimeUnit.SECONDS);

            Log.debug("CloudBenchmarkUnit", "getResult(): result.comefrom = " + result.source);
            return result;
        } catch (Throwable t) {
            Log.e("CloudBenchmarkUnit", "", t);
        }

        return null;
    }

    public static ListenableFuture<BenchmarkResult> ensureStarted() {
        synchronized (lock) {
            if (resultTask == null) {
                // initData runs on AsyncTask's shared thread pool, not on the caller's thread.
                resultTask = ListenableFutureTask.create(CloudBenchmark::initData);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(resultTask);
            }
            return resultTask;
        }
    }

    // Looks up this device in the built-in tables, the new one first.
    private static BenchmarkResult initData() throws Exception {

        // Lap slot 0 is marked here and read in the finally block, so the logged time covers every
        // exit, including the disabled case and errors.
        LapTimer.getInstance().markLap(0);

        try {
            // When the test config disables benchmarking, the lookup yields null without reading
            // either table.
            if (TestConfigHelper.getInstance().isBenchmarkDisabled())
                return null;

            String urlNew = "assets://AppConfig/cloud_benchmark/ManufacturerModelFps_new.json";
            // The new table wins: the old one is read only when the new one has no entry for this
            // manufacturer and model.
            ModelPerformance modelNew = findModel(urlNew);
            if (modelNew != null) {
                logModel("initData() find model in new data", modelNew);
                return new BenchmarkResult(modelNew, "from_real_test");
            }

            String urlOld = "assets://AppConfig/cloud_benchmark/ManufacturerModelFps_old.json";
            ModelPerformance modelOld = findModel(urlOld);
            if (modelOld != null) {
                logModel("initData() find model in old data", modelOld);
                return new BenchmarkResult(modelOld, "from_benchmark");
            }

            Log.debug("CloudBenchmarkUnit", "initData() model is not in builtin result. " +
                    "manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        } catch (Throwable t) {
            // Any parse or I/O error is swallowed here, and the future completes with null instead
            // of failing.
            Log.warn("CloudBenchmarkUnit", "initData() get an error", t);
            return null;
        } finally {
            Log.debug("CloudBenchmarkUnit", "initData() spent: " + LapTimer.getInstance().elapsed(0, TimeUnit.MILLISECONDS) + "ms");
        }

        return null;
    }

    private static void logModel(String message, ModelPerformance model) {
        Log.debug("CloudBenchmarkUnit", message + ", model is: name=" + Build.MODEL +
                ", fps=" + model.fps + ", res_width=" + model.res_width + ", res_height=" + model.res_height +
                ", cpu_fps=" + model.cpu_fps);
    }

    private static BenchmarkData readData(String localUrl) throws Throwable {

        InputStream is = AssetUtils.openStream(localUrl);

        BenchmarkData data;

        // Closing the reader also closes the asset stream. The JSON is decoded with the platform
        // default charset.
        try (Reader reader = new InputStreamReader(is)) {
            data = new GsonBuilder().create().fromJson(reader, BenchmarkData.class);
        }

        return data;
    }

    private static ModelPerformance findModel(String localUrl) throws Throwable {
        BenchmarkData data = readData(localUrl);

        // Matching is exact and case-sensitive on both names, and the first matching entry wins.
        for (ManufacturerEntry manufacturerEntry : data.devices) {
            if (manufacturerEntry.manufacturer.equals(Build.MANUFACTURER)) {
                for (ModelPerformance model : manufacturerEntry.models) {
                    if (model.name.equals(Build.MODEL)) {
                        return model;

                    }
                }
            }
        }

        return null;
    }

    @KeepAnnotation
    static class BenchmarkData {
        final List<ManufacturerEntry> devices;

        /**
         * Gson uses this constructor, so a table with no devices key still yields an empty list,
         * and the loop simply finds nothing.
         */
        public BenchmarkData() {
            devices = new ArrayList<>();
        }
    }

    @KeepAnnotation
    static class ManufacturerEntry {
        final String manufacturer;
        final List<ModelPerformance> models;

        public ManufacturerEntry() {
            this("");
        }

        ManufacturerEntry(String manufacturer) {
            this.manufacturer = manufacturer;
            models = new ArrayList<>();
        }
    }

    @KeepAnnotation
    public static class ModelPerformance {
        public final String name;
        public final float fps;
        public final int res_width;
        public final int res_height;
        public final float cpu_fps;

        /**
         * Keys missing from a JSON entry keep these defaults, so a row without cpu_fps reports -1
         * while the other numbers report 0.
         */
        ModelPerformance() { //for gson
            name = "";
            fps = 0;
            res_width = 0;
            res_height = 0;
            cpu_fps = -1;
        }
    }

    /**
     * Pairs the matched row with a tag naming the table it came from: from_real_test for the new
     * table, from_benchmark for the old one.
     */
    public static class BenchmarkResult
    {
        public final ModelPerformance model;

        public final String source;

        BenchmarkResult(ModelPerformance modelPerformance, String comeFrom) {
            model = modelPerformance;
            source = comeFrom;
        }
    }
}
