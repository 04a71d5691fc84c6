/* Stand-in for the maker's social-network library: whether community points are on. */
package com.cyberlink.beautycircle.utility;

public final class PointSystemHelper {
    private PointSystemHelper() {
    }

    /** Points need the community server, so they are off. */
    public static boolean isPointSystemEnabled() {
        return false;
    }
}
