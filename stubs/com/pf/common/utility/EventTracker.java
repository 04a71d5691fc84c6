/* Stand-in for the maker's common library: event logging. No analytics service is part of this build; events go to the log. */
package com.pf.common.utility;

public final class EventTracker {

    private static final EventTracker INSTANCE = new EventTracker();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event) {
        Log.d("EventTracker", "event: " + event);
    }

    public static void logCode(String code) {
        Log.d("EventTracker", "code: " + code);
    }
}
