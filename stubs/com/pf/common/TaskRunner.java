/* Stand-in for the maker's common library: com.pf.common.TaskRunner, runs work on a background
 * thread. */
package com.pf.common;

public final class TaskRunner {
    private TaskRunner() {
    }

    public static void run(Runnable runnable) {
        AppContext.execute(runnable);
    }
}
