/* Stand-in for the maker's common library: com.pf.common.precondition.Checks, a null check. */
package com.pf.common.precondition;

public final class Checks {
    private Checks() {
    }

    public static <T> T requireNonNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
