/* Stand-in for the maker's common library: joined and read-only iterables (on Guava). */
package com.pf.common.utility;

import com.google.common.collect.Iterables;

public final class IterableUtils {

    private IterableUtils() {
    }

    @SafeVarargs
    public static <T> Iterable<T> concat(Iterable<? extends T>... iterables) {
        return Iterables.concat(iterables);
    }

    @SafeVarargs
    public static <T> Iterable<T> a(Iterable<? extends T>... iterables) {
        return concat(iterables);
    }

    public static <T> Iterable<T> readOnly(Iterable<? extends T> iterable) {
        return Iterables.unmodifiableIterable(iterable);
    }
}
