/* Stand-in for the maker's live makeup camera library: the live makeup renderer is not rebuilt; this plain stand-in lets the code run (no frames, no effect drawn). */
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.makeupcam.camera.ApplyEffectCtrl.EffectConfig;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Ties a camera view to its live makeup ctrl and effect builder, and runs effect configs on the
 * effect thread. Subclasses choose how a config is applied ({@link #createApplyTask}).
 */
public class CameraExecutors {
    private static final String EFFECT_THREAD = "LiveEffect";
    /** The thread that applies effects and builds makeup states. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(named(EFFECT_THREAD));
    /** The thread that saves and analyzes captures. */
    public static final ExecutorService CAPTURE_EXECUTOR = Executors.newSingleThreadExecutor(named("LiveCapture"));
    /** The thread that opens and closes the camera. */
    public static final ExecutorService CAMERA_EXECUTOR = Executors.newSingleThreadExecutor(named("LiveCamera"));
    /** Same as {@link #EXECUTOR}. */
    public static final Executor c = EXECUTOR;
    /** Same as {@link #CAMERA_EXECUTOR}. */
    public static final Executor d_3 = CAMERA_EXECUTOR;
    /** The executor pages use by default: {@link #EXECUTOR}. */
    public static final Executor DEFAULT = EXECUTOR;

    /** The effects the live preview runs. */
    public static final class Config {
        private final Set<BeautyMode> modes;

        Config(Set<BeautyMode> modes) {
            this.modes = Collections.unmodifiableSet(modes.isEmpty() ? EnumSet.noneOf(BeautyMode.class) : EnumSet.copyOf(modes));
        }

        /** A builder that starts from this config. */
        public Builder toBuilder() {
            return new Builder(modes);
        }

        /** Builds a config. */
        public static final class Builder {
            private final Set<BeautyMode> modes = EnumSet.noneOf(BeautyMode.class);

            Builder(Set<BeautyMode> modes) {
                this.modes.addAll(modes);
            }

            public Builder with(BeautyMode mode) {
                modes.add(mode);
                return this;
            }

            public Config build() {
                return new Config(modes);
            }
        }
    }

    private final GPUImageCameraView cameraView;
    private final Object resources;
    private final LiveMakeupCtrl liveMakeupCtrl = new LiveMakeupCtrl();
    private final ApplyEffectCtrl applyEffectCtrl = new ApplyEffectCtrl();
    private volatile Config config = new Config(EnumSet.noneOf(BeautyMode.class));

    public CameraExecutors(GPUImageCameraView cameraView, Object resources, GPUImage.ScaleType scaleType) {
        this.cameraView = cameraView;
        this.resources = resources;
        if (cameraView != null) {
            cameraView.getGPUImage().setScaleType(scaleType);
        }
    }

    private static ThreadFactory named(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public GPUImageCameraView getCameraView() {
        return cameraView;
    }

    /** Same as {@link #getCameraView()}. */
    public GPUImageCameraView a() {
        return cameraView;
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    /** Same as {@link #getLiveMakeupCtrl()}. */
    public LiveMakeupCtrl getEngine() {
        return liveMakeupCtrl;
    }

    /** Same as {@link #getLiveMakeupCtrl()}. */
    public LiveMakeupCtrl getLiveCtrl() {
        return liveMakeupCtrl;
    }

    /** Same as {@link #getLiveMakeupCtrl()}. */
    public LiveMakeupCtrl b() {
        return liveMakeupCtrl;
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    /** Same as {@link #getApplyEffectCtrl()}. */
    public ApplyEffectCtrl c() {
        return applyEffectCtrl;
    }

    /** A builder that starts from the effects the preview runs now. */
    public Config.Builder currentConfig() {
        return config.toBuilder();
    }

    /** Sets the effects the preview runs. */
    public void setConfig(Config config) {
        if (config != null) {
            this.config = config;
        }
    }

    /** The task that applies a config. The default runs {@link EffectConfig#apply()}. */
    public Callable<EffectConfig> createApplyTask(final EffectConfig config) {
        return new Callable<EffectConfig>() {
            @Override
            public EffectConfig call() throws Exception {
                config.apply();
                return config;
            }
        };
    }

    /** Same as {@link #createApplyTask(EffectConfig)}; subclasses may override either. */
    public Callable<EffectConfig> a(EffectConfig config) {
        return createApplyTask(config);
    }

    /**
     * Applies a config on the effect thread (in place when called there, as by a panel's apply
     * task that waits for the result); tag names who asked.
     */
    public ListenableFuture<EffectConfig> applyEffect(Class<?> tag, EffectConfig config) {
        ListenableFutureTask<EffectConfig> task = ListenableFutureTask.create(a(config));
        (Thread.currentThread().getName().equals(EFFECT_THREAD) ? MoreExecutors.directExecutor() : EXECUTOR).execute(task);
        return task;
    }

    /** Same as {@link #applyEffect(Class, EffectConfig)}. */
    public ListenableFuture<EffectConfig> applyEffectAsync(Class<?> tag, EffectConfig config) {
        return applyEffect(tag, config);
    }

    /** Same as {@link #applyEffect(Class, EffectConfig)}. */
    public ListenableFuture<EffectConfig> a(Class<?> tag, EffectConfig config) {
        return applyEffect(tag, config);
    }

    /** Applies a config on the effect thread. */
    public ListenableFuture<EffectConfig> b(EffectConfig config) {
        return a(CameraExecutors.class, config);
    }

    /** Same as {@link #b(EffectConfig)}. */
    /** Applies a config built by {@link ApplyEffectCtrl#buildEffectParam}; same as {@link #submit}. */
    public ListenableFuture<EffectConfig> applyEffectParam(EffectConfig config) {
        return submit(config);
    }

    public ListenableFuture<EffectConfig> submit(EffectConfig config) {
        return b(config);
    }

    /** Same as {@link #b(EffectConfig)}. */
    public ListenableFuture<EffectConfig> applyEffect(EffectConfig config) {
        return b(config);
    }

    /** Runs a task on the effect thread, where the preview's filters are set up. */
    public void applyOnPreview(Runnable task) {
        EXECUTOR.execute(task);
    }

    /** Same as {@link #applyOnPreview(Runnable)}. */
    public void runOnGLThread(Runnable task) {
        applyOnPreview(task);
    }

    /** Same as {@link #applyOnPreview(Runnable)}. */
    public void runOnRenderThread(Runnable task) {
        applyOnPreview(task);
    }

    /** Same as {@link #applyOnPreview(Runnable)}. */
    public void queue(Runnable task) {
        applyOnPreview(task);
    }

    /** Same as {@link #applyOnPreview(Runnable)}. */
    public void a(Runnable task) {
        applyOnPreview(task);
    }
}
