/* Stand-in for the maker's common library: com.pf.common.network.result.DownloadResult, a finished download: the file it wrote. */
package com.pf.common.network.result;

import java.io.File;

public interface DownloadResult {
    File getFile();
}
