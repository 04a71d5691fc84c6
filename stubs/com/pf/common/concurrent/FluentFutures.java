/* Stand-in for the maker's common library: com.pf.common.concurrent.FluentFutures, a chainable
 * ListenableFuture over Guava's Futures. Steps without an executor run on the completing thread. */
package com.pf.common.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public final class FluentFutures<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private FluentFutures(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FluentFutures<V> from(ListenableFuture<V> future) {
        return future instanceof FluentFutures ? (FluentFutures<V>) future : new FluentFutures<>(future);
    }

    public <T> FluentFutures<T> transform(Function<? super V, T> function) {
        return transform(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFutures<T> transform(Function<? super V, T> function, Executor executor) {
        return new FluentFutures<>(Futures.transform(delegate(), function, executor));
    }

    public <T> FluentFutures<T> transformAsync(AsyncFunction<? super V, T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFutures<T> transformAsync(AsyncFunction<? super V, T> function, Executor executor) {
        return new FluentFutures<>(Futures.transformAsync(delegate(), function, executor));
    }

    public FluentFutures<V> addCallback(FutureCallback<? super V> callback) {
        Futures.addCallback(delegate(), callback, MoreExecutors.directExecutor());
        return this;
    }
}
