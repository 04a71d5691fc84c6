/* Stand-in for the maker's common library: reads strings, colors, drawables and dimensions from the app's resources. */
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    private static Resources res() {
        return AppContextHolder.get().getResources();
    }

    public static String getString(int resId) {
        return res().getString(resId);
    }

    public static int getColor(int resId) {
        return res().getColor(resId, null);
    }

    public static Drawable getDrawable(int resId) {
        return res().getDrawable(resId, null);
    }

    public static int getDimensionPixelSize(int resId) {
        return res().getDimensionPixelSize(resId);
    }

    /**
     * The sum of the dimensions of the given resources.
     */
    public static float getDimension(int[] resIds) {
        float sum = 0f;
        for (int id : resIds) {
            sum += res().getDimension(id);
        }
        return sum;
    }
}
