/* Stand-in for the maker's common library: com.pf.common.rx.RxErrorHandlers, error consumers for RxJava
 * subscriptions that log the error (android.util.Log). */
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class RxErrorHandlers {
    public static final Consumer<Throwable> DEFAULT = RxObservers.LOG_ERROR;
    public static final Consumer<Throwable> a = RxObservers.LOG_ERROR;
    public static final Consumer<Throwable> rxErrorHandlerWithLog = RxObservers.LOG_ERROR;

    private RxErrorHandlers() {
    }
}
