/* Stand-in for the maker's common library: developer toasts, shown only in debuggable builds. */
package com.pf.common.utility;

public final class DebugToast {

    private DebugToast() {
    }

    public static void show(String message) {
        Log.d("DebugToast", message);
        ToastUtils.showDebug(message);
    }
}
