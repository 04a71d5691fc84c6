/* Stand-in for the maker's analytics library: events are never sent from here. */
package com.cyberlink.uma;

import android.util.Log;

public final class UMA {

    private static final String TAG = "UMA";

    private UMA() {
    }

    /**
     * Nothing is queued and nothing is sent, so there is nothing to flush.
     */
    public static void flush() {
        Log.d(TAG, "flush: no events are sent");
    }

    /**
     * Nothing is queued and nothing is sent, so there is nothing to flush.
     */
    public static void flushEvents() {
        Log.d(TAG, "flushEvents: no events are sent");
    }
}
