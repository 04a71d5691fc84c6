/* Stand-in for the maker's social-network library: the device's push token. There is no push
 * service registration, so there is no token. */
package com.cyberlink.beautycircle.controller.push;

public final class PushTokens {
    private PushTokens() {
    }

    public static String get() {
        return null;
    }
}
