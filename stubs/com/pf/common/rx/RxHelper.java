/* Stand-in for the maker's common library: com.pf.common.rx.RxHelper, bridges Guava futures to
 * RxJava Singles and provides observers (see RxObservers). */
package com.pf.common.rx;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Executor;

public final class RxHelper {
    public static final Consumer<Throwable> ERROR_CONSUMER = RxObservers.LOG_ERROR;

    private RxHelper() {
    }

    /** A Single of the future's result, delivered on executor; disposing cancels the future. */
    public static <T> Single<T> fromFuture(final ListenableFuture<T> future, final Executor executor) {
        return Single.create(new SingleOnSubscribe<T>() {
            @Override
            public void subscribe(final SingleEmitter<T> emitter) {
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        future.cancel(false);
                    }
                });
                Futures.addCallback(future, new FutureCallback<T>() {
                    @Override
                    public void onSuccess(T result) {
                        if (result == null) {
                            emitter.onError(new NullPointerException("future result is null"));
                        } else {
                            emitter.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        emitter.tryOnError(t);
                    }
                }, executor);
            }
        });
    }

    public static <T> Single<T> runOn(ListenableFuture<T> future, Executor executor) {
        return fromFuture(future, executor);
    }

    public static <T> RxObservers<T> defaultObserver() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> action(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> wrap(Consumer<? super Throwable> onError) {
        return RxObservers.ofError(onError);
    }
}
