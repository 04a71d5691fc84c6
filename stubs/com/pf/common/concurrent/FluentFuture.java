/* Stand-in for the maker's common library: com.pf.common.concurrent.FluentFuture, a chainable
 * ListenableFuture over Guava's Futures. Steps without an executor run on the completing thread. */
package com.pf.common.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public final class FluentFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private FluentFuture(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FluentFuture<V> from(ListenableFuture<V> future) {
        return future instanceof FluentFuture ? (FluentFuture<V>) future : new FluentFuture<>(future);
    }

    public <T> FluentFuture<T> transform(Function<? super V, T> function) {
        return transform(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFuture<T> transform(Function<? super V, T> function, Executor executor) {
        return new FluentFuture<>(Futures.transform(delegate(), function, executor));
    }

    public <T> FluentFuture<T> transformAsync(AsyncFunction<? super V, T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFuture<T> transformAsync(AsyncFunction<? super V, T> function, Executor executor) {
        return new FluentFuture<>(Futures.transformAsync(delegate(), function, executor));
    }

    public FluentFuture<V> addCallback(com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return addCallback(callback, MoreExecutors.directExecutor());
    }

    public FluentFuture<V> addCallback(com.google.common.util.concurrent.FutureCallback<? super V> callback, Executor executor) {
        Futures.addCallback(delegate(), callback, executor);
        return this;
    }
}
