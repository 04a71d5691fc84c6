/* Stand-in for the maker's common library: reference helpers. */
package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class References {

    private References() {
    }

    /**
     * A reference whose get() is null.
     */
    public static <T> Reference<T> empty() {
        return new WeakReference<>(null);
    }
}
