/* Stand-in for the maker's common library: new lists made of other lists. */
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new list with the items of all the given collections, in order.
     */
    @SafeVarargs
    public static <T> List<T> concat(Collection<? extends T>... collections) {
        List<T> result = new ArrayList<>();
        for (Collection<? extends T> c : collections) {
            if (c != null) {
                result.addAll(c);
            }
        }
        return result;
    }

    /**
     * A new list with the items of both, in order, each item once.
     */
    public static <T> List<T> merge(Collection<? extends T> first, Collection<? extends T> second) {
        LinkedHashSet<T> set = new LinkedHashSet<>();
        if (first != null) {
            set.addAll(first);
        }
        if (second != null) {
            set.addAll(second);
        }
        return new ArrayList<>(set);
    }

    /**
     * A new list with the items of the list and then the item.
     */
    public static <T> List<T> append(Collection<? extends T> list, T item) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            result.addAll(list);
        }
        result.add(item);
        return result;
    }
}
