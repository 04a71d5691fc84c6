/* Stand-in for the maker's common library: com.pf.common.rx.RxObservers, an observer for every
 * RxJava source kind (Completable, Single, Maybe, Observable, Flowable). A value goes to the given
 * consumer, completion (or a value) runs the given action, errors go to the error consumer
 * (logged by default). */
package com.pf.common.rx;

import android.util.Log;

import io.reactivex.CompletableObserver;
import io.reactivex.FlowableSubscriber;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicReference;

public final class RxObservers<T> implements CompletableObserver, SingleObserver<T>, MaybeObserver<T>, Observer<T>, FlowableSubscriber<T>, Disposable {
    static final Consumer<Throwable> LOG_ERROR = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
            Log.w("RxObservers", "rx error", t);
        }
    };

    private final Consumer<? super T> onValue;
    private final Action onDone;
    private final Consumer<? super Throwable> onError;
    /** The upstream link, a Disposable or a Subscription; DISPOSED once dispose ran. */
    private final AtomicReference<Object> upstream = new AtomicReference<>();
    private static final Object DISPOSED = new Object();

    RxObservers(Consumer<? super T> onValue, Action onDone, Consumer<? super Throwable> onError) {
        this.onValue = onValue;
        this.onDone = onDone;
        this.onError = onError != null ? onError : LOG_ERROR;
    }

    public static <T> RxObservers<T> empty() {
        return new RxObservers<>(null, null, null);
    }

    public static <T> RxObservers<T> completable() {
        return empty();
    }

    public static <T> RxObservers<T> onComplete(Action action) {
        return new RxObservers<>(null, action, null);
    }

    static <T> RxObservers<T> ofValue(Consumer<? super T> consumer) {
        return new RxObservers<>(consumer, null, null);
    }

    static <T> RxObservers<T> ofError(Consumer<? super Throwable> consumer) {
        return new RxObservers<>(null, null, consumer);
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (!upstream.compareAndSet(null, d)) {
            d.dispose();
        }
    }

    @Override
    public void onSubscribe(Subscription s) {
        if (upstream.compareAndSet(null, s)) {
            s.request(Long.MAX_VALUE);
        } else {
            s.cancel();
        }
    }

    /** Stops the source this observer is subscribed to; values after that are not delivered. */
    @Override
    public void dispose() {
        final Object current = upstream.getAndSet(DISPOSED);
        if (current instanceof Disposable) {
            ((Disposable) current).dispose();
        } else if (current instanceof Subscription) {
            ((Subscription) current).cancel();
        }
    }

    @Override
    public boolean isDisposed() {
        return upstream.get() == DISPOSED;
    }

    @Override
    public void onSuccess(T value) {
        onNext(value);
        onComplete();
    }

    @Override
    public void onNext(T value) {
        if (onValue != null) {
            try {
                onValue.accept(value);
            } catch (Throwable t) {
                Exceptions.throwIfFatal(t);
                onError(t);
            }
        }
    }

    @Override
    public void onComplete() {
        if (onDone != null) {
            try {
                onDone.run();
            } catch (Throwable t) {
                Exceptions.throwIfFatal(t);
                onError(t);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        try {
            onError.accept(e);
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            Log.e("RxObservers", "error consumer failed", t);
        }
    }
}
