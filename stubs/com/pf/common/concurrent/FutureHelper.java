/* Stand-in for the maker's common library: com.pf.common.concurrent.FutureHelper, callbacks and
 * waits on Guava ListenableFutures. */
package com.pf.common.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Future;

public final class FutureHelper {
    private FutureHelper() {
    }

    /**
     * Adds the callback (run on the thread that completes the future) through the common futures
     * helper, as the other FutureHelper stand-ins do, so a FutureCallbackAdapter's
     * after-either-outcome hooks run even where it overrides onSuccess(V); returns the future.
     */
    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return addCallback(future, callback, MoreExecutors.directExecutor());
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback, java.util.concurrent.Executor executor) {
        com.pf.common.futures.FutureHelper.addCallback(future, callback, executor);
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
