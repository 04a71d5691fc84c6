/* Stand-in for the maker's common library: com.pf.common.rx.RxHandlers, error consumers for RxJava
 * subscriptions that log the error (android.util.Log). */
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class RxHandlers {
    public static final Consumer<Throwable> ERROR_LOGGER = RxObservers.LOG_ERROR;

    private RxHandlers() {
    }
}
