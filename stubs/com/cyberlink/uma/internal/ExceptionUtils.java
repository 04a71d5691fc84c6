/* Stand-in for the maker's analytics library: turns any Throwable into one that can be thrown
 * without a throws clause. */
package com.cyberlink.uma.internal;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * A RuntimeException is returned as it is and an Error is thrown as it is; anything else
     * comes back wrapped in a RuntimeException.
     */
    public static RuntimeException asUnchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    /** Same as asUnchecked. */
    public static RuntimeException unchecked(Throwable t) {
        return asUnchecked(t);
    }

    /** Same as asUnchecked. */
    public static RuntimeException wrap(Throwable t) {
        return asUnchecked(t);
    }
}
