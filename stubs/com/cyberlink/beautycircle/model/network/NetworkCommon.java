/* Stand-in for the maker's social-network library: shapes shared by the server's answers. */
package com.cyberlink.beautycircle.model.network;

import java.util.ArrayList;

public final class NetworkCommon {
    private NetworkCommon() {
    }

    /** A page of results. */
    public static class ListResult<T> {
        public Integer totalSize;
        public ArrayList<T> results;
    }
}
