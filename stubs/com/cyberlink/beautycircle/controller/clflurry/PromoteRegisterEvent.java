/* Stand-in for the maker's social-network library: analytics source kept for the next community event; nothing is sent. */
package com.cyberlink.beautycircle.controller.clflurry;

public final class PromoteRegisterEvent {
    public static volatile String sourcePage;

    private PromoteRegisterEvent() {
    }
}
