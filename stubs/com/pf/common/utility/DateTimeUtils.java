/* Stand-in for the maker's common library: date and time text in the device's locale. */
package com.pf.common.utility;

import java.text.DateFormat;
import java.util.Date;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }
}
