/* Stand-in for the maker's common library: com.pf.common.concurrent.CallingThread, executors
 * that say where a callback runs: MAIN on the main thread, ANY on the thread that completes the
 * future, BACKGROUND on RxJava's io pool. */
package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public enum CallingThread implements Executor {
    MAIN {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                handler.post(command);
            }
        }
    },
    ANY {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    },
    BACKGROUND {
        @Override
        public void execute(Runnable command) {
            io.reactivex.schedulers.Schedulers.io().scheduleDirect(command);
        }
    }
}
