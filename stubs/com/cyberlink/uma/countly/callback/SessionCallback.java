/* Stand-in for the maker's analytics library: callback of analytics sessions. */
package com.cyberlink.uma.countly.callback;

public interface SessionCallback {
    void onSessionBegin(String location, String referrer);

    void onSessionEnd(String location, String referrer);
}
