/* Stand-in for the maker's social-network library: analytics event; it is logged, never sent. */
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public class RegisterShowEvent {
    public RegisterShowEvent(boolean shown) {
        Log.d("RegisterShowEvent", "shown=" + shown);
    }
}
