/* Stand-in for the maker's common library: makes a value safe to send as an event parameter. */
package com.pf.common.utility;

public final class TextConverter {

    private TextConverter() {
    }

    /**
     * The text as it is; null as "".
     */
    public static String convert(String text) {
        return text == null ? "" : text;
    }
}
