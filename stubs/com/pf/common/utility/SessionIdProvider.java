/*
 * Stand-in for the maker's common library: the id that content (SKU) sessions are kept under,
 * which is the app's language code ("en_US") taken when the session starts.
 */
package com.pf.common.utility;

public final class SessionIdProvider {

    private static volatile String current;

    private SessionIdProvider() {
    }

    public static String get() {
        String id = current;
        return id != null ? id : newSessionId();
    }

    public static String getSessionId() {
        return get();
    }

    public static String a() {
        return get();
    }

    public static String getLanguage() {
        return get();
    }

    public static String getLanguageCode() {
        return get();
    }

    /**
     * Starts a new session: takes the language code again, so a locale change shows from now on.
     */
    public static String newSessionId() {
        String id = LocaleHelper.getLocaleString();
        current = id;
        return id;
    }

    public static String newId() {
        return newSessionId();
    }
}
