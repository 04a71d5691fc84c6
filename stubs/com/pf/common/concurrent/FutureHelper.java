/* Stand-in for the maker's common library: com.pf.common.concurrent.FutureHelper, callbacks and
 * waits on Guava ListenableFutures. */
package com.pf.common.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.futures.FutureCallbackAdapter;

import java.util.concurrent.Future;

public final class FutureHelper {
    private FutureHelper() {
    }

    /**
     * Adds the callback (run on the thread that completes the future) and returns the future. A
     * FutureCallbackAdapter is delivered through its dispatch, so its after-either-outcome hooks
     * run even where it overrides onSuccess(V).
     */
    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return addCallback(future, callback, MoreExecutors.directExecutor());
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback, java.util.concurrent.Executor executor) {
        Futures.addCallback(future, callback instanceof FutureCallbackAdapter ? ((FutureCallbackAdapter<? super V>) callback).toCallback() : callback, executor);
        return future;
    }

    /** Blocks until the future is done; a failure is rethrown unchecked. */
    public static <V> V await(Future<V> future) {
        return Futures.getUnchecked(future);
    }

    public static <V> V waitFor(Future<V> future) {
        return Futures.getUnchecked(future);
    }
}
