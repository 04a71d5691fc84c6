/* Stand-in for the maker's analytics library: listener of analytics sessions. Both the
 * start/end and the begin/end forms are implemented by the app, so each has a default that does
 * nothing. */
package com.cyberlink.uma.countly.session;

public interface SessionListener {

    default void onSessionStart(String appKey, String deviceId) {
    }

    default void onSessionBegin(String location, String referrer) {
    }

    default void onSessionEnd(String appKey, String deviceId) {
    }
}
