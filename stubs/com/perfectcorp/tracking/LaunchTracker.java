/* Stand-in for the maker's tracking library: the source the app was launched from, as kept by
 * SourceTracker. */
package com.perfectcorp.tracking;

public final class LaunchTracker {

    private LaunchTracker() {
    }

    public static String getInitialSource() {
        return SourceTracker.getInitialSource();
    }

    public static String getInitialId() {
        return SourceTracker.getInitialId();
    }
}
