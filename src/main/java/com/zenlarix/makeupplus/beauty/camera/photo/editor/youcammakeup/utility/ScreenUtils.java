package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.util.DisplayMetrics;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

/**
 * Size of the device screen, in pixels, from the app's display metrics.
 */
public final class ScreenUtils {

    /** Screens whose long side is at least this share of the short side are wide (16:9 and up). */
    private static final float WIDE_RATIO = 16f / 9f - 0.05f;

    private ScreenUtils() {
    }

    private static DisplayMetrics metrics() {
        return Globals.getAppContext().getResources().getDisplayMetrics();
    }

    public static int getWidthInPixel() {
        return metrics().widthPixels;
    }

    public static boolean isWideScreen() {
        final DisplayMetrics m = metrics();
        final int shortSide = Math.min(m.widthPixels, m.heightPixels);
        final int longSide = Math.max(m.widthPixels, m.heightPixels);
        return shortSide > 0 && (float) longSide / shortSide >= WIDE_RATIO;
    }
}
