/* Stand-in for the maker's common library: reads strings, colors, drawables and dimensions from the app's resources. */
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class DimensionUtils {

    private DimensionUtils() {
    }

    private static Resources res() {
        return AppContextHolder.get().getResources();
    }

    public static String getString(int resId) {
        return res().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return res().getString(resId, formatArgs);
    }

    public static String e(int resId) {
        return getString(resId);
    }

    public static int getColor(int resId) {
        return res().getColor(resId, null);
    }

    /** The drawable of the resource; none for the id 0 (no resource). */
    public static Drawable getDrawable(int resId) {
        return resId != 0 ? res().getDrawable(resId, null) : null;
    }

    public static int getDimensionPixelSize(int resId) {
        return res().getDimensionPixelSize(resId);
    }

    public static int getPixelSize(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static float getDimen(int resId) {
        return res().getDimension(resId);
    }

    /**
     * The dimension of one resource, or the sum of the dimensions of several.
     */
    public static float getDimension(int... resIds) {
        return getDimenSum(resIds);
    }

    public static float getDimenSum(int[] resIds) {
        float sum = 0f;
        if (resIds != null) {
            for (int id : resIds) {
                sum += res().getDimension(id);
            }
        }
        return sum;
    }

    public static float sum(int[] resIds) {
        return getDimenSum(resIds);
    }

    public static float sumPixelSize(int[] resIds) {
        float sum = 0f;
        if (resIds != null) {
            for (int id : resIds) {
                sum += res().getDimensionPixelSize(id);
            }
        }
        return sum;
    }

    public static float getMaxDimension(int[] resIds) {
        float max = 0f;
        if (resIds != null) {
            for (int id : resIds) {
                max = Math.max(max, res().getDimension(id));
            }
        }
        return max;
    }

    public static int getScreenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }

    /**
     * Converts dp to pixels. Callers also hand in dimension resource ids (their top byte holds
     * the package id, so they are never plain dp values); those are read from the resources.
     */
    public static float dpToPx(int dpOrDimenRes) {
        if (dpOrDimenRes > 0x00FFFFFF) {
            return res().getDimension(dpOrDimenRes);
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpOrDimenRes, res().getDisplayMetrics());
    }
}
