/* Stand-in for the maker's social-network library: ad-page analytics event; it is logged,
 * never sent. */
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BeautyCircleAdEvents {
    private static final String TAG = "BeautyCircleAdEvents";

    public BeautyCircleAdEvents(String eventTime, long startTimestamp, String status) {
        Log.d(TAG, status + " at " + eventTime + " (start " + startTimestamp + ")");
    }

    /** The time as the events write it: yyyy-MM-dd HH:mm:ss. */
    public static String toEventTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    public static void send(String eventName) {
        Log.d(TAG, eventName);
    }
}
