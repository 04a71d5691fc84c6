/* Stand-in for the maker's common library: com.pf.common.concurrent.ThreadChecks (see
 * ThreadAssert). */
package com.pf.common.concurrent;

public final class ThreadChecks {
    private ThreadChecks() {
    }

    public static void assertMainThread() {
        ThreadAssert.assertMainThread();
    }
}
