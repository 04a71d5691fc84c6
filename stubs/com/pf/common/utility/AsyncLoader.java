/*
 * Stand-in for the maker's common library: runs work off the main thread and reports the result
 * to a callback on the main thread. Subclasses put the work in doInBackground (or run).
 */
package com.pf.common.utility;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class AsyncLoader<Params, Progress, Result> {

    private static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Gets the outcome of a loader, on the main thread. Override the methods wanted; by default
     * onSuccess hands on to onDone, onDone to onLoaded, onLoaded to onResult, and onFailure to
     * onError, onError to onFailed, which logs. onFinished comes last either way (with a null
     * result after a failure).
     */
    public abstract static class AsyncLoaderCallback<Result> {

        public void onSuccess(AsyncLoader<?, ?, Result> loader, Result result) {
            onDone(loader, result);
        }

        public void onDone(AsyncLoader<?, ?, Result> loader, Result result) {
            onLoaded(loader, result);
        }

        public void onLoaded(AsyncLoader<?, ?, Result> loader, Result result) {
            onResult(loader, result);
        }

        public void onResult(AsyncLoader<?, ?, Result> loader, Result result) {
        }

        public void onFailure(AsyncLoader<?, ?, Result> loader, Throwable throwable) {
            try {
                onError(loader, throwable);
            } catch (Throwable t) {
                Log.e("AsyncLoader", "onError threw", t);
            }
        }

        public void onError(AsyncLoader<?, ?, Result> loader, Throwable throwable) throws Throwable {
            onFailed(loader, throwable);
        }

        public void onFailed(AsyncLoader<?, ?, Result> loader, Throwable throwable) throws Throwable {
            Log.e("AsyncLoader", "load failed", throwable);
        }

        public void onFinished(AsyncLoader<?, ?, Result> loader, Result result) {
        }
    }

    public abstract static class Callback<Result> extends AsyncLoaderCallback<Result> {
    }

    /**
     * The work, run off the main thread. Override this or {@link #run}.
     */
    @SuppressWarnings("unchecked")
    protected Result doInBackground(Params... params) throws Throwable {
        return run(params);
    }

    /**
     * The work, run off the main thread, when {@link #doInBackground} is not overridden.
     */
    @SuppressWarnings("unchecked")
    protected Result run(Params... params) throws Throwable {
        throw new UnsupportedOperationException("AsyncLoader needs doInBackground or run");
    }

    /**
     * Starts the work; the callback hears of the outcome on the main thread.
     */
    @SafeVarargs
    public final AsyncLoader<Params, Progress, Result> execute(final AsyncLoaderCallback<Result> callback,
                                                               final Params... params) {
        EXECUTOR.execute(() -> {
            Result result = null;
            Throwable error = null;
            try {
                result = doInBackground(params);
            } catch (Throwable t) {
                error = t;
            }
            final Result r = result;
            final Throwable e = error;
            MAIN.post(() -> {
                if (callback == null) {
                    if (e != null) {
                        Log.e("AsyncLoader", "load failed", e);
                    }
                    return;
                }
                if (e == null) {
                    callback.onSuccess(this, r);
                } else {
                    callback.onFailure(this, e);
                }
                callback.onFinished(this, r);
            });
        });
        return this;
    }
}
