/* Stand-in for the maker's tracking library: keeps the launch and session sources that go with
 * analytics events, for the life of the process. */
package com.perfectcorp.tracking;

public final class SourceTracker {

    private static volatile String initialSource = "";
    private static volatile String initialId = "";
    private static volatile String sessionSource = "";
    private static volatile String sessionSourceId = "";

    private SourceTracker() {
    }

    public static String getInitialSource() {
        return initialSource;
    }

    public static void setInitialSource(String source) {
        initialSource = source != null ? source : "";
    }

    public static String getInitialId() {
        return initialId;
    }

    public static void setInitialId(String id) {
        initialId = id != null ? id : "";
    }

    public static String getSessionSource() {
        return sessionSource;
    }

    public static void setSessionSource(String source) {
        sessionSource = source != null ? source : "";
    }

    public static String getSessionSourceId() {
        return sessionSourceId;
    }

    public static void setSessionSourceId(String id) {
        sessionSourceId = id != null ? id : "";
    }
}
