/* Stand-in for the maker's common library: com.pf.common.check.ObjectUtils, null checks and
 * equality helpers. */
package com.pf.common.check;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static <T> T requireNonNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T requireNonNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
