/* Stand-in for the maker's common library: turns any Throwable into an unchecked exception to rethrow. */
package com.pf.common.utility;

public final class Unchecked {

    private Unchecked() {
    }

    /**
     * Throws {@code t} itself when it is an Error; returns it when it is a RuntimeException,
     * otherwise a RuntimeException that wraps it. Callers write {@code throw Unchecked.of(t);}.
     */
    public static RuntimeException of(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }

    public static RuntimeException wrap(Throwable t) {
        return of(t);
    }
}
