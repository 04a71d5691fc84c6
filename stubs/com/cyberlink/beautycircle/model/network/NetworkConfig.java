/* Stand-in for the maker's social-network library: server-given configuration. There is no
 * server, so nothing is configured. */
package com.cyberlink.beautycircle.model.network;

public final class NetworkConfig {
    private NetworkConfig() {
    }

    /** The product page url; null while the server has not given one. */
    public static String getProductUrl() {
        return null;
    }
}
