/* Stand-in for the maker's social-network library: feedback reports. */
package com.cyberlink.beautycircle.model.network;

import java.util.ArrayList;

public final class NetworkFeedback {
    private NetworkFeedback() {
    }

    /** How feedback is sent. */
    public static class FeedbackConfig {
    }

    /** A feedback report with its attached files. */
    public static class Report {
        public ArrayList<NetworkFile.UploadFileInfo> attachments;
    }
}
