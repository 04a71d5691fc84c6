/* Stand-in for the maker's common library: com.pf.common.rx.ErrorConsumers, error consumers for RxJava
 * subscriptions that log the error (android.util.Log). */
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class ErrorConsumers {
    public static final Consumer<Throwable> DEFAULT = RxObservers.LOG_ERROR;
    public static final Consumer<Throwable> LOG = RxObservers.LOG_ERROR;

    private ErrorConsumers() {
    }
}
