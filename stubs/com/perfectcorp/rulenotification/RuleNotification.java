/* Stand-in for the maker's rule-notification library: the on/off switch of rule notifications. */
package com.perfectcorp.rulenotification;

public final class RuleNotification {

    private static volatile boolean disabled;

    private RuleNotification() {
    }

    public static void setDisabled(boolean value) {
        disabled = value;
    }
}
