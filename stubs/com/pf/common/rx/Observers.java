/* Stand-in for the maker's common library: com.pf.common.rx.Observers, observers for RxJava sources
 * (see RxObservers: completion runs the action, values go to the consumer, errors are logged). */
package com.pf.common.rx;


public final class Observers {
    private Observers() {
    }

    public static <T> RxObservers<T> ignore() {
        return RxObservers.empty();
    }
}
