/* Stand-in for the maker's common library: null-safe number helpers. */
package com.pf.common.utility;

public final class AppFlags {

    private AppFlags() {
    }

    public static long toLong(Number value) {
        return value == null ? 0L : value.longValue();
    }

    public static long orZero(Number value) {
        return toLong(value);
    }
}
