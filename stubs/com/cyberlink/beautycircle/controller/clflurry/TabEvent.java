/* Stand-in for the maker's social-network library: analytics event; it is logged, never sent. */
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public class TabEvent {
    public TabEvent(String tab) {
        Log.d("TabEvent", tab);
    }

    public TabEvent(String tab, long start, long end) {
        Log.d("TabEvent", tab + " " + start + "-" + end);
    }
}
