/* Stand-in for the maker's camera view library: the settings a camera view starts with (the activity's display rotation); plain data. */
package com.pf.cameraview.utils;

import android.app.Activity;
import android.view.Surface;

/** Settings to start a camera view with. */
public class CameraConfigs {
    private final int displayRotation;

    private CameraConfigs(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    /** The settings for a camera shown in the activity: its display rotation (Surface.ROTATION_*). */
    public static CameraConfigs forActivity(Activity activity) {
        int rotation = Surface.ROTATION_0;
        if (activity != null && activity.getWindowManager() != null
                && activity.getWindowManager().getDefaultDisplay() != null) {
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        return new CameraConfigs(rotation);
    }
}
