/* Stand-in for the maker's common library: finds the RedirectUrl value in a (decoded) url. */
package com.pf.common.utility;

public final class StringHelper {

    private StringHelper() {
    }

    public static String a(String decodedUrl) {
        return RedirectUrlUtils.extract(decodedUrl);
    }
}
