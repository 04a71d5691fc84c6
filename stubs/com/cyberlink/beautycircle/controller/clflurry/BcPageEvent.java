/* Stand-in for the maker's social-network library: analytics event; it is logged, never sent. */
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public class BcPageEvent {
    public BcPageEvent(String operation, String page, String id, boolean fromUser, long duration) {
        Log.d("BcPageEvent", operation + " " + page);
    }

    public BcPageEvent(String page, String id) {
        Log.d("BcPageEvent", page + " " + id);
    }
}
