/* Stand-in for the maker's common library: the app's current locale, parsing and setting it. */
package com.pf.common.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * The locale the app's resources are shown in.
     */
    public static Locale getLocale() {
        Configuration config = AppContextHolder.get().getResources().getConfiguration();
        Locale locale = config.getLocales().isEmpty() ? null : config.getLocales().get(0);
        return locale != null ? locale : Locale.getDefault();
    }

    public static Locale getCurrentLocale() {
        return getLocale();
    }

    /**
     * The current locale as "language_COUNTRY", e.g. "en_US".
     */
    public static String getLocaleString() {
        return LocaleFormatter.format(getLocale());
    }

    public static boolean isChinaLocale() {
        return "CN".equalsIgnoreCase(getLocale().getCountry());
    }

    /**
     * Parses "en", "en_US", "en-US" or "zh_Hant_TW" style text; an empty or null text gives
     * Locale.ROOT.
     */
    public static Locale parseLocale(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Locale.ROOT;
        }
        String[] parts = text.trim().replace('-', '_').split("_");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        if (parts[1].length() == 4) {
            return new Locale.Builder().setLanguage(parts[0]).setScript(parts[1]).setRegion(parts[2]).build();
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    public static Locale parse(String text) {
        return parseLocale(text);
    }

    /**
     * Shows the activity's resources (and the app's) in the given locale; with {@code recreate}
     * the activity is recreated so its views pick the change up. Text that is no locale (no
     * language) leaves everything as it is.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(Activity activity, String localeText, boolean recreate) {
        Locale locale = parseLocale(localeText);
        if (locale.getLanguage().isEmpty() || activity == null) {
            return;
        }
        Locale.setDefault(locale);
        apply(activity.getResources(), locale);
        Context app = activity.getApplicationContext();
        if (app != null) {
            apply(app.getResources(), locale);
        }
        if (recreate && ActivityUtils.isAlive(activity)) {
            activity.recreate();
        }
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
