/*
 * Collects benchmark results in a Builder as string params, starting with the device manufacturer
 * and model, and only turns them into an event through send or submit, since the event constructor
 * is private. send posts whatever has been set; submit posts only once both frame rates hold
 * non-negative values, and adds their minimum first. Each post builds a fresh event whose params
 * begin with ver 1 and then take every builder entry.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Event for benchmark result
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public final class BenchmarkEvent extends FlurryEvent
{
    /**
     * Builder for this event
     */
    public static final class Builder
    {
        private final Map<String, String> params;
        /**
         * Both frame rates start at -1 as a not-set marker, so a negative value passed to a setter
         * also counts as not set for submit.
         */
        private float                     gpuFps;
        private float                     cpuFps;

        public Builder()
        {
            params = new HashMap<>();
            gpuFps = -1f;
            cpuFps = -1f;

            params.put("manufacturer", android.os.Build.MANUFACTURER);
            params.put("model", android.os.Build.MODEL);
        }

        public Builder setGpuFps(final float gpuFps)
        {
            this.gpuFps = gpuFps;
            params.put("gpu_fps", Float.toString(gpuFps));
            return this;
        }

        public Builder setCpuFps(final float cpuFps)
        {
            this.cpuFps = cpuFps;
            params.put("cpu_fps", Float.toString(cpuFps));
            return this;
        }

        public Builder setLevel(final int level)
        {
            params.put("level", Integer.toString(level));
            return this;
        }

        public Builder setTime(final long time)
        {
            params.put("time", Long.toString(time));
            return this;
        }

        public Builder setScore(final float score)
        {
            params.put("score", Float.toString(score));
            return this;
        }

        public Builder setFeatureName(final String featureName)
        {
            params.put("feature_name", featureName);
            return this;
        }

        public Builder setFeatureType(final String featureType)
        {
            params.put("feature_type", featureType);
            return this;
        }

        public Builder withId(final String id)
        {
            params.put("id", id);
            return this;
        }

        public Builder withSource(final String source)
        {
            params.put("source", source);
            return this;
        }

        public Builder result(final float result)
        {
            params.put("result", Float.toString(result));
            return this;
        }

        public Builder duration(final long duration)
        {
            params.put("duration", Long.toString(duration));
            return this;
        }

        /**
         * Sends the values set so far. Unlike submit, no fps is required.
         */
        public void send()
        {
            // Each call builds a new event from the current map, so one builder can be sent more
            // than once.
            new BenchmarkEvent(this).send();
        }

        public void submit()
        {
            // The event is dropped without notice when either rate is missing, e.g. calling only
            // setGpuFps(30f) leaves cpuFps at -1.
            if (gpuFps < 0f || cpuFps < 0f)
            {
                return;
            }

            // With gpu 30 and cpu 24 this stores "24.0"; it goes into the builder's own map, so
            // later sends from the same builder keep it.
            params.put("min_fps", Float.toString(Math.min(gpuFps, cpuFps)));

            new BenchmarkEvent(this).send();
        }
    }

    // Returns a new empty builder exactly like builder(); no id is set.
    public static Builder getInitialId()
    {
        return new Builder();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private BenchmarkEvent(final Builder builder)
    {
        super("YMK_BENCHMARK_RESULT");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.putAll(builder.params);
        setParams(params);
    }
}
