/* Stand-in for the maker's social-network library: the feedback preview page. Only the
 * report builder that callers use is kept; it gathers no attachments of its own. */
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;

public class PreviewFeedbackActivity extends BaseActivity {

    /** How a feedback report is built. */
    public static final class Options {
        public final boolean exportMode;

        Options(boolean exportMode) {
            this.exportMode = exportMode;
        }

        public static final class Builder {
            private boolean exportMode;

            public Builder exportMode(boolean exportMode) {
                this.exportMode = exportMode;
                return this;
            }

            public Options build() {
                return new Options(exportMode);
            }
        }
    }

    /** Builds a report with the config's settings; the stand-in collects no attachments. */
    public static NetworkFeedback.Report buildFeedback(Options options, NetworkFeedback.FeedbackConfig config) {
        NetworkFeedback.Report report = new NetworkFeedback.Report();
        report.attachments = new ArrayList<>();
        return report;
    }
}
