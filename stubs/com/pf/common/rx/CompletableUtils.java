/* Stand-in for the maker's common library: com.pf.common.rx.CompletableUtils, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class CompletableUtils {
    private CompletableUtils() {
    }

    public static <T> RxObservers<T> toObserver(Action action) {
        return RxObservers.onComplete(action);
    }
}
