/* Stand-in for the maker's social-network library: analytics source kept for the next community event; nothing is sent. */
package com.cyberlink.beautycircle.controller.clflurry;

public final class BC_CreatePost_From_UsageEvent {
    public static volatile String sourceType;

    private BC_CreatePost_From_UsageEvent() {
    }
}
