/* Stand-in for the maker's common library: com.pf.common.futures.FutureHelper, callbacks and
 * waits on Guava ListenableFutures. addCallback returns a TaskHandle: the future itself, plus
 * cancel(), which detaches the callback and cancels the future. */
package com.pf.common.futures;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class FutureHelper {
    private FutureHelper() {
    }

    public static <V> TaskHandle<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return addCallback(future, callback, MoreExecutors.directExecutor());
    }

    public static <V> TaskHandle<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        TaskHandle<V> handle = new TaskHandle<>(future);
        Futures.addCallback(future, handle.guard(callback), executor);
        return handle;
    }

    public static <V> TaskHandle<V> a(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return addCallback(future, callback);
    }

    public static <V> TaskHandle<V> a(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        return addCallback(future, callback, executor);
    }

    public static <V> TaskHandle<V> withCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return addCallback(future, callback);
    }

    public static <V> TaskHandle<V> addCallbackOn(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        return addCallback(future, callback, executor);
    }

    public static <V> TaskHandle<V> addCallbackOnThread(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        return addCallback(future, callback, executor);
    }

    /** Blocks until the future is done; a failure is rethrown unchecked. */
    public static <V> V await(Future<V> future) {
        return Futures.getUnchecked(future);
    }

    public static final class TaskHandle<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
        private volatile boolean detached;

        TaskHandle(ListenableFuture<V> delegate) {
            super(delegate);
        }

        /** The callback is no longer called, and the future is cancelled if it still runs. */
        public boolean cancel() {
            detached = true;
            return cancel(false);
        }

        <T> FutureCallback<T> guard(final FutureCallback<T> callback) {
            return new FutureCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    if (!detached) {
                        FutureCallbackAdapter.dispatchSuccess(callback, result);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (!detached) {
                        FutureCallbackAdapter.dispatchFailure(callback, t);
                    }
                }
            };
        }
    }
}
