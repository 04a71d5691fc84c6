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
        private float                     gpuFps;
        private float                     cpuFps;

        public Builder()
        {
            params = new HashMap<>();
            // -1 marks an fps that has not been set, so submit stays blocked until both setters
            // have run.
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

        public void submit()
        {
            // A negative or unset fps on either path drops the event without notice. NaN is not
            // less than 0, so it passes this check.
            if (gpuFps < 0f || cpuFps < 0f)
            {
                return;
            }

            // This is the slower of the two paths, e.g. gpu 30.5 and cpu 12.0 give "12.0".
            params.put("min_fps", Float.toString(Math.min(gpuFps, cpuFps)));

            new BenchmarkEvent(this).send();
        }
    }

    // Each call returns a new, independent builder.
    public static Builder getInitialId()
    {
        return new Builder();
    }

    private BenchmarkEvent(final Builder builder)
    {
        super("YMK_BENCHMARK_RESULT");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        // Builder keys are copied after "ver", so a builder key of that name would replace it.
        params.putAll(builder.params);
        setParams(params);
    }
}
