/* Stand-in for the maker's common library: com.pf.common.rx.RxActions, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class RxActions {
    private RxActions() {
    }

    public static <T> RxObservers<T> asObserver() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> asObserver(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> ignoreResult() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> whenComplete(Action action) {
        return RxObservers.onComplete(action);
    }
}
