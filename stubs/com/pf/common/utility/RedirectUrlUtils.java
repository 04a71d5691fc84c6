/* Stand-in for the maker's common library: finds the RedirectUrl value in a (decoded) url. */
package com.pf.common.utility;

public final class RedirectUrlUtils {

    private static final String KEY = "RedirectUrl=";

    private RedirectUrlUtils() {
    }

    /**
     * Everything after "RedirectUrl=" (the redirect target may hold '&' and '=' of its own), or
     * null when the url has no such parameter.
     */
    public static String extract(String url) {
        if (url == null) {
            return null;
        }
        int at = url.indexOf(KEY);
        while (at > 0 && url.charAt(at - 1) != '?' && url.charAt(at - 1) != '&') {
            at = url.indexOf(KEY, at + 1);
        }
        if (at < 0) {
            return null;
        }
        String value = url.substring(at + KEY.length());
        return value.isEmpty() ? null : value;
    }
}
