/* Stand-in for the maker's common library: locale text and the current country. */
package com.pf.common.utility;

import java.util.Locale;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static String format(Locale locale) {
        return LocaleFormatter.format(locale);
    }

    /**
     * The country of the app's current locale, e.g. "US".
     */
    public static String getCountryCode() {
        return LocaleHelper.getLocale().getCountry();
    }
}
