/* Stand-in for the maker's common library: com.pf.common.rx.DefaultObservers, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;


public final class DefaultObservers {
    private DefaultObservers() {
    }

    public static <T> RxObservers<T> completable() {
        return RxObservers.empty();
    }
}
