/* Stand-in for the maker's common library: com.pf.common.network.download.DownloadProgress, how
 * far a download is (0 to 1). */
package com.pf.common.network.download;

public interface DownloadProgress {
    double getProgress();
}
