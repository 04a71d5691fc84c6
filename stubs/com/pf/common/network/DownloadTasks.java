/* Stand-in for the maker's common library: com.pf.common.network.DownloadTasks, finds a running
 * download by key. */
package com.pf.common.network;

public final class DownloadTasks {
    private DownloadTasks() {
    }

    public static NetworkTask find(NetworkKeys.Key key) {
        return NetworkTaskRegistry.find(key);
    }
}
