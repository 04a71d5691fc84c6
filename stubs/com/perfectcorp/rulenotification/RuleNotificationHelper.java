/* Stand-in for the maker's rule-notification library: records when the app was last stopped. */
package com.perfectcorp.rulenotification;

public final class RuleNotificationHelper {

    private static volatile long lastStopTime;

    private RuleNotificationHelper() {
    }

    public static void recordStop(long timeMillis) {
        lastStopTime = timeMillis;
    }
}
