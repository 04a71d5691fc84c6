/* Stand-in for the maker's rule-notification library: records when the app was last active. */
package com.perfectcorp.rulenotification;

public final class RuleNotifications {

    private static volatile long lastActiveTime;

    private RuleNotifications() {
    }

    public static void updateLastActiveTime(long timeMillis) {
        lastActiveTime = timeMillis;
    }
}
