/* Stand-in for the maker's common library: Base64 (no wrap) of a string's UTF-8 bytes. */
package com.pf.common.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class StringEncoder {

    private StringEncoder() {
    }

    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
