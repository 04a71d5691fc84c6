/* Stand-in for the maker's social-network library: keeps what the app reported about itself. */
package com.cyberlink.beautycircle.utility;

import com.cyberlink.beautycircle.model.ClientInfo;

public final class ClientInfoHelper {
    private static volatile ClientInfo clientInfo;

    private ClientInfoHelper() {
    }

    public static void setClientInfo(ClientInfo info) {
        clientInfo = info;
    }
}
