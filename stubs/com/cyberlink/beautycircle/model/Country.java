/* Stand-in for the maker's social-network library: a country (region) with its display name. */
package com.cyberlink.beautycircle.model;

import java.util.Locale;

public class Country {
    private final Locale locale;
    private final Locale displayLocale;

    public Country(Locale locale, Locale displayLocale) {
        this.locale = locale;
        this.displayLocale = displayLocale;
    }

    /** The ISO country code, e.g. "US". */
    public String getCode() {
        return locale.getCountry();
    }

    public String getName() {
        return locale.getDisplayCountry(displayLocale != null ? displayLocale : Locale.getDefault());
    }
}
