/* Stand-in for the maker's common library: calls a Callable and turns a failure into null. */
package com.pf.common.utility;

import java.util.concurrent.Callable;

public final class CallableUtils {

    private CallableUtils() {
    }

    public static <T> T callSafely(Callable<T> callable) {
        if (callable == null) {
            return null;
        }
        try {
            return callable.call();
        } catch (Exception e) {
            Log.d("CallableUtils", "callSafely", e);
            return null;
        }
    }
}
