/* Stand-in for the maker's common library: com.pf.common.rx.CompletableObservers, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class CompletableObservers {
    private CompletableObservers() {
    }

    public static <T> RxObservers<T> create() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> create(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> empty() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> fromAction(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> of(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> onComplete(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> a(Action action) {
        return RxObservers.onComplete(action);
    }
}
