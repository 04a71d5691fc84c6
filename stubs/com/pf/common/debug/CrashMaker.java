/* Stand-in for the maker's common library: com.pf.common.debug.CrashMaker, crashes the app on
 * purpose (test settings): JAVA throws from the main thread, C sends SIGSEGV to the process. */
package com.pf.common.debug;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public enum CrashMaker {
    JAVA {
        @Override
        public void crash() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    throw new RuntimeException("CrashMaker.JAVA");
                }
            });
        }
    },
    C {
        @Override
        public void crash() {
            Process.sendSignal(Process.myPid(), 11);
        }
    };

    public abstract void crash();
}
