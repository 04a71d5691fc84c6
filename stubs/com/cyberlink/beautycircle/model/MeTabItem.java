/* Stand-in for the maker's social-network library: the Me page's lists. */
package com.cyberlink.beautycircle.model;

public final class MeTabItem {
    private MeTabItem() {
    }

    public enum MeListMode {
        Unknown
    }
}
