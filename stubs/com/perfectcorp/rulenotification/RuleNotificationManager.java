/* Stand-in for the maker's rule-notification library: the notification rules are never
 * fetched here, so no rule notification is scheduled. */
package com.perfectcorp.rulenotification;

import android.util.Log;

public final class RuleNotificationManager {

    private static final String TAG = "RuleNotificationManager";

    private static volatile String rulesUrl;
    private static volatile String rulesVersion;
    private static volatile long lastUpdateTime;

    private RuleNotificationManager() {
    }

    public static void init(String url, String version) {
        rulesUrl = url;
        rulesVersion = version;
    }

    /**
     * The time of the last rule update; 0 as no rules were ever fetched.
     */
    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * The rules are not fetched: this is only logged.
     */
    public static void update(Object request) {
        Log.d(TAG, "update not fetched: " + request + " (rules " + rulesUrl + " v" + rulesVersion + ")");
    }
}
