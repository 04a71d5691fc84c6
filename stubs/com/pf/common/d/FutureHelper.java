/* Stand-in for the maker's common library: com.pf.common.d.FutureHelper, adds callbacks to
 * Guava ListenableFutures and returns the future. */
package com.pf.common.d;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

public final class FutureHelper {
    private FutureHelper() {
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        com.pf.common.futures.FutureHelper.addCallback(future, callback);
        return future;
    }
}
