/* Stand-in for the maker's analytics library: holder of the session listener type. */
package com.cyberlink.uma.countly;

public final class SessionTracker {

    private SessionTracker() {
    }

    public interface SessionListener {
        void onSessionStarted(String sessionId, String sessionIndex);

        void onSessionEnded(String sessionId, String sessionIndex);
    }
}
