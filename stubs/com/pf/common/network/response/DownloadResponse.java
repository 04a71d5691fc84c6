/* Stand-in for the maker's common library: com.pf.common.network.response.DownloadResponse, a finished download: the file it wrote. */
package com.pf.common.network.response;

import java.io.File;

public interface DownloadResponse {
    File getFile();
}
