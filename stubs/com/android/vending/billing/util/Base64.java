/* Stand-in for the store billing helper library: Base64 decoding, handed on to android.util.Base64. */
package com.android.vending.billing.util;

public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes standard Base64 text; a null or badly formed text raises Base64DecoderException.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null) {
            throw new Base64DecoderException("null input");
        }
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(String.valueOf(e.getMessage()));
        }
    }
}
