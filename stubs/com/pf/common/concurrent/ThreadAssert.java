/* Stand-in for the maker's common library: com.pf.common.concurrent.ThreadAssert, checks which
 * thread the caller is on. A wrong thread throws IllegalStateException in a debuggable build and is
 * logged otherwise. */
package com.pf.common.concurrent;

import android.os.Looper;
import android.util.Log;

import com.pf.common.AppContext;

public final class ThreadAssert {
    private ThreadAssert() {
    }

    public static void check() {
        assertMainThread();
    }

    public static void checkMainThread() {
        assertMainThread();
    }

    public static void assertMainThread() {
        if (!isMainThread()) {
            fail("must be called on the main thread");
        }
    }

    public static void assertBackgroundThread() {
        assertNotMainThread();
    }

    public static void assertNotMainThread() {
        if (isMainThread()) {
            fail("must not be called on the main thread");
        }
    }

    public static void checkWorkerThread() {
        assertNotMainThread();
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static void fail(String message) {
        IllegalStateException e = new IllegalStateException(message + ", thread: " + Thread.currentThread().getName());
        if (AppContext.isDebug()) {
            throw e;
        }
        Log.w("ThreadAssert", message, e);
    }
}
