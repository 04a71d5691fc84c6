/* Stand-in for the maker's billing library: decrypter of hidden strings. It decrypts nothing:
 * there is no key here. */
package com.perfectcorp.billing;

public final class StringCipher {

    /** No key. */
    public static final String KEY = "";

    private StringCipher() {
    }

    /**
     * Always null: nothing is decrypted.
     */
    public static String decrypt(String encrypted, String key) {
        return null;
    }
}
