/* Stand-in for the maker's common library: com.pf.common.future.FutureHelper, adds callbacks to
 * Guava ListenableFutures and returns the future. */
package com.pf.common.future;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class FutureHelper {
    private FutureHelper() {
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        com.pf.common.futures.FutureHelper.addCallback(future, callback);
        return future;
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        com.pf.common.futures.FutureHelper.addCallback(future, callback, executor);
        return future;
    }

    public static <V> ListenableFuture<V> addCallbackOn(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        com.pf.common.futures.FutureHelper.addCallback(future, callback, executor);
        return future;
    }
}
