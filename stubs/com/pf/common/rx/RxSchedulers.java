/* Stand-in for the maker's common library: com.pf.common.rx.RxSchedulers, executors (DEFAULT,
 * MAIN_THREAD and uiScheduler run on the main thread, io and BACKGROUND on RxJava's io pool),
 * error consumers that log, and observers that ignore results. */
package com.pf.common.rx;

import com.pf.common.concurrent.CallingThread;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxSchedulers {
    public static final CallingThread MAIN_THREAD = CallingThread.MAIN;
    public static final CallingThread DEFAULT = CallingThread.MAIN;
    public static final CallingThread uiScheduler = CallingThread.MAIN;
    public static final CallingThread io = CallingThread.BACKGROUND;
    public static final CallingThread BACKGROUND = CallingThread.BACKGROUND;

    public static final Consumer<Throwable> ERROR_CONSUMER = RxObservers.LOG_ERROR;
    public static final Consumer<Throwable> ERROR_HANDLER = ERROR_CONSUMER;
    public static final Consumer<Throwable> ERROR_LOGGER = ERROR_CONSUMER;
    public static final Consumer<Throwable> LOG_ERROR = ERROR_CONSUMER;
    public static final Consumer<Throwable> ON_ERROR = ERROR_CONSUMER;
    public static final Consumer<Throwable> a = ERROR_CONSUMER;
    public static final Consumer<Throwable> errorConsumer = ERROR_CONSUMER;
    public static final Consumer<Throwable> errorHandler = ERROR_CONSUMER;
    public static final Consumer<Throwable> errorLogger = ERROR_CONSUMER;
    /** Drops the error without logging. */
    public static final Consumer<Throwable> IGNORE_ERROR = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
        }
    };

    private RxSchedulers() {
    }

    public static <T> RxObservers<T> emptyObserver() {
        return RxObservers.empty();
    }

    public static <T> RxObservers<T> completeObserver(Action action) {
        return RxObservers.onComplete(action);
    }
}
