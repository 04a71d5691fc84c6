/*
 * Decides which launcher features to turn off on devices with little memory. Each check compares
 * the total memory reported by DeviceUtils with a bound set for each feature. Cards, horoscope,
 * back-key ad and trending also apply a fixed device-model blocklist, while banner and BC page use
 * the bound alone.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.google.common.collect.ImmutableSet;
import com.pf.common.android.DeviceUtils;
import com.pf.common.android.DeviceModels;

import java.util.Set;

public final class LowMemoryRestriction {

    /**
     * Models listed here count as low-memory whatever total memory they report.
     */
    private static final Set<DeviceModels.Model> LOW_MEMORY_DEVICES = ImmutableSet.of(new DeviceModels.Model("samsung", "SM-J250G"));

    public static boolean isLowMemoryDevice() {
        return LOW_MEMORY_DEVICES.contains(DeviceModels.Model.CURRENT);
    }

    public static boolean shouldDisableLauncherBanner() {
        return DisableItem.LAUNCHER_BANNER.isBelowMemoryBound();
    }

    public static boolean shouldDisableLauncherCards() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_CARDS.isBelowMemoryBound();
    }

    public static boolean shouldDisableHoroscope() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_HOROSCOPE.isBelowMemoryBound();
    }

    public static boolean shouldDisableBackkeyAd() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_BACKKEY_AD.isBelowMemoryBound();
    }

    public static boolean shouldDisableBcPage() {
        return DisableItem.LAUNCHER_BC_PAGE.isBelowMemoryBound();
    }

    public static boolean shouldDisableTrending() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_TRENDING.isBelowMemoryBound();
    }

    private enum DisableItem {
        /**
         * Bounds use the unit of DeviceUtils.getTotalMemory. 800 * 1024 gives 819200, and the
         * cards bound 1126 * 1024 + 409 gives 1153433, so cards are disabled on more devices.
         */
        LAUNCHER_BANNER(800 * 1024L),
        LAUNCHER_CARDS(1126 * 1024L + 409),
        LAUNCHER_HOROSCOPE(800 * 1024L),
        LAUNCHER_BACKKEY_AD(800 * 1024L),
        LAUNCHER_BC_PAGE(800 * 1024L),
        LAUNCHER_TRENDING(800 * 1024L),
        DFP_AD(800 * 1024L);

        private final long memoryBound;

        DisableItem(long memoryBound) {
            this.memoryBound = memoryBound;
        }

        public boolean isBelowMemoryBound() {
            Integer memorySize = DeviceUtils.getTotalMemory();
            // Unknown memory (null) never disables a feature. A total equal to the bound does, for
            // example exactly 819200.
            return memorySize != null && memorySize <= memoryBound;
        }
    }

}
