/*
 * Decides from CPU power, the Android version, device checks from CameraFeatureChecker and the
 * quick-launch benchmark preferences whether camera features can be offered and whether the device
 * counts as low-end. The low-end flag is cached in a static field, so getLowEnd returns false
 * until updateLowEnd has run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.os.Build;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.android.DeviceUtils;
import com.pf.makeupcam.utility.CameraFeatureChecker;

public final class CameraCapabilities {
    /**
     * Written only by updateLowEnd and read by getLowEnd; it keeps its last value until the next
     * update.
     */
    private static boolean lowEnd;

    public static boolean isFeatureSupported() {
        final Integer power = Globals.getCpuPower();
        // A null CPU power reading counts as not high, so the feature is reported unsupported.
        final boolean high = power != null && power >= 1_000_000;
        return CameraFeatureChecker.isAutoFocusSupported && !CameraFeatureChecker.isOptimusLollipop() && high;
    }

    public static boolean supportsLiveAnalysis() {
        final Integer power = Globals.getCpuPower();
        final boolean high = power != null && power >= 1_000_000;
        // Needs every condition at once, including quick launch being off; with a null CPU power
        // reading this is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !CameraFeatureChecker.isOptimusLollipop() && !CameraFeatureChecker.hasClipBug()
                && high
                && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled();
    }

    public static void updateLowEnd() {
        final boolean quickLaunch = QuickLaunchPreferenceHelper.Prefs.hasBenchmarkResult();
        // The preview resolution follows the saved camera facing; it is read on both branches but
        // only used when a benchmark result exists.
        final float previewResolution = PreferenceHelper.getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false) ?
                QuickLaunchPreferenceHelper.Prefs.getBackPreviewResolution() : QuickLaunchPreferenceHelper.Prefs.getFrontPreviewResolution();
        if (!quickLaunch) {
            final Integer power = DeviceUtils.getMaxCpuFrequency();
            // Without a benchmark result the maximum CPU frequency decides: 1_500_000 gives
            // low-end, 1_500_001 does not, and null is never low-end.
            lowEnd = power != null && power <= 1_500_000;
        } else {
            // With a benchmark result only the preview resolution counts: 9.5 is low-end and 10 is
            // not.
            lowEnd = previewResolution < 10;
        }
    }

    public static boolean getLowEnd() {
        return lowEnd;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
