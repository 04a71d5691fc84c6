/* Stand-in for the maker's billing library: decoder of XOR-hidden strings. It decodes nothing:
 * there is no key here. */
package com.perfectcorp.billing;

public final class StringXORer {

    /** No key. */
    public static final String XOR_KEY = "";

    private StringXORer() {
    }

    /**
     * Always empty: nothing is decoded.
     */
    public static String decode(String encoded, String key) {
        return "";
    }
}
