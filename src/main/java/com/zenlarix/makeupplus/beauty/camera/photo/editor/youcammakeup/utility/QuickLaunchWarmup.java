package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.schedulers.Schedulers;

/**
 * Sends the server warm-up request once per process, so the first real requests of the camera
 * find the service ready. The answer is not used; a failure is only logged.
 */
public final class QuickLaunchWarmup {
    private static final String TAG = "WarmUp";
    private static final QuickLaunchWarmup INSTANCE = new QuickLaunchWarmup();

    private final AtomicBoolean started = new AtomicBoolean();

    private QuickLaunchWarmup() {
    }

    public static QuickLaunchWarmup getInstance() {
        return INSTANCE;
    }

    /** Starts the warm-up request; later calls do nothing. */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        new NetworkRequestFactory.GetRecommendProductsFactory()
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> Log.d(TAG, "warm-up done"),
                        error -> {
                            Log.e(TAG, "warm-up failed", error);
                            started.set(false);
                        });
    }
}
