/* Stand-in for the maker's analytics library: the event queue's state. */
package com.cyberlink.uma.countly;

public final class EventQueueHelper {

    private EventQueueHelper() {
    }

    /** Always false: nothing is queued. */
    public static boolean hasPendingEvents() {
        return Countly.hasPendingEvents();
    }
}
