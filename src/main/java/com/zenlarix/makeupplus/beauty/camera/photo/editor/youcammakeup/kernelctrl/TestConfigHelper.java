/*
 * Keeps developer test overrides in a single named preference store, which one shared instance
 * opens lazily and reuses. Boolean flags read false when unset. String values read an empty string
 * or a fixed fallback, and integer camera values read 0 or -1. Any stored key makes the store
 * non-empty, whatever its value, and that is what hasConfigFile and its aliases report. Several
 * getters are aliases that forward to another getter or read the same key, so a key rename must
 * keep each pair in step. Camera config and database integrity values are wrapped in the nested
 * CameraConfigValue and DBIntegrity types.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.text.TextUtils;

import com.pf.common.utility.PreferenceStore;

/**
 * Developer test overrides set on the test-setting screen. They are kept in the app's private
 * preferences (no outside file can set them). Every override is off until that screen sets it,
 * and no override is ever on by default.
 */
public final class TestConfigHelper {

    /**
     * Name of the one preference store that holds every key below, so clearing it wipes all
     * overrides at once.
     */
    private static final String NAME = "TEST_CONFIG";

    /** Folder of the app's private data, where test exports are written. */
    public static final String CONFIG_FOLDER = BaseConfigHelper.CONFIG_FOLDER;

    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance hands out
     * this object and no other.
     */
    private static final TestConfigHelper INSTANCE = new TestConfigHelper();

    /**
     * Null until the first store() call, and set back to null by reload().
     */
    private PreferenceStore preferences;

    private TestConfigHelper() {
    }

    public static TestConfigHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two threads reaching first use do not each build a store. Every getter
     * and setter goes through here, so after reload() the next call opens a fresh PreferenceStore
     * by name.
     */
    private synchronized PreferenceStore store() {
        if (preferences == null) {
            preferences = new PreferenceStore(NAME);
        }
        return preferences;
    }

    /**
     * An unset key reads as an empty string, and the interval getters below turn that into their
     * fallbacks.
     */
    private String getString(String key) {
        return store().getString(key, "");
    }

    private void putString(String key, String value) {
        store().edit().putString(key, value).apply();
    }

    /**
     * The caller picks the default, which lets face orientation and tracking mode use -1 while
     * other integers use 0.
     */
    private int getInt(String key, int defValue) {
        return store().getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        store().edit().putInt(key, value).apply();
    }

    /** True once the test-setting screen has stored any override. */
    public boolean hasConfigFile() {
        // Any stored entry counts, whatever its value, so writing a flag as false still makes this
        // true. Only clearing the store makes it false again.
        return !store().getAll().isEmpty();
    }

    /**
     * Same answer as hasConfigFile, under another name.
     */
    public boolean hasTestConfig() {
        return hasConfigFile();
    }

    /**
     * Also just hasConfigFile, so it turns on as soon as any key is stored, not from a flag of its
     * own.
     */
    public boolean isEnabled() {
        return hasConfigFile();
    }

    /** Removes every override. */
    public void deleteConfigFile() {
        // After this clear, every boolean getter reads false and getCameraConfig returns null.
        // getDbIntegrity returns NONE, and the interval getters fall back to "1", "10" and "5".
        store().edit().clear().commit();
    }

    /** Re-reads the overrides (they are read on every call, so nothing is cached). */
    public void reload() {
        // Only drops the reference; the next store() call builds the store again.
        preferences = null;
    }

    /** Writes pending overrides synchronously. */
    public void save() {
        store().edit().commit();
    }

    public boolean isAcneSaveOriginalPhoto() {
        // Each boolean getter reads its own key with false as the default, so a flag the test
        // screen never wrote stays off.
        return store().getBoolean("ACNE_SAVE_ORIGINAL_PHOTO", false);
    }

    public boolean isAdaptiveCameraFpsByQviEnabled() {
        return store().getBoolean("ADAPTIVE_CAMERA_FPS_BY_QVI_ENABLED", false);
    }

    public boolean isAlternateMode() {
        return store().getBoolean("ALTERNATE_MODE", false);
    }

    public boolean isBenchmarkDisabled() {
        return store().getBoolean("BENCHMARK_DISABLED", false);
    }

    public boolean isBrandActivationSkipped() {
        return store().getBoolean("BRAND_ACTIVATION_SKIPPED", false);
    }

    public boolean isConsultationFastPass() {
        return store().getBoolean("CONSULTATION_FAST_PASS", false);
    }

    public boolean isDebugEnabled() {
        return store().getBoolean("DEBUG_ENABLED", false);
    }

    public boolean isDebugEntranceEnabled() {
        return store().getBoolean("DEBUG_ENTRANCE_ENABLED", false);
    }

    public boolean isDebugLiveFps() {
        return store().getBoolean("DEBUG_LIVE_FPS", false);
    }

    public boolean isDebugMode() {
        return store().getBoolean("DEBUG_MODE", false);
    }

    public boolean isFilterLayout() {
        return store().getBoolean("FILTER_LAYOUT", false);
    }

    public boolean isForceGpuBenchmark() {
        return store().getBoolean("FORCE_GPU_BENCHMARK", false);
    }

    public boolean isForceOpeningTutorial() {
        return store().getBoolean("FORCE_OPENING_TUTORIAL", false);
    }

    public boolean isForcePremium() {
        return store().getBoolean("FORCE_PREMIUM", false);
    }

    public boolean isForceSendConsultationCountlyEvent() {
        return store().getBoolean("FORCE_SEND_CONSULTATION_COUNTLY_EVENT", false);
    }

    public boolean isFreeCall() {
        return store().getBoolean("FREE_CALL", false);
    }

    public boolean isFreeCallForced() {
        return store().getBoolean("FREE_CALL_FORCED", false);
    }

    public boolean isFreeCallTestEnabled() {
        return store().getBoolean("FREE_CALL_TEST_ENABLED", false);
    }

    public boolean isGcButtonEnabled() {
        return store().getBoolean("GC_BUTTON_ENABLED", false);
    }

    public boolean isIabDebugEnabled() {
        return store().getBoolean("IAB_DEBUG_ENABLED", false);
    }

    public boolean isIgnoreSkuPeriod() {
        return store().getBoolean("IGNORE_SKU_PERIOD", false);
    }

    public boolean isLiveEyeContactIntensityEnabled() {
        return store().getBoolean("LIVE_EYE_CONTACT_INTENSITY_ENABLED", false);
    }

    public boolean isLiveLayout() {
        return store().getBoolean("LIVE_LAYOUT", false);
    }

    public boolean isMakeupCamSaveOriginalPhoto() {
        return store().getBoolean("MAKEUP_CAM_SAVE_ORIGINAL_PHOTO", false);
    }

    public boolean isMemoryLogEnabled() {
        return store().getBoolean("MEMORY_LOG_ENABLED", false);
    }

    public boolean isMemoryToastEnabled() {
        return store().getBoolean("MEMORY_TOAST_ENABLED", false);
    }

    public boolean isQviFpsControlEnabled() {
        return store().getBoolean("QVI_FPS_CONTROL_ENABLED", false);
    }

    public boolean isRetrieveSkinRecordEnabled() {
        return store().getBoolean("RETRIEVE_SKIN_RECORD_ENABLED", false);
    }

    public boolean isSaveCaptureImages() {
        return store().getBoolean("SAVE_CAPTURE_IMAGES", false);
    }

    public boolean isShowFaceRect() {
        return store().getBoolean("SHOW_FACE_RECT", false);
    }

    public boolean isShowSkuDebugInfoToast() {
        return store().getBoolean("SHOW_SKU_DEBUG_INFO_TOAST", false);
    }

    public boolean isShowSkuDownloadProgress() {
        return store().getBoolean("SHOW_SKU_DOWNLOAD_PROGRESS", false);
    }

    public boolean isShowSkuDownloadToast() {
        return store().getBoolean("SHOW_SKU_DOWNLOAD_TOAST", false);
    }

    public boolean isSkinCareScoreInputDialogEnabled() {
        return store().getBoolean("SKIN_CARE_SCORE_INPUT_DIALOG_ENABLED", false);
    }

    public boolean isSkinScoreInputEnabled() {
        // Reads the same key as isSkinCareScoreInputDialogEnabled, so the two always agree and
        // setSkinCareScoreInputDialogEnabled drives both.
        return store().getBoolean("SKIN_CARE_SCORE_INPUT_DIALOG_ENABLED", false);
    }

    public boolean isSkuBypassDateCheck() {
        return store().getBoolean("SKU_BYPASS_DATE_CHECK", false);
    }

    public boolean isSkuDebugInfoEnabled() {
        return store().getBoolean("SKU_DEBUG_INFO_ENABLED", false);
    }

    public boolean isTestEnabled() {
        return store().getBoolean("TEST_ENABLED", false);
    }

    public boolean isTestServer() {
        return store().getBoolean("TEST_SERVER", false);
    }

    public boolean isTestUpgradeFailed() {
        return store().getBoolean("TEST_UPGRADE_FAILED", false);
    }

    public boolean isVideoConsultForceCbr() {
        return store().getBoolean("VIDEO_CONSULT_FORCE_CBR", false);
    }

    public boolean isVideoConsultFrameDumperDecodeEnabled() {
        return store().getBoolean("VIDEO_CONSULT_FRAME_DUMPER_DECODE_ENABLED", false);
    }

    public boolean isVideoConsultFrameDumperEnabled() {
        return store().getBoolean("VIDEO_CONSULT_FRAME_DUMPER_ENABLED", false);
    }

    public boolean isVideoConsultProvideHd() {
        return store().getBoolean("VIDEO_CONSULT_PROVIDE_HD", false);
    }

    public boolean isVideoConsultRequestHd() {
        return store().getBoolean("VIDEO_CONSULT_REQUEST_HD", false);
    }

    public boolean isVideoConsultationFreeButton() {
        return store().getBoolean("VIDEO_CONSULTATION_FREE_BUTTON", false);
    }

    public boolean isWebContentDebug() {
        return store().getBoolean("WEB_CONTENT_DEBUG", false);
    }

    public boolean shouldHideBalance() {
        return store().getBoolean("HIDE_BALANCE", false);
    }

    public void setTestServer(boolean value) {
        // Each boolean setter writes one key through the store's own putBoolean. The key string
        // must match its getter's key exactly, or the getter keeps reading the false default.
        store().putBoolean("TEST_SERVER", value);
    }

    public void setSkuBypassDateCheck(boolean value) {
        store().putBoolean("SKU_BYPASS_DATE_CHECK", value);
    }

    public void setTestUpgradeFailed(boolean value) {
        store().putBoolean("TEST_UPGRADE_FAILED", value);
    }

    public void setDebugLiveFps(boolean value) {
        store().putBoolean("DEBUG_LIVE_FPS", value);
    }

    public void setConsultationFastPass(boolean value) {
        store().putBoolean("CONSULTATION_FAST_PASS", value);
    }

    public void setForceSendConsultationCountlyEvent(boolean value) {
        store().putBoolean("FORCE_SEND_CONSULTATION_COUNTLY_EVENT", value);
    }

    public void setMemoryToastEnabled(boolean value) {
        store().putBoolean("MEMORY_TOAST_ENABLED", value);
    }

    public void setRetrieveSkinRecordEnabled(boolean value) {
        store().putBoolean("RETRIEVE_SKIN_RECORD_ENABLED", value);
    }

    public void setSkinCareScoreInputDialogEnabled(boolean value) {
        store().putBoolean("SKIN_CARE_SCORE_INPUT_DIALOG_ENABLED", value);
    }

    public void setForceOpeningTutorial(boolean value) {
        store().putBoolean("FORCE_OPENING_TUTORIAL", value);
    }

    public void setShowSkuDownloadToast(boolean value) {
        store().putBoolean("SHOW_SKU_DOWNLOAD_TOAST", value);
    }

    public void setShowSkuDebugInfoToast(boolean value) {
        store().putBoolean("SHOW_SKU_DEBUG_INFO_TOAST", value);
    }

    public void setGcButtonEnabled(boolean value) {
        store().putBoolean("GC_BUTTON_ENABLED", value);
    }

    public void setVideoConsultationFreeButton(boolean value) {
        store().putBoolean("VIDEO_CONSULTATION_FREE_BUTTON", value);
    }

    public void setVideoConsultFrameDumperEnabled(boolean value) {
        store().putBoolean("VIDEO_CONSULT_FRAME_DUMPER_ENABLED", value);
    }

    public void setVideoConsultFrameDumperDecodeEnabled(boolean value) {
        store().putBoolean("VIDEO_CONSULT_FRAME_DUMPER_DECODE_ENABLED", value);
    }

    public void setAdaptiveCameraFpsByQviEnabled(boolean value) {
        store().putBoolean("ADAPTIVE_CAMERA_FPS_BY_QVI_ENABLED", value);
    }

    public void setWebContentDebug(boolean value) {
        store().putBoolean("WEB_CONTENT_DEBUG", value);
    }

    public void setMakeupCamSaveOriginalPhoto(boolean value) {
        store().putBoolean("MAKEUP_CAM_SAVE_ORIGINAL_PHOTO", value);
    }

    public void setAcneSaveOriginalPhoto(boolean value) {
        store().putBoolean("ACNE_SAVE_ORIGINAL_PHOTO", value);
    }

    public void setVideoConsultProvideHd(boolean value) {
        store().putBoolean("VIDEO_CONSULT_PROVIDE_HD", value);
    }

    public void setVideoConsultRequestHd(boolean value) {
        store().putBoolean("VIDEO_CONSULT_REQUEST_HD", value);
    }

    public void setVideoConsultForceCbr(boolean value) {
        store().putBoolean("VIDEO_CONSULT_FORCE_CBR", value);
    }

    public void setFilterLayout(boolean value) {
        store().putBoolean("FILTER_LAYOUT", value);
    }

    public void setForceGpuBenchmark(boolean value) {
        store().putBoolean("FORCE_GPU_BENCHMARK", value);
    }

    public void setPrintNetworkRequest(boolean value) {
        // Also the value that getNetworkTaskConfig hands out, through isPrintNetworkRequest.
        store().putBoolean("PRINT_NETWORK_REQUEST", value);
    }

    public void setLiveEyeContactIntensityEnabled(boolean value) {
        store().putBoolean("LIVE_EYE_CONTACT_INTENSITY_ENABLED", value);
    }

    public boolean isPrintNetworkRequest() {
        return store().getBoolean("PRINT_NETWORK_REQUEST", false);
    }

    /** Network task settings for NetworkTaskManager; only request printing is configurable. */
    public Object getNetworkTaskConfig() {
        // The flag is autoboxed, so callers receive a Boolean typed as Object and must cast it
        // back.
        return isPrintNetworkRequest();
    }

    // ---- strings ----

    public String getBannerAdUnitItemId() {
        // Like most string getters here, this returns an empty string when the key was never
        // written.
        return getString("BANNER_AD_UNIT_ITEM_ID");
    }

    public void setBannerAdUnitItemId(String value) {
        putString("BANNER_AD_UNIT_ITEM_ID", value);
    }

    public String getCountry() {
        return getString("COUNTRY");
    }

    public void setCountry(String value) {
        putString("COUNTRY", value);
    }

    public String getForceIpCountry() {
        return getString("FORCE_IP_COUNTRY");
    }

    public String getForceIPCountry() {
        // Alias that reads FORCE_IP_COUNTRY through getForceIpCountry.
        return getForceIpCountry();
    }

    public String getForcedIpCountry() {
        // A second alias of getForceIpCountry; all three names return the same stored value.
        return getForceIpCountry();
    }

    public void setForceIpCountry(String value) {
        putString("FORCE_IP_COUNTRY", value);
    }

    public String getForceAdSource() {
        return getString("FORCE_AD_SOURCE");
    }

    public void setForceAdSource(String value) {
        putString("FORCE_AD_SOURCE", value);
    }

    public String getForceAdmobMediationSource() {
        return getString("FORCE_ADMOB_MEDIATION_SOURCE");
    }

    public void setForceAdmobMediationSource(String value) {
        putString("FORCE_ADMOB_MEDIATION_SOURCE", value);
    }

    public String getForceBannerMediationSource() {
        return getString("FORCE_BANNER_MEDIATION_SOURCE");
    }

    public void setForceBannerMediationSource(String value) {
        putString("FORCE_BANNER_MEDIATION_SOURCE", value);
    }

    public String getDownloadMoreMakeupCategory() {
        // Unlike the other string getters, this passes the LOOKS category name as the store
        // default, so an unset key yields "LOOKS" rather than an empty string.
        return store().getString("DOWNLOAD_MORE_MAKEUP_CATEGORY", com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType.LOOKS.name());
    }

    public void setDownloadMoreMakeupCategory(String value) {
        putString("DOWNLOAD_MORE_MAKEUP_CATEGORY", value);
    }

    public String getTestBannerId() {
        return getString("TEST_BANNER_ID");
    }

    public void setAdvertisingId(String value) {
        putString("ADVERTISING_ID", value);
    }

    /** Minutes between device status checks, as typed on the test screen ("1" when unset). */
    public String getDeviceStatusCheckingInterval() {
        // The value is kept as typed text and not parsed here, so a caller that needs a number
        // must handle non-numeric input itself.
        String value = getString("DEVICE_STATUS_CHECKING_INTERVAL");
        // TextUtils.isEmpty is true for both null and "", so an unset key and a cleared text field
        // both give "1". A stored "3" comes back as "3".
        return TextUtils.isEmpty(value) ? "1" : value;
    }

    public String getDeviceCheckInterval() {
        return getDeviceStatusCheckingInterval();
    }

    public void setDeviceStatusCheckingInterval(String value) {
        putString("DEVICE_STATUS_CHECKING_INTERVAL", value);
    }

    /** Seconds the device status dialog waits, as typed on the test screen ("10" when unset). */
    public String getDeviceStatusDialogIdleTime() {
        String value = getString("DEVICE_STATUS_DIALOG_IDLE_TIME");
        // Same fallback rule as the checking interval: an empty or missing value gives "10", and
        // anything else is returned unchanged.
        return TextUtils.isEmpty(value) ? "10" : value;
    }

    public void setDeviceStatusDialogIdleTime(String value) {
        putString("DEVICE_STATUS_DIALOG_IDLE_TIME", value);
    }

    /** Minutes before a device may be reselected ("5" when unset). */
    public String getReselectDelayMinutes() {
        String value = getString("RESELECT_DELAY_MINUTES");
        // An empty or missing value gives "5". This key has no setter in this class, so it reads
        // as typed elsewhere or falls back.
        return TextUtils.isEmpty(value) ? "5" : value;
    }

    // ---- camera ----

    public int getCameraLibrary() {
        // Camera integers default to 0 when unset.
        return getInt("CAMERA_LIBRARY", 0);
    }

    public int getCameraLibraryIndex() {
        // Alias of getCameraLibrary that reads the same CAMERA_LIBRARY key.
        return getCameraLibrary();
    }

    public void setCameraLibrary(int value) {
        putInt("CAMERA_LIBRARY", value);
    }

    public int getCameraMirror() {
        return getInt("CAMERA_MIRROR", 0);
    }

    public void setCameraMirror(int value) {
        putInt("CAMERA_MIRROR", value);
    }

    public int getCameraPreviewWidth() {
        return getInt("CAMERA_PREVIEW_WIDTH", 0);
    }

    public int getCameraPreviewHeight() {
        return getInt("CAMERA_PREVIEW_HEIGHT", 0);
    }

    public int getPreviewWidth() {
        return getCameraPreviewWidth();
    }

    public int getPreviewHeight() {
        return getCameraPreviewHeight();
    }

    public void setCameraPreviewSize(int width, int height) {
        // Both dimensions go into one editor and one apply, so they are written together rather
        // than as two separate edits.
        store().edit().putInt("CAMERA_PREVIEW_WIDTH", width).putInt("CAMERA_PREVIEW_HEIGHT", height).apply();
    }

    /** Face detection orientation in degrees, or -1 for the device's own. */
    public int getFaceDetectionOrientation() {
        // A stored 0 means 0 degrees, which stays distinct from the -1 read when the key is unset.
        return getInt("FACE_DETECTION_ORIENTATION", -1);
    }

    public void setFaceDetectionOrientation(int value) {
        putInt("FACE_DETECTION_ORIENTATION", value);
    }

    /** Tracking mode for the live makeup engine, or -1 for the default. */
    public int getTrackingMode() {
        return getInt("TRACKING_MODE", -1);
    }

    /** The camera facing and orientation override, or null when the camera's own info is used. */
    public CameraConfigValue getCameraConfig() {
        // The front key alone decides whether an override exists. setCameraConfig writes it
        // together with the orientation, and clearCameraConfig removes both, so after a clear this
        // returns null again.
        if (!store().contains("CAMERA_CONFIG_FRONT")) {
            return null;
        }
        // The true default is never used here because contains() has already passed. The
        // orientation falls back to 0 only if its key is absent.
        return new CameraConfigValue(store().getBoolean("CAMERA_CONFIG_FRONT", true), getInt("CAMERA_CONFIG_ORIENTATION", 0));
    }

    public void setCameraConfig(boolean isFront, int orientation) {
        store().edit().putBoolean("CAMERA_CONFIG_FRONT", isFront).putInt("CAMERA_CONFIG_ORIENTATION", orientation).apply();
    }

    public void clearCameraConfig() {
        store().edit().remove("CAMERA_CONFIG_FRONT").remove("CAMERA_CONFIG_ORIENTATION").apply();
    }

    // ---- database ----

    public DBIntegrity getDbIntegrity() {
        // An unset key gives an empty string, which matches no display name, so the result is
        // NONE.
        return DBIntegrity.fromDisplayName(getString("DB_INTEGRITY"));
    }

    public void setDbIntegrity(DBIntegrity integrity) {
        // The integrity must not be null, or reading displayName throws. The display text is
        // stored rather than the enum name, and fromDisplayName maps it back.
        putString("DB_INTEGRITY", integrity.displayName);
    }

    /** A camera facing and sensor orientation set on the test screen. */
    public static final class CameraConfigValue {
        public final boolean isFront;
        public final int orientation;

        /**
         * Package-private, so only code in this package can build one; in this class that is
         * getCameraConfig.
         */
        CameraConfigValue(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }

        /** The facing and orientation as one value, handed to the live camera as its config. */
        public CameraConfigValue getValue() {
            // Returns this same instance, not a copy.
            return this;
        }

        /** The facing and orientation as the live camera's config. */
        public com.pf.makeupcam.camera.LiveMakeupCtrl.CameraConfig toConfig() {
            // Builds a new CameraConfig on each call from the two final fields.
            return new com.pf.makeupcam.camera.LiveMakeupCtrl.CameraConfig(isFront, orientation);
        }
    }

    /** Which makeup database gets an integrity test on next open. */
    public enum DBIntegrity {
        NONE("None"),
        BUILT_IN("Built-in"),
        LIVE("Live");

        /**
         * Shown on the test screen and also saved as the stored value, so renaming one makes
         * existing stored values read back as NONE.
         */
        public final String displayName;

        DBIntegrity(String displayName) {
            this.displayName = displayName;
        }

        public static DBIntegrity fromDisplayName(String displayName) {
            // Matching is exact and case-sensitive. "Live" gives LIVE, while "live", "" or null
            // gives NONE, because equals on a non-null displayName returns false for null.
            for (DBIntegrity integrity : values()) {
                if (integrity.displayName.equals(displayName)) {
                    return integrity;
                }
            }
            return NONE;
        }
    }
}
