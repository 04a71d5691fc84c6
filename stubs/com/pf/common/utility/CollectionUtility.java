/* Stand-in for the maker's common library: null-safe emptiness check on collections. */
package com.pf.common.utility;

import java.util.Collection;

public final class CollectionUtility {

    private CollectionUtility() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
