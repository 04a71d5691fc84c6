/* Stand-in for the maker's common library: com.pf.common.rx.RunnableConsumer, runs a Runnable
 * for each value (as a Consumer) or on completion (as an Action). */
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RunnableConsumer implements Consumer<Object>, Action {
    private final Runnable runnable;

    private RunnableConsumer(Runnable runnable) {
        this.runnable = runnable;
    }

    public static RunnableConsumer of(Runnable runnable) {
        return new RunnableConsumer(runnable);
    }

    @Override
    public void accept(Object value) {
        runnable.run();
    }

    @Override
    public void run() {
        runnable.run();
    }
}
