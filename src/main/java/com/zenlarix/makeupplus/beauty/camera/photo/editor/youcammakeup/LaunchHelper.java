package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Activity;

/**
 * Facts about how a screen was started.
 */
public final class LaunchHelper {
    private LaunchHelper() {
    }

    /** True when another app started the screen for a result. */
    public static boolean isLaunchedFromOutside(Activity activity) {
        final String caller = activity.getCallingPackage();
        return caller != null && !caller.equals(activity.getPackageName());
    }
}
