/* Stand-in for the maker's common library: lenient number parsing. */
package com.pf.common.utility;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The number in the text, or 0 when it is null or no number.
     */
    public static long toLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The value, or 0 when it is null.
     */
    public static long toLong(Number value) {
        return value == null ? 0L : value.longValue();
    }

    public static int toInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        return toInt(text, defaultValue);
    }

    public static int toInteger(String text) {
        return toInt(text, 0);
    }

    public static int parseInt(String text) {
        return toInt(text, 0);
    }
}
