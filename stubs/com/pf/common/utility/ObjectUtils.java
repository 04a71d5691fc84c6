/* Stand-in for the maker's common library: null check that hands the object on. */
package com.pf.common.utility;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static <T> T wrap(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }
}
