/* Stand-in for the maker's common library: network state through ConnectivityManager. */
package com.pf.common.utility;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        return ConnectionUtils.isConnected();
    }
}
