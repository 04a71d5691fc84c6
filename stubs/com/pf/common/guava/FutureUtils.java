/* Stand-in for the maker's common library: com.pf.common.guava.FutureUtils, adds a Guava
 * callback (run on the completing thread). */
package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

public final class FutureUtils {
    private FutureUtils() {
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        Futures.addCallback(future, callback, MoreExecutors.directExecutor());
        return future;
    }
}
