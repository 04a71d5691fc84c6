/*
 * Reads the demo settings from one preference store, which a synchronized accessor creates on the
 * first read. Every getter reads the store again, so a written value shows on the next call. A
 * missing key gives false, 0 or an empty string. isDemoMode, isShowFps and isFocusModeEnabled
 * return the same values as another getter. The filter parameters are kept as one text value and
 * parsed on each call.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.text.TextUtils;

import com.pf.common.utility.PreferenceStore;

/**
 * Settings of the live camera's demo mode (fixed zoom, filter and focus for showcase devices).
 * Kept in the app's private preferences; demo mode is off until it is set there.
 */
public final class LiveDemoConfigHelper {

    private static final String NAME = "LIVE_DEMO_CONFIG";

    private static final LiveDemoConfigHelper INSTANCE = new LiveDemoConfigHelper();

    private PreferenceStore preferences;

    private LiveDemoConfigHelper() {
    }

    public static LiveDemoConfigHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The lock makes concurrent first calls share a single store.
     */
    private synchronized PreferenceStore store() {
        if (preferences == null) {
            preferences = new PreferenceStore(NAME);
        }
        return preferences;
    }

    public boolean isEnabled() {
        return store().getBoolean("ENABLED", false);
    }

    public boolean isDemoMode() {
        return isEnabled();
    }

    public boolean isAutoLaunch() {
        return store().getBoolean("AUTO_LAUNCH", false);
    }

    public boolean isFpsLogEnabled() {
        return store().getBoolean("SHOW_FPS", false);
    }

    public boolean isShowFps() {
        return isFpsLogEnabled();
    }

    public boolean isContinuousFocus() {
        return store().getBoolean("CONTINUOUS_FOCUS", false);
    }

    public boolean isFocusModeEnabled() {
        return isContinuousFocus();
    }

    public int getZoomLevel() {
        return store().getInt("ZOOM_LEVEL", 0);
    }

    public float getFilterStrength() {
        return store().getFloat("FILTER_STRENGTH", 0F);
    }

    /**
     * The value only has to be non-empty, so text with no numbers in it still counts.
     */
    public boolean hasFilterParams() {
        return !TextUtils.isEmpty(store().getString("FILTER_PARAMS", ""));
    }

    /** The filter parameters as comma-separated numbers. */
    public float[] getFilterParams() {
        // For "1.5, x,2,", the trailing empty part is dropped, giving [1.5, 0, 2]. An empty value
        // gives [0].
        String[] parts = store().getString("FILTER_PARAMS", "").split(",");
        float[] params = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                params[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                params[i] = 0F;
            }
        }
        return params;
    }

    public boolean hasFilterConfig() {
        return !TextUtils.isEmpty(getFilterConfig());
    }

    public String getFilterConfig() {
        return store().getString("FILTER_CONFIG", "");
    }
}
