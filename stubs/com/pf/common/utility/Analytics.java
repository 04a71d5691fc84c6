/* Stand-in for the maker's common library: event logging. No analytics service is part of this build; events go to the log. */
package com.pf.common.utility;

public final class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event) {
        Log.d("Analytics", "event: " + event);
    }

    public static void logPage(String page) {
        Log.d("Analytics", "page: " + page);
    }
}
