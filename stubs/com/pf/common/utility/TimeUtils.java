/* Stand-in for the maker's common library: day checks. */
package com.pf.common.utility;

import java.util.Date;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static boolean isToday(Date date) {
        return DateUtils.isToday(date);
    }
}
