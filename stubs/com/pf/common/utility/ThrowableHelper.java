/* Stand-in for the maker's common library: turns any Throwable into an unchecked exception to rethrow. */
package com.pf.common.utility;

public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * Throws {@code t} itself when it is an Error; returns it when it is a RuntimeException,
     * otherwise a RuntimeException that wraps it. Callers write {@code throw ThrowableHelper.propagate(t);}.
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }
}
