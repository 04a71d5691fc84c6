/* Stand-in for the maker's analytics library: unchecked wrapper of a failure. */
package com.cyberlink.uma.internal;

public class UMAException extends RuntimeException {

    private UMAException(Throwable cause) {
        super(cause);
    }

    /**
     * A RuntimeException is returned as it is and an Error is thrown as it is; anything else
     * comes back wrapped in a UMAException.
     */
    public static RuntimeException wrap(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new UMAException(t);
    }
}
