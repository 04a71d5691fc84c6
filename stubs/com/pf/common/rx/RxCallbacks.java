/* Stand-in for the maker's common library: com.pf.common.rx.RxCallbacks, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class RxCallbacks {
    private RxCallbacks() {
    }

    public static <T> RxObservers<T> callback(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> onComplete(Action action) {
        return RxObservers.onComplete(action);
    }
}
