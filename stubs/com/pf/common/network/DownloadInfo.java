/* Stand-in for the maker's common library: com.pf.common.network.DownloadInfo, the progress and
 * result values a download reports (they serve every progress and result view of a download). */
package com.pf.common.network;

import java.io.File;

public final class DownloadInfo {
    private DownloadInfo() {
    }

    public static class DownloadProgress implements com.pf.common.network.download.DownloadProgress,
            Downloads.Progress, DownloadTask.Progress, DownloadReport.Progress {
        private final NetworkKeys.Key key;
        private final double progress;

        public DownloadProgress(NetworkKeys.Key key, double progress) {
            this.key = key;
            this.progress = progress;
        }

        public NetworkKeys.Key getKey() {
            return key;
        }

        @Override
        public double getProgress() {
            return progress;
        }
    }

    public static class DownloadResult implements com.pf.common.network.download.DownloadResult,
            com.pf.common.network.result.DownloadResult, com.pf.common.network.response.DownloadResponse,
            Downloads.DownloadResult, DownloadTask.DownloadResult, NetworkDownloader.DownloadResult,
            DownloadReport.Complete {
        private final NetworkKeys.Key key;
        private final File file;

        public DownloadResult(NetworkKeys.Key key, File file) {
            this.key = key;
            this.file = file;
        }

        @Override
        public NetworkKeys.Key getKey() {
            return key;
        }

        @Override
        public File getFile() {
            return file;
        }
    }
}
