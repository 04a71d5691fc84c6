/* Stand-in for the maker's common library: com.pf.common.network.NetworkKeys, the key a download
 * is tracked under. */
package com.pf.common.network;

public final class NetworkKeys {
    private NetworkKeys() {
    }

    public interface Key {
    }
}
