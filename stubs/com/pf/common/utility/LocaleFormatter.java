/* Stand-in for the maker's common library: writes a locale as "language_COUNTRY". */
package com.pf.common.utility;

import java.util.Locale;

public final class LocaleFormatter {

    private LocaleFormatter() {
    }

    /**
     * "en_US" for English (United States), "en" for a locale without country.
     */
    public static String format(Locale locale) {
        if (locale == null) {
            return "";
        }
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }
}
