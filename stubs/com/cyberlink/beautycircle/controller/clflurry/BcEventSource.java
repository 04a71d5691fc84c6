/* Stand-in for the maker's social-network library: analytics source kept for the next community event; nothing is sent. */
package com.cyberlink.beautycircle.controller.clflurry;

public final class BcEventSource {
    public static volatile String page;
    public static volatile String sourceId;
    public static volatile String sourceType;

    private BcEventSource() {
    }
}
