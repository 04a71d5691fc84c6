/* Stand-in for the maker's analytics library: turns any Throwable into one that can be thrown
 * without a throws clause. */
package com.cyberlink.uma.internal;

public final class Exceptions {

    private Exceptions() {
    }

    /**
     * A RuntimeException is returned as it is and an Error is thrown as it is; anything else
     * comes back wrapped in a RuntimeException.
     */
    public static RuntimeException unchecked(Throwable t) {
        return ExceptionUtils.asUnchecked(t);
    }
}
