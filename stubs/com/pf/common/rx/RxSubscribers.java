/* Stand-in for the maker's common library: com.pf.common.rx.RxSubscribers, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxSubscribers {
    private RxSubscribers() {
    }

    public static <T> RxObservers<T> empty() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> fromAction(Action action) {
        return RxObservers.onComplete(action);
    }

    public static <T> RxObservers<T> onNext(Consumer<? super T> consumer) {
        return RxObservers.ofValue(consumer);
    }
}
