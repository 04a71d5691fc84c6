/* Stand-in for the maker's social-network library: analytics event; it is logged, never sent. */
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public class DiscoverPageEvent {
    public DiscoverPageEvent(String pageName, long pageDuration, long sessionDuration, long exposureCount, long exposureTime, boolean tabSwitched, long pageView) {
        Log.d("DiscoverPageEvent", pageName + " " + pageDuration);
    }
}
