/* Stand-in for the maker's common library: com.pf.common.rx.RxUtils, observers for RxJava
 * sources (see RxObservers: values go to the consumer, completion runs the action, errors are
 * logged) and the main-thread scheduler. */
package com.pf.common.rx;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxUtils {
    private RxUtils() {
    }

    public static <T> RxObservers<T> a() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> defaultObserver() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> emptyObserver() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> ignoreObserver() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> ignoreResult() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> noOp() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> noOpObserver() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> noOpSubscriber() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> completeObserver(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> observer(Consumer<? super T> consumer) {
        return RxObservers.ofValue(consumer);
    }

    public static <T> RxObservers<T> toObserver(Consumer<? super T> consumer) {
        return RxObservers.ofValue(consumer);
    }

    public static <T> RxObservers<T> asObserver(Consumer<? super T> consumer) {
        return RxObservers.ofValue(consumer);
    }

    public static <T> RxObservers<T> subscriber(Consumer<? super T> consumer) {
        return RxObservers.ofValue(consumer);
    }

    public static <T> RxObservers<T> wrapConsumer(Consumer<? super T> consumer) {
        return RxObservers.ofValue(consumer);
    }

    public static <T> RxObservers<T> consumer(Consumer<? super T> consumer) {
        return RxObservers.ofValue(consumer);
    }

    public static Scheduler uiScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
