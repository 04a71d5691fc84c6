/* Stand-in for the maker's common library: reads strings and dimensions from the app's resources. */
package com.pf.common.utility;

public final class ResUtils {

    private ResUtils() {
    }

    public static String getString(int resId) {
        return AppContextHolder.get().getResources().getString(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return AppContextHolder.get().getResources().getDimensionPixelSize(resId);
    }
}
