package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Country;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.UriBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The country the app serves content for. It is chosen by the user (or the signed-in account) and
 * kept in the app preferences under "COUNTRY_CODE", the key PreferenceHelper reads; until one is
 * chosen it is the device's country.
 */
public final class CountrySettings {

    private static final String KEY_COUNTRY_CODE = "COUNTRY_CODE";
    private static final String KEY_COUNTRY_LANGUAGE = "COUNTRY_LANGUAGE";

    private CountrySettings() {
    }

    private static PreferenceStore store() {
        return PreferenceStore.getInstance();
    }

    /** The ISO country code, e.g. "US"; never null. */
    public static String getCountryCode() {
        String code = store().getString(KEY_COUNTRY_CODE, "");
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return code != null ? code : "";
    }

    public static void setCountryCode(String countryCode) {
        store().putString(KEY_COUNTRY_CODE, countryCode != null ? countryCode.toUpperCase(Locale.US) : "");
    }

    public static void setCountry(Country country) {
        setCountryCode(country != null ? country.getCode() : "");
        store().putString(KEY_COUNTRY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /** The language that goes with the chosen country (the device language when it was chosen). */
    public static String getLanguage() {
        String language = store().getString(KEY_COUNTRY_LANGUAGE, "");
        return TextUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language;
    }

    public static String getCountryDisplayName() {
        return new Locale("", getCountryCode()).getDisplayCountry(LocaleHelper.getCurrentLocale());
    }

    /** Adds the country as the named query parameter; nothing is added when no country is known. */
    public static void appendCountry(UriBuilder builder, String name) {
        String code = getCountryCode();
        if (builder != null && !TextUtils.isEmpty(code)) {
            builder.addParam(name, code);
        }
    }

    /**
     * Splits an account region ("US", or "en_US") into {language, country}; null when the country is
     * not a known ISO code.
     */
    public static String[] splitRegion(String region) {
        if (TextUtils.isEmpty(region)) {
            return null;
        }
        String[] parts = region.split("[_-]");
        String country = parts[parts.length - 1].toUpperCase(Locale.US);
        if (!Arrays.asList(Locale.getISOCountries()).contains(country)) {
            return null;
        }
        String language = parts.length > 1 ? parts[0] : languageOf(country);
        return new String[] {language, country};
    }

    private static String languageOf(String country) {
        String deviceLanguage = Locale.getDefault().getLanguage();
        String first = null;
        for (Locale locale : Locale.getAvailableLocales()) {
            if (country.equals(locale.getCountry())) {
                if (locale.getLanguage().equals(deviceLanguage)) {
                    return deviceLanguage;
                }
                if (first == null) {
                    first = locale.getLanguage();
                }
            }
        }
        return first != null ? first : deviceLanguage;
    }

    /** Every ISO country, named in the app language and sorted by name. */
    public static ListenableFuture<List<Country>> fetchCountries() {
        final Locale displayLocale = LocaleHelper.getCurrentLocale();
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(new Locale(languageOf(code), code), displayLocale));
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return Futures.immediateFuture(countries);
    }
}
