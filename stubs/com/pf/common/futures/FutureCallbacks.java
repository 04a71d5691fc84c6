/* Stand-in for the maker's common library: com.pf.common.futures.FutureCallbacks,
 * FutureCallbacks.a(future).a(callback) adds a callback (run on the completing thread). */
package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

public final class FutureCallbacks<V> {
    private final ListenableFuture<V> future;

    private FutureCallbacks(ListenableFuture<V> future) {
        this.future = future;
    }

    public static <V> FutureCallbacks<V> a(ListenableFuture<V> future) {
        return new FutureCallbacks<>(future);
    }

    public ListenableFuture<V> a(FutureCallback<? super V> callback) {
        Futures.addCallback(future, callback, MoreExecutors.directExecutor());
        return future;
    }
}
