/* Stand-in for the maker's common library: host roles an activity can take. */
package com.pf.common.utility;

public final class HostUtils {

    public interface Host {
    }

    private HostUtils() {
    }
}
