/* Stand-in for the maker's common library: com.pf.common.network.download.DownloadResult, a finished download: the file it wrote. */
package com.pf.common.network.download;

import java.io.File;

public interface DownloadResult {
    File getFile();
}
