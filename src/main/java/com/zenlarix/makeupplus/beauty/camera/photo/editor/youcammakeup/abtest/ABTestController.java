package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.pf.heartbeat.PfWorkManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test groups and remote work settings. No test configuration is received by this build, so every
 * value here is the default the app runs with outside any test.
 */
public final class ABTestController {

    private ABTestController() {
    }

    /**
     * Skin care tutorial test group, kept in the preferences.
     */
    public enum ABTestSkinCareIntro {
        UNDEFINED("undefined"),
        TUTORIAL("tutorial"),
        NO_TUTORIAL("no_tutorial");

        private final String value;

        ABTestSkinCareIntro(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A device (manufacturer and model, compared ignoring case) with the lowest OS build that
     * works correctly.
     */
    public static final class ABTestEntry {
        public final String manufacturer;
        public final String model;
        public final int validOSVer;

        public ABTestEntry(String manufacturer, String model, int validOSVer) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.validOSVer = validOSVer;
        }
    }

    public static final class WorkSetting {
        public final long period;
        public final boolean isEnable;

        WorkSetting(long period, boolean isEnable) {
            this.period = period;
            this.isEnable = isEnable;
        }
    }

    private static final WorkSetting DEFAULT_WORK_SETTING = new WorkSetting(TimeUnit.HOURS.toMillis(12), true);

    /**
     * The tutorial is shown unless the stored group is the one without it.
     */
    public static boolean isSkinCareTutorialEnabled() {
        return PreferenceHelper.getSkinCareIntro() != ABTestSkinCareIntro.NO_TUTORIAL;
    }

    /**
     * No device list is received, so the list is empty.
     */
    public static List<ABTestEntry> getDeviceConfigs() {
        return Collections.emptyList();
    }

    /**
     * Every work runs every 12 hours and is enabled.
     */
    public static WorkSetting getWorkSetting(PfWorkManager.DataType dataType) {
        return DEFAULT_WORK_SETTING;
    }
}
