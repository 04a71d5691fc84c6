/* Stand-in for the maker's common library: com.pf.common.network.NetworkDownloader, the result
 * of a download: the written file. */
package com.pf.common.network;

import java.io.File;

public final class NetworkDownloader {
    private NetworkDownloader() {
    }

    public interface DownloadResult {
        File getFile();
    }
}
