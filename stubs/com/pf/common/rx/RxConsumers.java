/* Stand-in for the maker's common library: com.pf.common.rx.RxConsumers, a Consumer that runs an
 * action for each value. */
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxConsumers {
    private RxConsumers() {
    }

    public static <T> Consumer<T> fromAction(final Action action) {
        return new Consumer<T>() {
            @Override
            public void accept(T value) throws Exception {
                action.run();
            }
        };
    }
}
