/* Stand-in for the maker's common library: turns any Throwable into an unchecked exception to rethrow. */
package com.pf.common.utility;

public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * Throws {@code t} itself when it is an Error; returns it when it is a RuntimeException,
     * otherwise a RuntimeException that wraps it. Callers write {@code throw ExceptionHelper.propagate(t);}.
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

    public static RuntimeException toUnchecked(Throwable t) {
        return propagate(t);
    }

    public static RuntimeException wrap(Throwable t) {
        return propagate(t);
    }

    /**
     * Returns {@code t} when it is an Exception, throws it when it is an Error, otherwise wraps it.
     */
    public static Exception toException(Throwable t) {
        if (t instanceof Exception) {
            return (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }
}
