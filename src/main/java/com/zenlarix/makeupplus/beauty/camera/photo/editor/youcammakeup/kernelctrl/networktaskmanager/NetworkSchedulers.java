package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Hands out the scheduler every request and download runs on, and the app's init future.
 * The init request goes through YMKInitDomainHandler, which shares one request among all callers
 * and starts over after a failure.
 */
public final class NetworkSchedulers {

    private static final NetworkSchedulers INSTANCE = new NetworkSchedulers();

    private final YMKInitDomainHandler domainHandler = new YMKInitDomainHandler();

    /**
     * Requests and downloads run on a pool of their own; cancelAllTasks replaces it.
     */
    private static volatile ExecutorService networkExecutor = Executors.newCachedThreadPool();
    private static volatile Scheduler networkScheduler = Schedulers.from(networkExecutor);

    /**
     * Sends the init requests on the network scheduler.
     */
    private static final NetworkTaskManager.RequestExecutor EXECUTOR = new NetworkTaskManager.RequestExecutor() {
        @Override
        public <T> io.reactivex.Single<T> execute(RequestTask<T> task) {
            return task.toSingle().subscribeOn(get());
        }
    };

    /**
     * Cache clearing runs on one thread, one clean after another.
     */
    private final Scheduler cacheClearScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    private NetworkSchedulers() {
    }

    public static NetworkSchedulers getInstance() {
        return INSTANCE;
    }

    /**
     * The scheduler requests and downloads run on.
     */
    public static Scheduler get() {
        return networkScheduler;
    }

    /**
     * Completes with the api domain once the init request has succeeded.
     */
    public ListenableFuture<String> getInitFuture() {
        return domainHandler.requestDomain(EXECUTOR);
    }

    /**
     * Interrupts every running request and download; later ones start on a new pool.
     */
    public void cancelAllTasks() {
        ExecutorService old = networkExecutor;
        networkExecutor = Executors.newCachedThreadPool();
        networkScheduler = Schedulers.from(networkExecutor);
        old.shutdownNow();
    }

    /**
     * Cancels the pending tasks on the cache clearing thread; work chained after it runs on that
     * thread too, after any earlier clean.
     */
    public Completable getCacheClearQueue() {
        return Completable.fromAction(this::cancelAllTasks).subscribeOn(cacheClearScheduler);
    }
}
