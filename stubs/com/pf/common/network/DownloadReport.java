/* Stand-in for the maker's common library: com.pf.common.network.DownloadReport, progress (0 to
 * 1) and completion (key and written file) of a download. */
package com.pf.common.network;

import java.io.File;

public final class DownloadReport {
    private DownloadReport() {
    }

    public interface Progress {
        double getProgress();
    }

    public interface Complete {
        NetworkKeys.Key getKey();

        File getFile();
    }
}
