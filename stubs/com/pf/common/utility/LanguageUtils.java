/* Stand-in for the maker's common library: the app's language code. */
package com.pf.common.utility;

public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * The app's current locale as "language_COUNTRY", e.g. "en_US".
     */
    public static String getLanguageCode() {
        return LocaleHelper.getLocaleString();
    }
}
