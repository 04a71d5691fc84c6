/* Stand-in for the maker's social-network library: analytics source kept for the next community event; nothing is sent. */
package com.cyberlink.beautycircle.controller.clflurry;

public final class LoginSourceTracker {
    public static volatile String source;

    private LoginSourceTracker() {
    }
}
