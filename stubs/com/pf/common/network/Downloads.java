/* Stand-in for the maker's common library: com.pf.common.network.Downloads, the progress (0 to 1)
 * and the result (the written file) of a download. */
package com.pf.common.network;

import java.io.File;

public final class Downloads {
    private Downloads() {
    }

    public interface Progress {
        double getProgress();
    }

    public interface DownloadResult {
        File getFile();
    }
}
