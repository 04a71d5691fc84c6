/* Stand-in for the maker's common library: com.pf.common.rx.ViewWorkarounds, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class ViewWorkarounds {
    private ViewWorkarounds() {
    }

    public static <T> RxObservers<T> onComplete(Action action) {
        return RxObservers.onComplete(action);
    }
}
