/* Stand-in for the maker's billing library: decoder of the hidden billing key. It decodes
 * nothing: there is no key here. */
package com.perfectcorp.billing;

public final class BillingKeyDecoder {

    /** No key. */
    public static final String DEFAULT_KEY = "";

    private BillingKeyDecoder() {
    }

    /**
     * Always null: nothing is decoded.
     */
    public static String decode(String encoded, String key) {
        return null;
    }
}
