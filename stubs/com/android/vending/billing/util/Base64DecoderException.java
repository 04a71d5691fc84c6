/* Stand-in for the store billing helper library: thrown when a Base64 text cannot be decoded. */
package com.android.vending.billing.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
