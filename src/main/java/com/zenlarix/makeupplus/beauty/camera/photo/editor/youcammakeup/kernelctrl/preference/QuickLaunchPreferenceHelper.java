/*
 * Stores the settings of the brand consultation mode, the camera benchmark result and a few launch
 * values as typed key/value pairs in one preferences file, reached only through the lazily built
 * store(). The top-level accessors and each nested group read and write their own keys, and a
 * missing key reads back as "", false, 0 or an empty list. Brand-mode keys all start with QL_ so
 * QuickLaunchSettings.reset can drop them in one pass, while benchmark keys start with BM_ and
 * survive it. The many small nested classes only delegate to QuickLaunchSettings.isEnabled, its
 * brand id or Benchmark, so every screen sees the same stored flags. Country code and racing mode
 * are read from PreferenceHelper instead of this file.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import w.DeviceSize;

/**
 * Settings of the quick-launch (brand consultation) mode, the camera benchmark and the launch
 * configuration the init server hands out. Kept in their own preferences file, so leaving the
 * brand mode clears them in one go.
 */
public final class QuickLaunchPreferenceHelper {

    /**
     * Name of the backing preferences file passed to the store in store(); changing it points
     * every accessor at a different, empty file, so all values here would read back as their
     * defaults.
     */
    private static final String NAME = "QUICK_LAUNCH_PREFERENCE";
    /**
     * One shared Gson serves getList and setList; Gson instances hold no per-call state and can be
     * reused across threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * Top-level keys carry no QL_ prefix, so QuickLaunchSettings.reset leaves them in place; only
     * clear() removes them.
     */
    private static final String KEY_LOCATION_ENABLED = "LOCATION_ENABLED";
    private static final String KEY_SAVED_LOOK_GUIDS = "SAVED_LOOK_GUIDS";
    private static final String KEY_SAVED_SKU_GUIDS = "SAVED_SKU_GUIDS";
    private static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String KEY_ADVERTISING_ID = "ADVERTISING_ID";
    private static final String KEY_BUILT_IN_DB_VERSION = "BUILT_IN_DATABASE_VERSION";
    private static final String KEY_CONSULTATION_WATERMARK_URI = "CONSULTATION_WATERMARK_URI";
    private static final String KEY_LAST_INIT_URL = "LAST_INIT_URL";
    private static final String KEY_LATEST_VERSION = "LATEST_VERSION";
    private static final String KEY_LAUNCH_SOURCE = "LAUNCH_SOURCE";
    /**
     * Prefix joined with the camera facing number, so each facing gets its own entry; facing 1
     * reads the key "MAX_CAMERA_RESOLUTION_1".
     */
    private static final String KEY_MAX_CAMERA_RESOLUTION_PREFIX = "MAX_CAMERA_RESOLUTION_";
    /**
     * Prefix joined with the push service type string, giving one stored token per type.
     */
    private static final String KEY_PUSH_TOKEN_PREFIX = "PUSH_TOKEN_";
    private static final String KEY_REQUESTER = "REQUESTER";
    private static final String KEY_SAVED_LOCALE = "SAVED_LOCALE";
    private static final String KEY_SAVED_SERVER = "SAVED_SERVER";
    private static final String KEY_SERVER_UNLOCK_TIME = "SERVER_UNLOCK_TIME";
    private static final String KEY_SKU_QUICK_LAUNCH = "SKU_QUICK_LAUNCH";
    private static final String KEY_SKU_QUICK_LAUNCH_LANGUAGE = "SKU_QUICK_LAUNCH_LANGUAGE";
    private static final String KEY_COLOR_PICKER_QUICK_LAUNCH = "COLOR_PICKER_QUICK_LAUNCH";
    private static final String KEY_NORMAL_MODE = "NORMAL_MODE_ENABLED";
    private static final String KEY_VERSION_HISTORY = "VERSION_HISTORY";
    private static final String KEY_FEATURE_UNLOCKED = "FEATURE_UNLOCKED";
    private static final String KEY_LAUNCH_CONFIG = "LAUNCH_CONFIG";
    private static final String KEY_LAUNCH_OPTION = "LAUNCH_OPTION";
    private static final String KEY_QUICK_LAUNCH_CONFIG = "QUICK_LAUNCH_CONFIG";
    private static final String KEY_TUTORIAL_SHOWN = "TUTORIAL_SHOWN";

    /**
     * Volatile so that a store published by one thread in store() is seen fully built by every
     * other thread reading the field without the lock.
     */
    private static volatile com.pf.common.utility.PreferenceStore store;

    private QuickLaunchPreferenceHelper() {
    }

    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the second read
     * inside the lock stops two racing threads from each building a store; the local copy avoids
     * reading the volatile field twice.
     */
    static com.pf.common.utility.PreferenceStore store() {
        com.pf.common.utility.PreferenceStore s = store;
        if (s == null) {
            synchronized (QuickLaunchPreferenceHelper.class) {
                s = store;
                if (s == null) {
                    s = new com.pf.common.utility.PreferenceStore(NAME);
                    store = s;
                }
            }
        }
        return s;
    }

    private static List<String> getList(String key) {
        // A key that was never written reads as "", which yields a fresh empty list instead of a
        // parse attempt.
        String json = store().getString(key, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            // The anonymous TypeToken subclass keeps the generic type List<String>, which Gson
            // needs to turn each JSON array element into a String.
            List<String> list = GSON.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
            // A stored JSON literal null makes Gson return null, which is mapped to an empty list
            // so callers never receive null.
            return list != null ? list : new ArrayList<String>();
        } catch (RuntimeException e) {
            // Malformed JSON makes Gson throw an unchecked exception; it is turned into an empty
            // list, so a corrupt value reads the same as a missing one. The returned list is a new
            // object, and changing it writes nothing back.
            return new ArrayList<>();
        }
    }

    private static void setList(String key, Collection<String> values) {
        // A null collection is stored as "[]"; otherwise the values are copied into an ArrayList
        // in iteration order and serialized as a JSON array, so ["a","b"] is stored as the text
        // ["a","b"].
        store().putString(key, GSON.toJson(values != null ? new ArrayList<>(values) : new ArrayList<String>()));
    }

    // ---- whole file ----

    public static void clear() {
        // Empties the whole file: QL_, BM_ and PENDING_ keys as well as the top-level ones, which
        // is wider than QuickLaunchSettings.reset.
        store().clear();
    }

    /** Writes pending changes synchronously; false when the write failed. */
    public static boolean commit() {
        return store().edit().commit();
    }

    // ---- general ----

    public static List<String> getStringList(String key) {
        // Decodes any caller-given key with the same JSON list rules as the saved GUID lists; the
        // key is used exactly as passed.
        return getList(key);
    }

    public static boolean isLocationEnabled() {
        // False until setLocationEnabled writes it; isSaveLocationEnabled returns the same entry.
        return store().getBoolean(KEY_LOCATION_ENABLED, false);
    }

    public static void setLocationEnabled(boolean enabled) {
        store().putBoolean(KEY_LOCATION_ENABLED, enabled);
    }

    public static List<String> getSavedLookGuids() {
        return getList(KEY_SAVED_LOOK_GUIDS);
    }

    public static void setSavedLookGuids(List<String> guids) {
        setList(KEY_SAVED_LOOK_GUIDS, guids);
    }

    public static List<String> getSavedSkuGuids() {
        return getList(KEY_SAVED_SKU_GUIDS);
    }

    public static void setSavedSkuGuids(List<String> guids) {
        setList(KEY_SAVED_SKU_GUIDS, guids);
    }

    public static String getAccessToken() {
        // Top-level access token, a separate entry from QuickLaunchSettings' QL_ACCESS_TOKEN, so
        // reset clears only the brand-mode one.
        return store().getString(KEY_ACCESS_TOKEN, "");
    }

    public static String getAdvertisingId() {
        return store().getString(KEY_ADVERTISING_ID, "");
    }

    public static void setAdvertisingId(String id) {
        store().putString(KEY_ADVERTISING_ID, id);
    }

    public static int getBuiltInDatabaseVersion() {
        // Reads 0 when no version has been stored yet.
        return store().getInt(KEY_BUILT_IN_DB_VERSION, 0);
    }

    public static void setBuiltInDatabaseVersion(int version) {
        store().putInt(KEY_BUILT_IN_DB_VERSION, version);
    }

    public static String getConsultationWatermarkUri() {
        return store().getString(KEY_CONSULTATION_WATERMARK_URI, "");
    }

    /**
     * The country the user picked, kept in the app preferences (see CountrySettings).
     */
    public static String getCountryCode() {
        // The value lives in the main preferences file, so clear() and reset() here leave it
        // alone; QuickLaunchSettings.getCountryCode reads a different, QL_-prefixed entry.
        return PreferenceHelper.getCountryCode();
    }

    public static String getLastInitUrl() {
        return store().getString(KEY_LAST_INIT_URL, "");
    }

    public static void setLastInitUrl(String url) {
        store().putString(KEY_LAST_INIT_URL, url);
    }

    public static String getLatestVersion() {
        return store().getString(KEY_LATEST_VERSION, "");
    }

    public static void setLatestVersion(String version) {
        store().putString(KEY_LATEST_VERSION, version);
    }

    public static String getLaunchSource(Context context) {
        return store().getString(KEY_LAUNCH_SOURCE, "");
    }

    public static int getMaxCameraResolution(int facing) {
        // Returns 0 for any facing that has no stored value.
        return store().getInt(KEY_MAX_CAMERA_RESOLUTION_PREFIX + facing, 0);
    }

    public static String getPushToken(String type) {
        // Looks up the token stored for that type with setPushToken; "" when none was stored.
        return store().getString(KEY_PUSH_TOKEN_PREFIX + type, "");
    }

    public static void setPushToken(String type, String token) {
        store().putString(KEY_PUSH_TOKEN_PREFIX + type, token);
    }

    public static String getRequester() {
        return store().getString(KEY_REQUESTER, "");
    }

    public static String getSavedLocale() {
        return store().getString(KEY_SAVED_LOCALE, "");
    }

    public static void setSavedLocale(String locale) {
        store().putString(KEY_SAVED_LOCALE, locale);
    }

    public static String getSavedServer() {
        return store().getString(KEY_SAVED_SERVER, "");
    }

    public static void setSavedServer(String server) {
        store().putString(KEY_SAVED_SERVER, server);
    }

    public static long getServerUnlockTime() {
        // Stored as a long, 0 when unset; nothing here compares it with the current time.
        return store().getLong(KEY_SERVER_UNLOCK_TIME, 0L);
    }

    public static void setServerUnlockTime(long time) {
        store().putLong(KEY_SERVER_UNLOCK_TIME, time);
    }

    public static boolean isSkuQuickLaunch() {
        return store().getBoolean(KEY_SKU_QUICK_LAUNCH, false);
    }

    public static void setSkuQuickLaunch(boolean value) {
        store().putBoolean(KEY_SKU_QUICK_LAUNCH, value);
    }

    public static String getSkuQuickLaunchLanguage() {
        return store().getString(KEY_SKU_QUICK_LAUNCH_LANGUAGE, "");
    }

    public static void setSkuQuickLaunchLanguage(String language) {
        store().putString(KEY_SKU_QUICK_LAUNCH_LANGUAGE, language);
    }

    public static boolean isColorPickerQuickLaunch() {
        return store().getBoolean(KEY_COLOR_PICKER_QUICK_LAUNCH, false);
    }

    public static void setColorPickerQuickLaunch(boolean value) {
        store().putBoolean(KEY_COLOR_PICKER_QUICK_LAUNCH, value);
    }

    public static void setNormalModeEnabled(boolean enabled) {
        store().putBoolean(KEY_NORMAL_MODE, enabled);
    }

    public static String getVersionHistory() {
        return store().getString(KEY_VERSION_HISTORY, "");
    }

    public static boolean isGpuBenchmarkDone() {
        // Reads the same BM_DONE flag as every isBenchmarkDone variant in the nested classes.
        return Benchmark.isDone();
    }

    public static boolean isQuickLaunch() {
        // Both quick-launch checks report the brand-applied flag through
        // QuickLaunchSettings.isEnabled, not the SKU or color picker quick-launch flags.
        return QuickLaunchSettings.isEnabled();
    }

    public static boolean isQuickLaunchEnabled() {
        return QuickLaunchSettings.isEnabled();
    }

    /** Photos are tagged with the location the user allowed in the camera's permission flow. */
    public static boolean isSaveLocationEnabled() {
        // Same stored flag as isLocationEnabled; QuickLaunchSettings.isLocationAllowed reads a
        // different, QL_-prefixed entry.
        return isLocationEnabled();
    }

    public static void setFeatureUnlocked(boolean unlocked) {
        store().putBoolean(KEY_FEATURE_UNLOCKED, unlocked);
    }

    public static void setLaunchConfig(String config) {
        store().putString(KEY_LAUNCH_CONFIG, config);
    }

    public static void setLaunchOption(String option) {
        store().putString(KEY_LAUNCH_OPTION, option);
    }

    public static void setQuickLaunchConfig(String config) {
        store().putString(KEY_QUICK_LAUNCH_CONFIG, config);
    }

    public static void setTutorialShown(boolean shown) {
        store().putBoolean(KEY_TUTORIAL_SHOWN, shown);
    }

    public static boolean isTutorialShown() {
        // False until setTutorialShown(true) has been called.
        return store().getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    /**
     * The brand consultation (quick launch) mode: whether it is on, the brand, its language and
     * region, and the brand's cached pages and logos. Expiry and trial times are only stored
     * here; the callers check them.
     */
    public static final class QuickLaunchSettings {

        /**
         * Every key of this group starts with QL_, and reset relies on that prefix; a key added
         * here without it would survive reset.
         */
        private static final String KEY_ENABLED = "QL_ENABLED";
        private static final String KEY_PREVIEW_MODE = "QL_PREVIEW_MODE";
        private static final String KEY_FROM_DEEP_LINK = "QL_FROM_DEEP_LINK";
        private static final String KEY_ACTIVATION_TIME = "QL_ACTIVATION_TIME";
        private static final String KEY_BLOCKING_ACTIVATION = "QL_BLOCKING_ACTIVATION";
        private static final String KEY_LAST_ACTIVATION_OK = "QL_LAST_ACTIVATION_OK";
        private static final String KEY_BUILD_IN_BRAND_ID = "QL_BUILD_IN_BRAND_ID";
        private static final String KEY_BRAND_NAME = "QL_BRAND_NAME";
        private static final String KEY_BRAND_APPLIED = "QL_BRAND_APPLIED";
        private static final String KEY_BRAND_SETTINGS = "QL_BRAND_SETTINGS";
        private static final String KEY_BRAND_SETTING_JSON = "QL_BRAND_SETTING_JSON";
        private static final String KEY_COUNTRY_CODE = "QL_COUNTRY_CODE";
        private static final String KEY_LANGUAGE = "QL_LANGUAGE";
        private static final String KEY_SELECTED_LANGUAGE = "QL_SELECTED_LANGUAGE";
        private static final String KEY_CONTENT_LANGUAGE = "QL_CONTENT_LANGUAGE";
        private static final String KEY_REGION = "QL_REGION";
        private static final String KEY_SESSION_ID = "QL_SESSION_ID";
        private static final String KEY_ACCESS_TOKEN = "QL_ACCESS_TOKEN";
        private static final String KEY_EXPIRED_DATE = "QL_EXPIRED_DATE";
        private static final String KEY_TRIAL_EXPIRED_TIME = "QL_TRIAL_EXPIRED_TIME";
        private static final String KEY_TRIAL_DIALOG_SHOWN = "QL_TRIAL_DIALOG_SHOWN";
        private static final String KEY_LAUNCH_TIME = "QL_LAUNCH_TIME";
        private static final String KEY_LAUNCH_PENDING = "QL_LAUNCH_PENDING";
        private static final String KEY_AI_RECOMMENDATIONS = "QL_AI_RECOMMENDATIONS";
        private static final String KEY_CACHE_PATH = "QL_CACHE_PATH";
        private static final String KEY_CO_BRANDING_LOGO_PATH = "QL_CO_BRANDING_LOGO_PATH";
        private static final String KEY_WATERMARK_PATH = "QL_WATERMARK_PATH";
        private static final String KEY_CUSTOMER_LOGOS = "QL_CUSTOMER_LOGOS";
        private static final String KEY_SKU_SERIES_LOGOS = "QL_SKU_SERIES_LOGOS";
        private static final String KEY_SKU_SERIES_IMAGE_URLS = "QL_SKU_SERIES_IMAGE_URLS";
        private static final String KEY_DOWNLOAD_FINISHED = "QL_DOWNLOAD_FINISHED";
        private static final String KEY_REQUESTED_BEFORE = "QL_REQUESTED_BEFORE";
        private static final String KEY_PAGE_ID = "QL_PAGE_ID";
        private static final String KEY_RECOMMEND_SKU_GUID = "QL_RECOMMEND_SKU_GUID";
        private static final String KEY_DEBUG_LOG = "QL_DEBUG_LOG";
        private static final String KEY_LOCATION_ALLOWED = "QL_LOCATION_ALLOWED";
        private static final String KEY_SPLASH_UPDATE = "QL_SHOWING_SPLASH_UPDATE";
        private static final String KEY_COLLAGE_SETTING = "QL_COLLAGE_SETTING";
        private static final String KEY_QR_CODE_PAGE_VERSION = "QL_QR_CODE_PAGE_VERSION";
        private static final String KEY_SHARE_PAGE_VERSION = "QL_SHARE_PAGE_VERSION";
        private static final String KEY_IBON_PAGE_VERSION = "QL_IBON_PAGE_VERSION";
        private static final String KEY_EXPIRED_BRAND_PAGE_VERSION = "QL_EXPIRED_BRAND_PAGE_VERSION";
        private static final String KEY_VIRTUAL_TRYON_FILTER_PAGE_VERSION = "QL_VIRTUAL_TRYON_FILTER_PAGE_VERSION";
        /**
         * Prefix joined with a promotion GUID, so "abc" becomes "QL_PROMOTION_PAGE_VERSION_abc";
         * the result still starts with QL_ and is removed by reset.
         */
        private static final String KEY_PROMOTION_PAGE_VERSION_PREFIX = "QL_PROMOTION_PAGE_VERSION_";

        private QuickLaunchSettings() {
        }

        private static String getString(String key) {
            // Shared string read for this group: a missing key gives "" rather than null.
            return store().getString(key, "");
        }

        // ---- on/off ----

        public static boolean isEnabled() {
            // The brand mode counts as on when the brand-applied flag set by setBrandApplied is
            // true; the activation flag under KEY_ENABLED plays no part. Every alias below and
            // every facade class outside delegates here.
            return store().getBoolean(KEY_BRAND_APPLIED, false);
        }

        public static boolean isActivated() {
            // The activation flag is kept apart from the brand-applied flag, so a brand can be
            // activated while isEnabled still returns false, and the reverse.
            return store().getBoolean(KEY_ENABLED, false);
        }

        public static void setActivated(boolean activated) {
            store().putBoolean(KEY_ENABLED, activated);
        }

        public static boolean isActive() {
            // The aliases down to isQuickLaunchOn all return isEnabled unchanged, so they can
            // never disagree.
            return isEnabled();
        }

        public static boolean isConsultation() {
            return isEnabled();
        }

        public static boolean isConsultationEnabled() {
            return isEnabled();
        }

        public static boolean isConsultationMode() {
            return isEnabled();
        }

        public static boolean isConsultationModeEnabled() {
            return isEnabled();
        }

        public static boolean isInBrandMode() {
            return isEnabled();
        }

        public static boolean isQuickLaunch() {
            return isEnabled();
        }

        public static boolean isQuickLaunchEnabled() {
            return isEnabled();
        }

        public static boolean isQuickLaunchMode() {
            return isEnabled();
        }

        public static boolean isQuickLaunchOn() {
            return isEnabled();
        }

        public static boolean isPreviewMode() {
            // False unless setPreviewMode(true) was stored; the flag is independent of isEnabled.
            return store().getBoolean(KEY_PREVIEW_MODE, false);
        }

        public static void setPreviewMode(boolean previewMode) {
            store().putBoolean(KEY_PREVIEW_MODE, previewMode);
        }

        public static boolean isFromDeepLink() {
            return store().getBoolean(KEY_FROM_DEEP_LINK, false);
        }

        public static void setFromDeepLink(boolean fromDeepLink) {
            store().putBoolean(KEY_FROM_DEEP_LINK, fromDeepLink);
        }

        public static long getActivationTime() {
            // Stored as a long; 0 when no activation time has been recorded.
            return store().getLong(KEY_ACTIVATION_TIME, 0L);
        }

        public static void setActivationTime(long time) {
            store().putLong(KEY_ACTIVATION_TIME, time);
        }

        public static void setBlockingActivation(boolean blocking) {
            store().putBoolean(KEY_BLOCKING_ACTIVATION, blocking);
        }

        public static void onActivationSucceeded() {
            store().putBoolean(KEY_LAST_ACTIVATION_OK, true);
        }

        public static void onActivationFailed() {
            store().putBoolean(KEY_LAST_ACTIVATION_OK, false);
        }

        public static boolean isLastDownloadSucceeded() {
            // Reports the flag written by onActivationSucceeded or onActivationFailed; it is false
            // before either has been called.
            return store().getBoolean(KEY_LAST_ACTIVATION_OK, false);
        }

        /** Leaves the brand mode: every setting of this section is removed. */
        public static void reset() {
            // The key set is copied into a list before anything is removed, so removals do not
            // change the collection being looped over. Example: with QL_BRAND_APPLIED and BM_DONE
            // stored, only the first goes, so the benchmark result stays while isEnabled turns
            // false.
            com.pf.common.utility.PreferenceStore s = store();
            for (String key : new ArrayList<>(s.getAll().keySet())) {
                if (key.startsWith("QL_")) {
                    s.remove(key);
                }
            }
        }

        // ---- brand ----

        public static String getBrandId() {
            // Parses the stored brand settings on every call, passing whatever getBrandSettings
            // returns, which may be null, and takes the id of the first parsed brand; when no
            // brand results it returns "".
            List<ConsultationModeUnit.BrandConfig> brands = ConsultationModeUnit.BrandConfig.parseBrandSettings(getBrandSettings());
            return brands.isEmpty() ? "" : brands.get(0).getBrandId();
        }

        public static String getUserBrandId() {
            // Same value as getBrandId; getDefaultBrandId, in contrast, returns the separately
            // stored built-in brand id.
            return getBrandId();
        }

        public static String getDefaultBrandId() {
            return getBuildInBrandId();
        }

        public static String getBuildInBrandId() {
            return getString(KEY_BUILD_IN_BRAND_ID);
        }

        public static void setBuildInBrandId(String brandId) {
            store().putString(KEY_BUILD_IN_BRAND_ID, brandId);
        }

        public static String getBrandName() {
            return getString(KEY_BRAND_NAME);
        }

        public static void setBrandName(String brandName) {
            store().putString(KEY_BRAND_NAME, brandName);
        }

        public static void setBrandApplied(boolean applied) {
            store().putBoolean(KEY_BRAND_APPLIED, applied);
        }

        public static JSONObject getBrandSettings() {
            String json = getString(KEY_BRAND_SETTINGS);
            // An empty or missing value gives null instead of an empty object, so callers must
            // handle null.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                // Unparsable text also gives null, so a corrupt value reads the same as no
                // settings.
                return null;
            }
        }

        public static void setBrandSettings(JSONObject settings) {
            // Null is stored as "", which getBrandSettings maps back to null, so the round trip
            // holds for null too.
            store().putString(KEY_BRAND_SETTINGS, settings != null ? settings.toString() : "");
        }

        public static void setBrandSettingJson(String json) {
            // A separate raw string entry; getBrandSettings and getBrandId do not read it.
            store().putString(KEY_BRAND_SETTING_JSON, json);
        }

        public static void resetBrandSetting() {
            // Removes the brand name, applied flag and both settings entries, so afterwards
            // isEnabled is false and getBrandId sees no settings; language, paths and page
            // versions stay until reset.
            store().remove(KEY_BRAND_NAME);
            store().remove(KEY_BRAND_APPLIED);
            store().remove(KEY_BRAND_SETTINGS);
            store().remove(KEY_BRAND_SETTING_JSON);
        }

        public static String getCountryCode() {
            // The brand mode's own country code, kept apart from the top-level getCountryCode,
            // which reads PreferenceHelper.
            return getString(KEY_COUNTRY_CODE);
        }

        public static void setCountryCode(String countryCode) {
            store().putString(KEY_COUNTRY_CODE, countryCode);
        }

        public static String getLanguage() {
            return getString(KEY_LANGUAGE);
        }

        public static void setLanguage(String language) {
            store().putString(KEY_LANGUAGE, language);
        }

        public static String getLocale() {
            // Returns the KEY_LANGUAGE entry, not the selected language.
            return getLanguage();
        }

        public static String getSelectedLanguage() {
            return getString(KEY_SELECTED_LANGUAGE);
        }

        public static void setSelectedLanguage(String language) {
            store().putString(KEY_SELECTED_LANGUAGE, language);
        }

        public static boolean hasLanguageSetting() {
            // True only when a non-empty selected language is stored; the KEY_LANGUAGE entry does
            // not count.
            return !TextUtils.isEmpty(getSelectedLanguage());
        }

        public static void setContentLanguage(String language) {
            store().putString(KEY_CONTENT_LANGUAGE, language);
        }

        public static void resetLanguageSetting() {
            // Removes the selected and content languages but keeps KEY_LANGUAGE, so getLanguage
            // and getLocale still return their value.
            store().remove(KEY_SELECTED_LANGUAGE);
            store().remove(KEY_CONTENT_LANGUAGE);
        }

        public static String getRegion() {
            return getString(KEY_REGION);
        }

        public static void setRegion(String region) {
            store().putString(KEY_REGION, region);
        }

        public static String getSessionId() {
            return getString(KEY_SESSION_ID);
        }

        public static void setSessionId(String sessionId) {
            store().putString(KEY_SESSION_ID, sessionId);
        }

        public static String getAccessToken() {
            return getString(KEY_ACCESS_TOKEN);
        }

        public static void setAccessToken(String accessToken) {
            store().putString(KEY_ACCESS_TOKEN, accessToken);
        }

        // ---- dates (stored only) ----

        public static long getConsultationExpiredDate() {
            // Reads 0 when never set; getExpiryTime returns this same entry.
            return store().getLong(KEY_EXPIRED_DATE, 0L);
        }

        public static long getExpiryTime() {
            return getConsultationExpiredDate();
        }

        public static void setExpiredDate(long expiredDate) {
            store().putLong(KEY_EXPIRED_DATE, expiredDate);
        }

        public static void setTrialExpiredTime(long time) {
            // Written here as given; nothing in this class reads it back.
            store().putLong(KEY_TRIAL_EXPIRED_TIME, time);
        }

        public static boolean isTrialDialogShown() {
            return store().getBoolean(KEY_TRIAL_DIALOG_SHOWN, false);
        }

        public static void setTrialDialogShown() {
            // Can only set the flag to true; it goes back to false only through reset or clear.
            store().putBoolean(KEY_TRIAL_DIALOG_SHOWN, true);
        }

        public static long getLaunchTime() {
            // Reads 0 when the key is absent.
            return store().getLong(KEY_LAUNCH_TIME, 0L);
        }

        public static boolean isLaunchPending() {
            // False when the key is absent.
            return store().getBoolean(KEY_LAUNCH_PENDING, false);
        }

        // ---- downloads and files ----

        public static String getAiRecommendations() {
            return getString(KEY_AI_RECOMMENDATIONS);
        }

        public static void setAiRecommendations(String recommendations) {
            store().putString(KEY_AI_RECOMMENDATIONS, recommendations);
        }

        public static String getCachePath() {
            return getString(KEY_CACHE_PATH);
        }

        public static void setCachePath(String path) {
            // Stored as given; clearCachePath removes the key, so getCachePath then returns "".
            store().putString(KEY_CACHE_PATH, path);
        }

        public static void clearCachePath() {
            store().remove(KEY_CACHE_PATH);
        }

        public static String getCoBrandingLogoPath() {
            return getString(KEY_CO_BRANDING_LOGO_PATH);
        }

        public static void setCoBrandingLogoPath(String path) {
            store().putString(KEY_CO_BRANDING_LOGO_PATH, path);
        }

        public static String getWatermarkPath() {
            return getString(KEY_WATERMARK_PATH);
        }

        public static String getBrandWatermarkPath() {
            // Same entry as getWatermarkPath.
            return getWatermarkPath();
        }

        public static void setWatermarkPath(String path) {
            store().putString(KEY_WATERMARK_PATH, path);
        }

        public static String getCustomerLogoJson() {
            // Raw JSON text, returned unparsed; "" when none was saved.
            return getString(KEY_CUSTOMER_LOGOS);
        }

        public static void saveCustomerLogos(String json) {
            store().putString(KEY_CUSTOMER_LOGOS, json);
        }

        public static String getSkuSeriesLogoJson() {
            return getString(KEY_SKU_SERIES_LOGOS);
        }

        public static String getConsultationSeriesLogoPaths() {
            // Returns the same raw JSON text as getSkuSeriesLogoJson.
            return getSkuSeriesLogoJson();
        }

        public static void saveSkuSeriesLogos(String json) {
            store().putString(KEY_SKU_SERIES_LOGOS, json);
        }

        public static void setConsultationSkuSeriesImageUrls(String json) {
            store().putString(KEY_SKU_SERIES_IMAGE_URLS, json);
        }

        public static boolean isDownloadFinished() {
            return store().getBoolean(KEY_DOWNLOAD_FINISHED, false);
        }

        public static void setDownloadFinished() {
            // Only ever writes true; clearDownloadFinished removes the key, after which
            // isDownloadFinished reads false again.
            store().putBoolean(KEY_DOWNLOAD_FINISHED, true);
        }

        public static void clearDownloadFinished() {
            store().remove(KEY_DOWNLOAD_FINISHED);
        }

        public static boolean hasRequestedBefore() {
            return store().getBoolean(KEY_REQUESTED_BEFORE, false);
        }

        public static void setRequestedBefore() {
            // Once set, the flag stays true until reset or clear removes it.
            store().putBoolean(KEY_REQUESTED_BEFORE, true);
        }

        public static String getPageId() {
            return getString(KEY_PAGE_ID);
        }

        public static String getRecommendSkuGuid() {
            return getString(KEY_RECOMMEND_SKU_GUID);
        }

        public static boolean isDebugLogEnabled() {
            return store().getBoolean(KEY_DEBUG_LOG, false);
        }

        public static boolean isLocationAllowed() {
            return store().getBoolean(KEY_LOCATION_ALLOWED, false);
        }

        public static boolean isRacingMode() {
            // Read from the main preferences file through PreferenceHelper, so reset does not
            // affect it.
            return PreferenceHelper.isRacingMode();
        }

        public static boolean isShowingSplashUpdate() {
            return store().getBoolean(KEY_SPLASH_UPDATE, false);
        }

        public static boolean hasCollageSetting() {
            // True whenever any non-empty collage setting text is stored; its content is not
            // checked.
            return !TextUtils.isEmpty(getString(KEY_COLLAGE_SETTING));
        }

        // ---- cached brand pages ----

        public static String getQrCodePageVersion() {
            // Each cached page keeps its version string under its own QL_ key; each clear method
            // removes the key, so the next get returns "" just as for a page never cached.
            return getString(KEY_QR_CODE_PAGE_VERSION);
        }

        public static void setQrCodePageVersion(String version) {
            store().putString(KEY_QR_CODE_PAGE_VERSION, version);
        }

        public static void clearQrCodePageVersion() {
            store().remove(KEY_QR_CODE_PAGE_VERSION);
        }

        public static String getSharePageVersion() {
            return getString(KEY_SHARE_PAGE_VERSION);
        }

        public static void setSharePageVersion(String version) {
            store().putString(KEY_SHARE_PAGE_VERSION, version);
        }

        public static void clearSharePageVersion() {
            store().remove(KEY_SHARE_PAGE_VERSION);
        }

        public static String getIbonPageVersion() {
            return getString(KEY_IBON_PAGE_VERSION);
        }

        public static void setIbonPageVersion(String version) {
            store().putString(KEY_IBON_PAGE_VERSION, version);
        }

        public static void clearIbonPageVersion() {
            store().remove(KEY_IBON_PAGE_VERSION);
        }

        public static String getExpiredBrandPageVersion() {
            return getString(KEY_EXPIRED_BRAND_PAGE_VERSION);
        }

        public static void setExpiredBrandPageVersion(String version) {
            store().putString(KEY_EXPIRED_BRAND_PAGE_VERSION, version);
        }

        public static void clearExpiredBrandPageVersion() {
            store().remove(KEY_EXPIRED_BRAND_PAGE_VERSION);
        }

        public static String getVirtualTryonFilterPageVersion() {
            return getString(KEY_VIRTUAL_TRYON_FILTER_PAGE_VERSION);
        }

        public static void setVirtualTryonFilterPageVersion(String version) {
            store().putString(KEY_VIRTUAL_TRYON_FILTER_PAGE_VERSION, version);
        }

        public static void clearVirtualTryonFilterPageVersion() {
            store().remove(KEY_VIRTUAL_TRYON_FILTER_PAGE_VERSION);
        }

        public static String getPromotionPageVersion(String guid) {
            // Each promotion GUID has its own version entry, built from the prefix as shown on the
            // key constant.
            return getString(KEY_PROMOTION_PAGE_VERSION_PREFIX + guid);
        }

        public static void setPromotionPageVersion(String guid, String version) {
            store().putString(KEY_PROMOTION_PAGE_VERSION_PREFIX + guid, version);
        }

        public static void clearPromotionPageVersion(String guid) {
            store().remove(KEY_PROMOTION_PAGE_VERSION_PREFIX + guid);
        }
    }

    /** The camera benchmark's stored result: size, fps, levels, and whether it was reported. */
    public static final class Benchmark {

        /**
         * BM_ keys lack the QL_ prefix, so the benchmark result survives leaving the brand mode;
         * only clear() removes it.
         */
        private static final String KEY_DONE = "BM_DONE";
        private static final String KEY_REPORT_PENDING = "BM_REPORT_PENDING";
        private static final String KEY_VERSION = "BM_VERSION";
        private static final String KEY_SOURCE = "BM_SOURCE";
        private static final String KEY_WIDTH = "BM_WIDTH";
        private static final String KEY_HEIGHT = "BM_HEIGHT";
        private static final String KEY_CPU_FPS = "BM_CPU_FPS";
        private static final String KEY_GPU_FPS = "BM_GPU_FPS";
        private static final String KEY_FRONT_LEVEL = "BM_FRONT_LEVEL";
        private static final String KEY_BACK_LEVEL = "BM_BACK_LEVEL";
        private static final String KEY_PORTRAIT_LEVEL = "BM_PORTRAIT_LEVEL";
        private static final String KEY_LANDSCAPE_LEVEL = "BM_LANDSCAPE_LEVEL";
        private static final String KEY_PREVIEW_LEVEL = "BM_PREVIEW_LEVEL";
        private static final String KEY_VIDEO_LEVEL = "BM_VIDEO_LEVEL";
        private static final String KEY_TIME = "BM_TIME";

        /** Frame rate the live camera aims at. */
        private static final float TARGET_FPS = 15F;

        private Benchmark() {
        }

        public static boolean isDone() {
            // False until markDone has run.
            return store().getBoolean(KEY_DONE, false);
        }

        public static boolean isBenchmarkDone() {
            return isDone();
        }

        public static boolean isCompleted() {
            return isDone();
        }

        public static void markDone() {
            // Sets the done flag, marks a report as pending and records the current time in
            // milliseconds in one editor batch. From then on every unreported-result check
            // (isReportPending, hasUnreportedResult, needsReport) is true until a clear call.
            store().edit().putBoolean(KEY_DONE, true).putBoolean(KEY_REPORT_PENDING, true)
                    .putLong(KEY_TIME, System.currentTimeMillis()).apply();
        }

        public static void setBenchmarkDone() {
            markDone();
        }

        public static void setCompleted() {
            markDone();
        }

        public static boolean isReportPending() {
            return store().getBoolean(KEY_REPORT_PENDING, false);
        }

        public static void clearReportPending() {
            // Writes false instead of removing the key; isDone is unchanged.
            store().putBoolean(KEY_REPORT_PENDING, false);
        }

        public static long getTime() {
            // The millisecond timestamp recorded by markDone, or 0 if it never ran.
            return store().getLong(KEY_TIME, 0L);
        }

        public static void setVersion(String version) {
            store().putString(KEY_VERSION, version);
        }

        public static void setSource(String source) {
            store().putString(KEY_SOURCE, source);
        }

        public static String getSource() {
            return store().getString(KEY_SOURCE, "");
        }

        public static DeviceSize getDeviceSize() {
            // Gives a 0 by 0 size when no benchmark size has been stored.
            return new DeviceSize(store().getInt(KEY_WIDTH, 0), store().getInt(KEY_HEIGHT, 0));
        }

        public static void setDeviceSize(DeviceSize size) {
            // The size must be non-null since its width and height are read; both are written in
            // one editor batch.
            store().edit().putInt(KEY_WIDTH, size.getWidth()).putInt(KEY_HEIGHT, size.getHeight()).apply();
        }

        public static DeviceSize getMaxResolution() {
            // Max resolution and preview size share the BM_WIDTH and BM_HEIGHT entries with the
            // device size, so setting any one of them changes what all three return.
            return getDeviceSize();
        }

        public static void setMaxResolution(DeviceSize size) {
            setDeviceSize(size);
        }

        public static DeviceSize getPreviewSize() {
            return getDeviceSize();
        }

        public static void setPreviewSize(DeviceSize size) {
            setDeviceSize(size);
        }

        public static void setResult(DeviceSize size, float cpuFps, float gpuFps) {
            // Size and frame rates are written in two separate editor batches, the size first.
            setDeviceSize(size);
            store().edit().putFloat(KEY_CPU_FPS, cpuFps).putFloat(KEY_GPU_FPS, gpuFps).apply();
        }

        public static float getCpuFps() {
            // Reads 0 until setResult has stored a value.
            return store().getFloat(KEY_CPU_FPS, 0F);
        }

        public static float getGpuFps() {
            return store().getFloat(KEY_GPU_FPS, 0F);
        }

        public static float getCpuBenchmark() {
            // The CPU benchmark and score getters return the CPU frame rate; getScore, like the
            // GPU getters, returns the GPU frame rate.
            return getCpuFps();
        }

        public static float getGpuBenchmark() {
            return getGpuFps();
        }

        public static float getCpuScore() {
            return getCpuFps();
        }

        public static float getGpuScore() {
            return getGpuFps();
        }

        public static float getScore() {
            return getGpuFps();
        }

        public static float getTargetFps() {
            return TARGET_FPS;
        }

        /** Share of the target frame rate the GPU reached, at most 1. */
        public static float getQuality() {
            // Example: a GPU rate of 12 gives 12 / 15 = 0.8; a rate of 30 gives 2, capped to 1;
            // with no stored result it returns 0.
            return Math.min(1F, getGpuFps() / TARGET_FPS);
        }

        public static void setFrontLevel(int level) {
            // The level setters store the given int with no range check.
            store().putInt(KEY_FRONT_LEVEL, level);
        }

        public static void setBackLevel(int level) {
            store().putInt(KEY_BACK_LEVEL, level);
        }

        public static void setPortraitLevel(int level) {
            store().putInt(KEY_PORTRAIT_LEVEL, level);
        }

        public static void setLandscapeLevel(int level) {
            store().putInt(KEY_LANDSCAPE_LEVEL, level);
        }

        public static void setPreviewLevel(int level) {
            store().putInt(KEY_PREVIEW_LEVEL, level);
        }

        public static void setVideoLevel(int level) {
            store().putInt(KEY_VIDEO_LEVEL, level);
        }

        public static int getLevel() {
            // Reads the front level entry, so it always equals getFrontLevel.
            return store().getInt(KEY_FRONT_LEVEL, 0);
        }

        public static int getFrontLevel() {
            return store().getInt(KEY_FRONT_LEVEL, 0);
        }

        public static int getBackLevel() {
            return store().getInt(KEY_BACK_LEVEL, 0);
        }
    }

    /** The benchmark as the AI camera reads it. */
    public static final class CameraSettings {

        private CameraSettings() {
        }

        public static boolean isBenchmarkDone() {
            // CameraSettings only forwards to Benchmark, so it shares the same stored keys and
            // flags.
            return Benchmark.isDone();
        }

        public static void markBenchmarkDone() {
            Benchmark.markDone();
        }

        public static void setBenchmarkVersion(String version) {
            Benchmark.setVersion(version);
        }

        public static DeviceSize getBenchmarkSize() {
            // getBenchmarkSize and getDeviceModelSize both read the BM_WIDTH and BM_HEIGHT
            // entries.
            return Benchmark.getDeviceSize();
        }

        public static void setBenchmarkSize(DeviceSize size) {
            Benchmark.setDeviceSize(size);
        }

        public static DeviceSize getDeviceModelSize() {
            return Benchmark.getDeviceSize();
        }

        public static float getPreviewFps() {
            // Returns the CPU frame rate, not the GPU one.
            return Benchmark.getCpuFps();
        }

        public static void setBenchmarkResult(DeviceSize size, float cpuFps, float gpuFps) {
            Benchmark.setResult(size, cpuFps, gpuFps);
        }

        public static void setFrontCameraLevel(int level) {
            Benchmark.setFrontLevel(level);
        }

        public static void setBackCameraLevel(int level) {
            Benchmark.setBackLevel(level);
        }
    }

    /** The benchmark state as the camera screens read it. */
    public static final class Companion {

        private Companion() {
        }

        public static boolean isBenchmarkDone() {
            // Same BM_DONE flag as every other benchmark-done check.
            return Benchmark.isDone();
        }
    }

    /** The benchmark state as the launch report reads it. */
    public static final class QuickLaunchState {

        private QuickLaunchState() {
        }

        public static boolean isBenchmarkDone() {
            return Benchmark.isDone();
        }

        public static boolean hasUnreportedResult() {
            // True from markDone until markResultReported or any other clearReportPending caller
            // runs.
            return Benchmark.isReportPending();
        }

        public static void markResultReported() {
            Benchmark.clearReportPending();
        }

        public static int getGpuLevel() {
            // Returns the stored front level through Benchmark.getLevel.
            return Benchmark.getLevel();
        }

        public static long getBenchmarkTime() {
            return Benchmark.getTime();
        }
    }

    /** The benchmark result as the live camera presenter and capabilities read it. */
    public static final class Prefs {

        private Prefs() {
        }

        public static boolean hasBenchmarkResult() {
            return Benchmark.isDone();
        }

        public static boolean needsReport() {
            return Benchmark.isReportPending();
        }

        public static void markReported() {
            Benchmark.clearReportPending();
        }

        public static float getResult() {
            // The GPU frame rate stored by setResult.
            return Benchmark.getGpuFps();
        }

        public static long getDuration() {
            // Returns the wall-clock milliseconds recorded by markDone.
            return Benchmark.getTime();
        }

        public static float getFrontPreviewResolution() {
            // The stored int level is widened to float, so level 2 reads as 2.0.
            return Benchmark.getFrontLevel();
        }

        public static float getBackPreviewResolution() {
            return Benchmark.getBackLevel();
        }
    }

    /** Quick-launch state as the skin care screen reads it. */
    public static final class Holder {

        /**
         * Holder has no fields; its instance methods read the store directly, so any Holder gives
         * the same answers.
         */
        Holder() {
        }

        public boolean isBenchmarked() {
            return Benchmark.isDone();
        }

        public boolean isQuickLaunch() {
            // True only while the brand mode is applied and a benchmark report is still pending;
            // clearQuickLaunch clears the pending flag, so this turns false even though the brand
            // mode stays on.
            return QuickLaunchSettings.isEnabled() && Benchmark.isReportPending();
        }

        public String getId() {
            // getId and getLaunchBrandId both reparse the stored brand settings on each call.
            return QuickLaunchSettings.getBrandId();
        }

        public String getSource() {
            // The benchmark source string stored by Benchmark.setSource; "" if none was stored.
            return Benchmark.getSource();
        }

        public void clearQuickLaunch() {
            Benchmark.clearReportPending();
        }

        public boolean isEnabled() {
            return QuickLaunchSettings.isEnabled();
        }

        public String getLaunchBrandId() {
            return QuickLaunchSettings.getBrandId();
        }

        public boolean isDismissed() {
            // A raw key with no QL_ prefix, so reset leaves it; false when absent.
            return store().getBoolean("SAVE_TO_LOOK_DISMISSED", false);
        }
    }

    /**
     * Shared Holder instance for callers that expect an object rather than static methods.
     */
    public static final Holder INSTANCE = new Holder();

    /**
     * Same object as INSTANCE, so both names read the same state.
     */
    public static final Holder settings = INSTANCE;

    /** A feature launch queued by quick launch, reported once the camera opens. */
    public static final class Pending {

        /**
         * PENDING_ keys lack the QL_ prefix, so reset keeps a queued feature; Pending.clear
         * removes both entries.
         */
        private static final String KEY_FEATURE_NAME = "PENDING_FEATURE_NAME";
        private static final String KEY_FEATURE_TYPE = "PENDING_FEATURE_TYPE";

        private Pending() {
        }

        public static boolean isEnabled() {
            // Reports the brand mode, not whether a feature is queued; hasValue answers that.
            return QuickLaunchSettings.isEnabled();
        }

        public static boolean hasValue() {
            // Looks only at the feature name, so a stored type with an empty name still counts as
            // nothing queued.
            return !TextUtils.isEmpty(getFeatureName());
        }

        public static String getFeatureName() {
            return store().getString(KEY_FEATURE_NAME, "");
        }

        public static String getFeatureType() {
            return store().getString(KEY_FEATURE_TYPE, "");
        }

        public static void clear() {
            // Both entries are removed together, so hasValue is false afterwards.
            store().remove(KEY_FEATURE_NAME);
            store().remove(KEY_FEATURE_TYPE);
        }
    }

    public static final class BrandSettings {

        private BrandSettings() {
        }

        public static boolean isBrandEnabled() {
            // The brand-applied flag through QuickLaunchSettings.isEnabled.
            return QuickLaunchSettings.isEnabled();
        }

        public static String getWatermarkUri() {
            // Returns the QL_ watermark path, not the top-level CONSULTATION_WATERMARK_URI entry.
            return QuickLaunchSettings.getWatermarkPath();
        }
    }

    public static final class Consultation {

        private Consultation() {
        }

        public static boolean isEnabled() {
            // The brand-applied flag through QuickLaunchSettings.isEnabled.
            return QuickLaunchSettings.isEnabled();
        }
    }

    public static final class ConsultationMode {

        private ConsultationMode() {
        }

        public static boolean isEnabled() {
            // The brand-applied flag through QuickLaunchSettings.isEnabled.
            return QuickLaunchSettings.isEnabled();
        }
    }

    public static final class LaunchState {

        private LaunchState() {
        }

        public static boolean isQuickLaunch() {
            // The brand-applied flag through QuickLaunchSettings.isEnabled.
            return QuickLaunchSettings.isEnabled();
        }
    }

    public static final class DeviceSettings {

        private DeviceSettings() {
        }

        public static String getDeviceId() {
            // Raw key outside every prefix group; "" when absent, and only clear() removes it.
            return store().getString("DEVICE_ID", "");
        }
    }

    public static final class Flags {

        private Flags() {
        }

        public static boolean isAlternateNameEnabled() {
            // The brand-applied flag through QuickLaunchSettings.isEnabled.
            return QuickLaunchSettings.isEnabled();
        }
    }

    /** Query parameters the brand mode adds to SKU and makeup tree requests. */
    public static final class SkuSettings {

        private SkuSettings() {
        }

        public static String getQueryParam() {
            // The parameter is the first parsed brand id, so it is "" when no brand settings are
            // stored or none parse.
            return QuickLaunchSettings.getBrandId();
        }

        public static boolean isTestMode() {
            // Raw key with no QL_ prefix, false when absent, so reset does not turn it off.
            return store().getBoolean("SKU_TEST_MODE", false);
        }
    }

    public static final class TreeSettings {

        private TreeSettings() {
        }

        public static String getQuery() {
            // Same value as SkuSettings.getQueryParam, the first parsed brand id or "".
            return QuickLaunchSettings.getBrandId();
        }
    }
}
