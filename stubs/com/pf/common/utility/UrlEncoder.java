/* Stand-in for the maker's common library: UTF-8 url encoding. */
package com.pf.common.utility;

public final class UrlEncoder {

    private UrlEncoder() {
    }

    public static String encode(String s) {
        return UrlUtils.encode(s);
    }
}
