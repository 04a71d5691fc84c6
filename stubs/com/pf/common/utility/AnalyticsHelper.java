/* Stand-in for the maker's common library: event logging. No analytics service is part of this build; events go to the log. */
package com.pf.common.utility;

import android.os.Bundle;

public final class AnalyticsHelper {

    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

    private AnalyticsHelper() {
    }

    public static AnalyticsHelper getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event, Bundle params) {
        Log.d("AnalyticsHelper", "event: " + event + " " + params);
    }
}
