/* Stand-in for the maker's common library: com.pf.common.checks.NullChecks, a null check. */
package com.pf.common.checks;

public final class NullChecks {
    private NullChecks() {
    }

    public static <T> T b(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
