/* Stand-in for the maker's common library: com.pf.common.rx.RxErrorConsumers, error consumers for RxJava
 * subscriptions that log the error (android.util.Log). */
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class RxErrorConsumers {
    public static final Consumer<Throwable> DEFAULT = RxObservers.LOG_ERROR;

    private RxErrorConsumers() {
    }
}
