/*
 * Reads and writes the app's named settings in the shared PreferenceStore, one fixed key per
 * accessor. Most methods make a single get or put with a default chosen per setting. Lists are
 * stored as JSON string arrays through getList and setList. Per-item settings append an id or enum
 * name to a prefix key. A few setters write one value under two keys so that two readers see it.
 * The nested LookHistoryStore keeps a separate guid list for each advisor id on the same list
 * helpers.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's named settings, kept in {@link PreferenceStore}. Flags default to the plain
 * behaviour; developer options (fps/cpu overlays and the like) default to off.
 */
public final class PreferenceHelper {

    /**
     * One Gson instance is shared by every list and SKU conversion. Gson keeps no per-call state,
     * so a new one is not needed per call.
     */
    private static final Gson GSON = new Gson();

    /**
     * These strings are the names the values are persisted under. Renaming one leaves the earlier
     * stored value unread, and its getter then falls back to its default.
     */
    private static final String KEY_COLLECTION_ORDER = "COLLECTION_ORDER";
    private static final String KEY_HAS_SEEN_MY_LOOKS = "HAS_SEEN_MY_LOOKS";
    private static final String KEY_MAKEUP_ITEM_METADATA_CACHE = "MAKEUP_ITEM_METADATA_CACHE";
    private static final String KEY_INIT_RESPONSE_JSON = "INIT_RESPONSE_JSON";
    private static final String KEY_COLLECTION_GUIDS = "COLLECTION_GUIDS";
    private static final String KEY_LIVE_LOOK_RED_DOT = "LIVE_LOOK_RED_DOT";
    private static final String KEY_LIVE_LOOK_SINGLE_RED_DOT = "LIVE_LOOK_SINGLE_RED_DOT";
    private static final String KEY_COUNTRY_CODE = "COUNTRY_CODE";
    private static final String KEY_LIVE_BRAND_CLICKED = "LIVE_BRAND_CLICKED";
    /**
     * Keys ending in an underscore are prefixes: an id or enum name is appended for each entry,
     * e.g. "AD_SHOWN_COUNT_" + "home" gives the key "AD_SHOWN_COUNT_home".
     */
    private static final String KEY_BRAND_CLICKED_PREFIX = "BRAND_CLICKED_";
    private static final String KEY_SERIES_LOGO_PATHS = "SERIES_LOGO_PATHS";
    private static final String KEY_CUSTOMER_LOGO_PATHS = "CUSTOMER_LOGO_PATHS";
    /**
     * The constant name and the stored string differ. getSeriesLogoUrls and setSkuSeriesImageUrls
     * both go through this one key.
     */
    private static final String KEY_SERIES_LOGO_URLS = "SKU_SERIES_IMAGE_URLS";
    private static final String KEY_FACE_TRACK = "FACE_TRACK_ENABLED";
    private static final String KEY_BEAUTY_FILTER = "BEAUTY_FILTER_ENABLED";
    private static final String KEY_LOCATION_REQUESTED = "LOCATION_REQUESTED";
    private static final String KEY_SKIN_SMOOTH = "SKIN_SMOOTH_ENABLED";
    private static final String KEY_PREMIUM_TAB_CLICKED = "PREMIUM_TAB_CLICKED";
    private static final String KEY_LAST_LIVE_CATEGORY = "LAST_LIVE_CATEGORY";
    private static final String KEY_FAVORITE_LOOKS_RED_DOT = "FAVORITE_LOOKS_RED_DOT";
    private static final String KEY_FAVORITE_LOOKS_NEW_ADDED = "FAVORITE_LOOKS_NEW_ADDED";
    private static final String KEY_COLOR_EFFECT_MODE = "COLOR_EFFECT_MODE";
    private static final String KEY_STATUS_TIMESTAMP = "STATUS_TIMESTAMP";
    private static final String KEY_RESET_STATE = "RESET_STATE";
    private static final String KEY_HAS_RATED = "HAS_RATED";
    private static final String KEY_IBON_INFO = "IBON_INFO";
    private static final String KEY_IBON_SHARE_INFO = "IBON_SHARE_INFO";
    private static final String KEY_FOUNDATION_INTENSITY = "FOUNDATION_INTENSITY";
    private static final String KEY_PREVIEW_OPTION = "PREVIEW_OPTION_ENABLED";
    private static final String KEY_BACK_CAMERA = "CAMERA_SETTING_CAMERA_FACING_BACK";
    private static final String KEY_FACE_RESHAPER_INTENSITY = "FACE_RESHAPER_INTENSITY";
    private static final String KEY_EYE_ENLARGER_INTENSITY = "EYE_ENLARGER_INTENSITY";
    private static final String KEY_BEAUTIFYING = "IS_BEAUTIFYING";
    private static final String KEY_WATERMARK = "WATERMARK_ENABLED";
    private static final String KEY_SHOWN_LAUNCHER_BANNER_IDS = "SHOWN_LAUNCHER_BANNER_IDS";
    private static final String KEY_LAUNCHER_BANNER_LAST_SEEN_ID = "LAUNCHER_BANNER_LAST_SEEN_ID";
    private static final String KEY_LAUNCHER_BANNER_RACING_MODE = "LAUNCHER_BANNER_RACING_MODE";
    private static final String KEY_PHOTO_QUALITY = "PHOTO_QUALITY";
    private static final String KEY_RESET_QUALITY = "NEED_RESET_QUALITY";
    private static final String KEY_AD_SHOWN_COUNT_PREFIX = "AD_SHOWN_COUNT_";
    private static final String KEY_COLLAGE_TEMPLATE_SETTING = "COLLAGE_TEMPLATE_SETTING";
    private static final String KEY_COLLAGES = "COLLAGES";
    private static final String KEY_CM_DEVICE_STATUS = "CM_DEVICE_STATUS_CORRECT";
    private static final String KEY_FILM_CATEGORY_LAST_MODIFIED_PREFIX = "FILM_CATEGORY_LAST_MODIFIED_";
    private static final String KEY_FILM_LIST_END_PREFIX = "FILM_LIST_END_";
    private static final String KEY_BEAUTY_CATEGORY_LAST_MODIFIED_PREFIX = "BEAUTY_CATEGORY_LAST_MODIFIED_";
    private static final String KEY_BEAUTY_FILM_TOTAL_COUNT_PREFIX = "BEAUTY_FILM_TOTAL_COUNT_";
    private static final String KEY_CATEGORY_TIMESTAMP_PREFIX = "CATEGORY_TIMESTAMP_";
    private static final String KEY_HTML_PACK_URL = "HTML_PACK_URL";
    private static final String KEY_IBON_HTML_PACK_URL = "IBON_HTML_PACK_URL";
    private static final String KEY_INPLACE_PROMOTE_COLLECTION = "INPLACE_PROMOTE_COLLECTION";
    private static final String KEY_LAST_ACCOUNT_ID = "LAST_ACCOUNT_ID";
    private static final String KEY_LAST_NOTIFICATION_TIME = "LAST_NOTIFICATION_TIME";
    private static final String KEY_LIPSTICK_CATEGORY_HINT_COUNT = "LIPSTICK_CATEGORY_HINT_COUNT";
    private static final String KEY_LIPSTICK_CATEGORY_CLICKED = "LIPSTICK_CATEGORY_CLICKED";
    private static final String KEY_NOTICE_LAST_MODIFIED = "NOTICE_LAST_MODIFIED";
    private static final String KEY_NOTICE_TIMESTAMP = "NOTICE_TIMESTAMP";
    private static final String KEY_RECENT_SHOP_ITEMS = "RECENT_SHOP_ITEMS";
    private static final String KEY_LAST_CALL_TIME = "LAST_CALL_TIME";
    private static final String KEY_VERSION_CODE = "VERSION_CODE";
    private static final String KEY_SKIN_CARE_INTRO = "SKIN_CARE_INTRO";
    private static final String KEY_SKU_PREFERENCE = "SKU_PREFERENCE";
    private static final String KEY_TEMPLATE_VERSION = "TEMPLATE_VERSION";
    private static final String KEY_UPGRADE_NOTICE_COUNT = "UPGRADE_NOTICE_COUNT";
    private static final String KEY_UPGRADE_NOTICE_TIME = "UPGRADE_NOTICE_TIME";
    private static final String KEY_USER_PAGE_ENTER_TIMES_PREFIX = "USER_PAGE_ENTER_TIMES_";
    private static final String KEY_RECENT_BADGE_PREFIX = "RECENT_BADGE_";
    private static final String KEY_HAS_CONSULTED_PREFIX = "HAS_CONSULTED_";
    private static final String KEY_SEEN_PREMIUM_COLLECTIONS = "HAS_SEEN_PREMIUM_COLLECTIONS";
    private static final String KEY_ACNE_TUTORIAL_SHOWN = "ACNE_TUTORIAL_SHOWN";
    private static final String KEY_SOUND_WARNING_SHOWN = "SOUND_WARNING_SHOWN";
    private static final String KEY_ALTERNATE_MODE = "ALTERNATE_MODE_ENABLED";
    private static final String KEY_COUNTDOWN_SOUND = "COUNTDOWN_SOUND_ENABLED";
    private static final String KEY_PREVIEW_FLAG = "PREVIEW_FLAG_ENABLED";
    private static final String KEY_SHOW_CPU = "SHOW_CPU_ENABLED";
    private static final String KEY_SHOW_FPS = "SHOW_FPS_ENABLED";
    private static final String KEY_SHOW_GPU = "SHOW_GPU_ENABLED";
    private static final String KEY_DEVICE_CLASS_COMPUTED = "DEVICE_CLASS_COMPUTED";
    private static final String KEY_SUPPORTED_DEVICE = "SUPPORTED_DEVICE";
    private static final String KEY_PUSH_ENABLED = "PUSH_ENABLED";
    private static final String KEY_POPUP_DISMISSED = "POPUP_DISMISSED";
    private static final String KEY_TRY_MORE_HINT_DISMISSED = "TRY_MORE_HINT_DISMISSED";
    private static final String KEY_RATE_US_SHOWN = "RATE_US_SHOWN";
    private static final String KEY_RATE_US_COUNT = "RATE_US_COUNT";
    private static final String KEY_COLLECTION_SETTING_PREFIX = "COLLECTION_SETTING_";
    private static final String KEY_AI_CAM_FIRST_USE = "AI_CAM_FIRST_USE";
    private static final String KEY_BARCODE_LAUNCH = "BARCODE_LAUNCH";
    private static final String KEY_CUSTOM_LOOK_SAVED = "CUSTOM_LOOK_SAVED";
    private static final String KEY_FAVORITE_LOOK_ADDED = "FAVORITE_LOOK_ADDED";
    private static final String KEY_FAVORITE_LOOK_USED = "FAVORITE_LOOK_USED";
    private static final String KEY_HAS_FAVORITE_LOOK = "HAS_FAVORITE_LOOK";
    private static final String KEY_SHOW_FAVORITE_BADGE = "SHOW_FAVORITE_BADGE";
    private static final String KEY_HAIR_CAM_LAUNCHED = "HAIR_CAM_LAUNCHED";
    private static final String KEY_FEATURE_ROOM_ACTIONS = "FEATURE_ROOM_ACTIONS";
    private static final String KEY_TARGET_ACTION = "TARGET_ACTION";
    private static final String KEY_PAGE_KEY = "PAGE_KEY";
    private static final String KEY_SYNC_DATA = "SYNC_DATA";
    private static final String KEY_COLLECTION_METADATA = "COLLECTION_METADATA";
    private static final String KEY_LOOK_HISTORY_PREFIX = "LOOK_HISTORY_";

    private PreferenceHelper() {
    }

    /**
     * Exposes the same store the helpers use, for callers that need keys not wrapped here.
     */
    public static PreferenceStore getInstance() {
        return PreferenceStore.getInstance();
    }

    /**
     * The store is looked up on each call rather than kept in a field.
     */
    private static PreferenceStore store() {
        return PreferenceStore.getInstance();
    }

    /**
     * Returns a new list on every call. An empty stored value, JSON that parses to null, or JSON
     * Gson cannot read all come back as an empty list, never null.
     */
    private static List<String> getList(String key) {
        String json = store().getString(key, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            List<String> list = GSON.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
            // A stored "null" parses to null, hence the fallback.
            return list != null ? list : new ArrayList<String>();
        } catch (RuntimeException e) {
            // Gson throws a runtime exception when the value is not a JSON string array. It is
            // read as empty instead of failing the caller.
            return new ArrayList<>();
        }
    }

    private static void setList(String key, Collection<String> values) {
        // Copying into an ArrayList lets any collection be written, e.g. a LinkedHashSet {"a","b"}
        // becomes ["a","b"] in iteration order. A null collection writes "[]".
        store().putString(key, GSON.toJson(values != null ? new ArrayList<>(values) : Collections.<String>emptyList()));
    }

    // ---- raw key/value access ----

    public static boolean getBoolean(String key, boolean defValue) {
        // The raw accessors use the key exactly as given, with no prefix, so they reach the same
        // entries as the named methods when passed the same string.
        return store().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        store().putBoolean(key, value);
    }

    /**
     * Same write as setBoolean; both spellings end in putBoolean.
     */
    public static void putBoolean(String key, boolean value) {
        store().putBoolean(key, value);
    }

    public static int getInt(String key, int defValue) {
        return store().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        store().putInt(key, value);
    }

    /** Adds one to the stored int (starting from defValue). */
    public static void increaseInt(String key, int defValue) {
        // Reads then writes. With the key absent and defValue 0, the stored value becomes 1; the
        // next call makes it 2. At Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE.
        store().putInt(key, store().getInt(key, defValue) + 1);
    }

    public static float getFloat(String key, float defValue) {
        return store().getFloat(key, defValue);
    }

    /**
     * Goes through edit().putFloat().apply() rather than a put helper on the store.
     */
    public static void put(String key, float value) {
        store().edit().putFloat(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return store().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        store().putString(key, value);
    }

    public static void clear() {
        store().clear();
    }

    /**
     * Does the same as clear(): every key in the store is dropped, so every getter here returns
     * its default afterwards.
     */
    public static void resetAll() {
        store().clear();
    }

    // ---- looks and collections ----

    public static List<String> getCollectionOrder() {
        // Written by setCollectionGuids together with the collection guid list.
        return getList(KEY_COLLECTION_ORDER);
    }

    public static boolean hasSeenMyLooks() {
        return store().getBoolean(KEY_HAS_SEEN_MY_LOOKS, false);
    }

    public static String getMakeupItemMetadataCache() {
        return store().getString(KEY_MAKEUP_ITEM_METADATA_CACHE, "");
    }

    /**
     * Accepts any object. Only a Collection yields entries; anything else, including null, stores
     * an empty list.
     */
    public static void setCollectionGuids(Object guids) {
        List<String> values = new ArrayList<>();
        if (guids instanceof Collection) {
            for (Object guid : (Collection<?>) guids) {
                // Null elements are skipped rather than stored as "null".
                if (guid != null) {
                    // String.valueOf turns non-String guids into text, e.g. 42 becomes "42".
                    values.add(String.valueOf(guid));
                }
            }
        }
        // The same list goes under both keys, so the collection order always matches the last guid
        // list given.
        setList(KEY_COLLECTION_ORDER, values);
        setList(KEY_COLLECTION_GUIDS, values);
    }

    public static void setCollectionMetadata(String json) {
        // The same JSON is also written as the makeup item metadata cache, which
        // getMakeupItemMetadataCache reads back.
        store().putString(KEY_COLLECTION_METADATA, json);
        store().putString(KEY_MAKEUP_ITEM_METADATA_CACHE, json);
    }

    public static void removeCollectionSetting(String lookId) {
        // Removes only the entry for this look id; settings of other looks keep their own prefixed
        // keys.
        store().remove(KEY_COLLECTION_SETTING_PREFIX + lookId);
    }

    public static List<String> getInplacePromoteCollection() {
        return getList(KEY_INPLACE_PROMOTE_COLLECTION);
    }

    public static boolean hasSeenPremiumCollections() {
        return store().getBoolean(KEY_SEEN_PREMIUM_COLLECTIONS, false);
    }

    public static void setLiveLookRedDot(boolean value) {
        store().putBoolean(KEY_LIVE_LOOK_RED_DOT, value);
    }

    public static void setLiveLookSingleRedDot(boolean value) {
        store().putBoolean(KEY_LIVE_LOOK_SINGLE_RED_DOT, value);
    }

    public static boolean isFavoriteLooksRedDotEnabled() {
        return store().getBoolean(KEY_FAVORITE_LOOKS_RED_DOT, false);
    }

    public static void setFavoriteLooksRedDotEnabled(boolean value) {
        store().putBoolean(KEY_FAVORITE_LOOKS_RED_DOT, value);
    }

    public static void setFavoriteLooksNewAdded(boolean value) {
        store().putBoolean(KEY_FAVORITE_LOOKS_NEW_ADDED, value);
    }

    public static void setFavoriteLookAdded(boolean value) {
        store().putBoolean(KEY_FAVORITE_LOOK_ADDED, value);
    }

    public static void setFavoriteLookUsed(boolean value) {
        store().putBoolean(KEY_FAVORITE_LOOK_USED, value);
    }

    public static void setHasFavoriteLook(boolean value) {
        store().putBoolean(KEY_HAS_FAVORITE_LOOK, value);
    }

    public static void setShowFavoriteBadge(boolean value) {
        store().putBoolean(KEY_SHOW_FAVORITE_BADGE, value);
    }

    public static void setCustomLookSaved(boolean value) {
        store().putBoolean(KEY_CUSTOM_LOOK_SAVED, value);
    }

    // ---- init response, country, logos ----

    public static String getInitResponseJson() {
        // Defaults to "{}" so a JSON object parser reading it gets an empty object rather than an
        // empty string.
        return store().getString(KEY_INIT_RESPONSE_JSON, "{}");
    }

    public static void setInitResponseJson(String json) {
        store().putString(KEY_INIT_RESPONSE_JSON, json);
    }

    public static String getCountryCode() {
        // Empty string when no country code has been stored.
        return store().getString(KEY_COUNTRY_CODE, "");
    }

    public static String getSeriesLogoPaths() {
        return store().getString(KEY_SERIES_LOGO_PATHS, "");
    }

    public static void setSeriesLogoPaths(String value) {
        store().putString(KEY_SERIES_LOGO_PATHS, value);
    }

    public static String getCustomerLogoPaths() {
        return store().getString(KEY_CUSTOMER_LOGO_PATHS, "");
    }

    public static void setCustomerLogoPaths(String value) {
        store().putString(KEY_CUSTOMER_LOGO_PATHS, value);
    }

    public static String getSeriesLogoUrls() {
        return store().getString(KEY_SERIES_LOGO_URLS, "");
    }

    public static void setSkuSeriesImageUrls(String value) {
        store().putString(KEY_SERIES_LOGO_URLS, value);
    }

    public static void setLiveBrandClicked(boolean value) {
        store().putBoolean(KEY_LIVE_BRAND_CLICKED, value);
    }

    public static void setBrandClicked(BeautyMode mode, boolean value) {
        // One flag per beauty mode, keyed by the enum name. A null mode throws a
        // NullPointerException at mode.name().
        store().putBoolean(KEY_BRAND_CLICKED_PREFIX + mode.name(), value);
    }

    public static boolean isBrandClicked(BeautyMode mode) {
        // False for any mode whose flag was never written.
        return store().getBoolean(KEY_BRAND_CLICKED_PREFIX + mode.name(), false);
    }

    public static String getIbonInfo() {
        // setIbonInfo writes this key and the share key with the same URL, so both getters return
        // the same value after it.
        return store().getString(KEY_IBON_INFO, "");
    }

    public static String getIbonShareInfo() {
        return store().getString(KEY_IBON_SHARE_INFO, "");
    }

    /** The ibon page (its html pack) the preference sync gives: the ibon share row and page use it. */
    public static void setIbonInfo(String htmlPackUrl) {
        store().putString(KEY_IBON_INFO, htmlPackUrl);
        store().putString(KEY_IBON_SHARE_INFO, htmlPackUrl);
    }

    public static String getHtmlPackUrl() {
        return store().getString(KEY_HTML_PACK_URL, "");
    }

    public static void setHtmlPackUrl(String url) {
        store().putString(KEY_HTML_PACK_URL, url);
    }

    public static void removeIbonHtmlPackUrl() {
        // Only the ibon pack URL key is removed; the general HTML pack URL stays.
        store().remove(KEY_IBON_HTML_PACK_URL);
    }

    public static String getCollageTemplateSetting() {
        return store().getString(KEY_COLLAGE_TEMPLATE_SETTING, "");
    }

    public static List<String> getCollages() {
        return getList(KEY_COLLAGES);
    }

    public static void setCollages(List<String> collages) {
        // Stored as a JSON array through setList; a null list stores an empty array.
        setList(KEY_COLLAGES, collages);
    }

    public static void setSyncData(String data) {
        store().putString(KEY_SYNC_DATA, data);
    }

    // ---- live camera ----

    public static boolean isFaceTrackEnabled() {
        // The three live camera filters default to on when their key is absent.
        return store().getBoolean(KEY_FACE_TRACK, true);
    }

    public static boolean isBeautyFilterEnabled() {
        return store().getBoolean(KEY_BEAUTY_FILTER, true);
    }

    public static boolean isSkinSmoothEnabled() {
        return store().getBoolean(KEY_SKIN_SMOOTH, true);
    }

    public static boolean isFirstLocationRequest() {
        // Inverted flag: true until markLocationRequested has stored true.
        return !store().getBoolean(KEY_LOCATION_REQUESTED, false);
    }

    public static void markLocationRequested() {
        store().putBoolean(KEY_LOCATION_REQUESTED, true);
    }

    public static boolean isPreviewOptionEnabled() {
        return store().getBoolean(KEY_PREVIEW_OPTION, false);
    }

    public static boolean isBackCameraSelected() {
        // False, the front camera, until a back camera selection is stored.
        return store().getBoolean(KEY_BACK_CAMERA, false);
    }

    public static void setBackCameraSelected(boolean back) {
        store().putBoolean(KEY_BACK_CAMERA, back);
    }

    public static int getFaceReshaperIntensity() {
        return store().getInt(KEY_FACE_RESHAPER_INTENSITY, 0);
    }

    public static int getEyeEnlargerIntensity() {
        return store().getInt(KEY_EYE_ENLARGER_INTENSITY, 0);
    }

    public static boolean isPremiumTabClicked() {
        return store().getBoolean(KEY_PREMIUM_TAB_CLICKED, false);
    }

    public static void setPremiumTabClicked(boolean value) {
        store().putBoolean(KEY_PREMIUM_TAB_CLICKED, value);
    }

    public static void setLastLiveCategory(LiveCategoryCtrl.LiveCategory category) {
        // A null category is stored as an empty string rather than left unchanged.
        store().putString(KEY_LAST_LIVE_CATEGORY, category != null ? category.name() : "");
    }

    public static void setColorEffectMode(IBeautyFilter2.EffectMode mode) {
        // A null mode is stored as an empty string, like setLastLiveCategory.
        store().putString(KEY_COLOR_EFFECT_MODE, mode != null ? mode.name() : "");
    }

    public static boolean isFoundationIntensitySet() {
        // Checks presence rather than value, because getFoundationIntensity returns 0 both for a
        // stored 0 and for a missing key.
        return store().contains(KEY_FOUNDATION_INTENSITY);
    }

    public static int getFoundationIntensity() {
        return store().getInt(KEY_FOUNDATION_INTENSITY, 0);
    }

    public static boolean isLipstickCategoryClicked() {
        return store().getBoolean(KEY_LIPSTICK_CATEGORY_CLICKED, false);
    }

    public static void setLipstickCategoryClicked(boolean value) {
        store().putBoolean(KEY_LIPSTICK_CATEGORY_CLICKED, value);
    }

    public static int getLipstickCategoryHintCount() {
        return store().getInt(KEY_LIPSTICK_CATEGORY_HINT_COUNT, 0);
    }

    public static void increaseLipstickCategoryHintCount() {
        // Counts from 0, so the first call stores 1.
        increaseInt(KEY_LIPSTICK_CATEGORY_HINT_COUNT, 0);
    }

    public static void setAiCamFirstUse(boolean value) {
        store().putBoolean(KEY_AI_CAM_FIRST_USE, value);
    }

    public static void setHairCamLaunched(boolean value) {
        store().putBoolean(KEY_HAIR_CAM_LAUNCHED, value);
    }

    public static void setBarcodeLaunchPreference(boolean value) {
        store().putBoolean(KEY_BARCODE_LAUNCH, value);
    }

    // ---- skin care camera (developer overlays default off) ----

    public static boolean isAlternateModeEnabled() {
        // The developer options that follow default to off.
        return store().getBoolean(KEY_ALTERNATE_MODE, false);
    }

    public static boolean isCountdownSoundEnabled() {
        // Unlike the developer overlays around it, the countdown sound defaults to on.
        return store().getBoolean(KEY_COUNTDOWN_SOUND, true);
    }

    public static boolean isPreviewFlagEnabled() {
        return store().getBoolean(KEY_PREVIEW_FLAG, false);
    }

    public static boolean isShowCpuEnabled() {
        return store().getBoolean(KEY_SHOW_CPU, false);
    }

    public static boolean isShowFpsEnabled() {
        return store().getBoolean(KEY_SHOW_FPS, false);
    }

    public static boolean isShowGpuEnabled() {
        return store().getBoolean(KEY_SHOW_GPU, false);
    }

    public static boolean hasShownAcneTutorial() {
        return store().getBoolean(KEY_ACNE_TUTORIAL_SHOWN, false);
    }

    public static void setAcneTutorialShown(boolean value) {
        store().putBoolean(KEY_ACNE_TUTORIAL_SHOWN, value);
    }

    public static boolean hasShownSoundWarning() {
        return store().getBoolean(KEY_SOUND_WARNING_SHOWN, false);
    }

    public static void setSoundWarningShown(boolean value) {
        store().putBoolean(KEY_SOUND_WARNING_SHOWN, value);
    }

    public static ABTestController.ABTestSkinCareIntro getSkinCareIntro() {
        // A missing key yields UNDEFINED's name, which valueOf maps straight back.
        String value = store().getString(KEY_SKIN_CARE_INTRO, ABTestController.ABTestSkinCareIntro.UNDEFINED.name());
        try {
            return ABTestController.ABTestSkinCareIntro.valueOf(value);
        } catch (IllegalArgumentException e) {
            // A stored name that no longer matches any constant also reads as UNDEFINED.
            return ABTestController.ABTestSkinCareIntro.UNDEFINED;
        }
    }

    public static ABTestController.ABTestSkinCareIntro getSkincareIntroSetting() {
        // Same result as getSkinCareIntro.
        return getSkinCareIntro();
    }

    // ---- beautify and export ----

    /** Marks that a beautify run has started; cleared by {@link #markBeautifyFinished()}. */
    public static void markBeautifyStarted() {
        // Written with commit(), like markBeautifyFinished. A stored true means a run was started
        // and its finish was never marked.
        store().edit().putBoolean(KEY_BEAUTIFYING, true).commit();
    }

    public static void markBeautifyFinished() {
        store().edit().putBoolean(KEY_BEAUTIFYING, false).commit();
    }

    public static boolean isWatermarkEnabled() {
        // Defaults to off when the key is absent.
        return store().getBoolean(KEY_WATERMARK, false);
    }

    public static PhotoQuality getPhotoQuality() {
        // Empty when absent, which skips valueOf and returns HIGH.
        String value = store().getString(KEY_PHOTO_QUALITY, "");
        if (!TextUtils.isEmpty(value)) {
            try {
                return PhotoQuality.valueOf(value);
            } catch (IllegalArgumentException ignored) {
                // falls through to the default
            }
        }
        // Reached for a missing value or for a name valueOf rejects, e.g. a quality constant that
        // no longer exists.
        return PhotoQuality.HIGH;
    }

    public static void setPhotoQuality(PhotoQuality quality) {
        // Stores the enum name; a null quality throws a NullPointerException here.
        store().putString(KEY_PHOTO_QUALITY, quality.name());
    }

    public static boolean needResetQuality() {
        return store().getBoolean(KEY_RESET_QUALITY, false);
    }

    public static void clearResetQualityFlag() {
        store().putBoolean(KEY_RESET_QUALITY, false);
    }

    /** Writes the current photo quality back, so a freshly reset value is kept. */
    public static void applyPhotoQuality() {
        // With no stored quality, this writes "HIGH" explicitly. An unknown stored name is
        // replaced by "HIGH" as well.
        setPhotoQuality(getPhotoQuality());
    }

    // ---- launcher banner and ads ----

    public static void addShownLauncherBannerIds(String... bannerIds) {
        // The LinkedHashSet drops duplicates and keeps first-seen order. With ["a","b"] stored and
        // a call with ("b","c"), ["a","b","c"] is written.
        Set<String> ids = new LinkedHashSet<>(getList(KEY_SHOWN_LAUNCHER_BANNER_IDS));
        ids.addAll(Arrays.asList(bannerIds));
        setList(KEY_SHOWN_LAUNCHER_BANNER_IDS, ids);
        // With no arguments the list is rewritten unchanged and the last-seen id is left as it
        // was; the guard also avoids index -1.
        if (bannerIds.length > 0) {
            // The last argument becomes the last-seen id, "c" in the example above.
            store().putString(KEY_LAUNCHER_BANNER_LAST_SEEN_ID, bannerIds[bannerIds.length - 1]);
        }
    }

    public static void clearShownLauncherBannerIds() {
        // Leaves the last-seen id and racing mode in place; resetLauncherBannerState clears all
        // three.
        store().remove(KEY_SHOWN_LAUNCHER_BANNER_IDS);
    }

    public static List<String> getShownLauncherBannerIds() {
        return getList(KEY_SHOWN_LAUNCHER_BANNER_IDS);
    }

    public static String getLauncherBannerLastSeenId() {
        return store().getString(KEY_LAUNCHER_BANNER_LAST_SEEN_ID, "");
    }

    public static boolean getLauncherBannerRacingMode() {
        return store().getBoolean(KEY_LAUNCHER_BANNER_RACING_MODE, false);
    }

    public static void setLauncherBannerRacingMode(boolean racingMode) {
        store().putBoolean(KEY_LAUNCHER_BANNER_RACING_MODE, racingMode);
    }

    public static boolean isRacingMode() {
        // Same value as getLauncherBannerRacingMode.
        return getLauncherBannerRacingMode();
    }

    public static void resetLauncherBannerState() {
        // Removing the keys makes the getters return their defaults: an empty list, an empty id
        // and false.
        store().remove(KEY_SHOWN_LAUNCHER_BANNER_IDS);
        store().remove(KEY_LAUNCHER_BANNER_LAST_SEEN_ID);
        store().remove(KEY_LAUNCHER_BANNER_RACING_MODE);
    }

    public static int getAdShownCount(String adUnit) {
        // One counter per ad unit, defaulting to 0. resetAdUnit removes the key, so the count
        // reads 0 again.
        return store().getInt(KEY_AD_SHOWN_COUNT_PREFIX + adUnit, 0);
    }

    public static void resetAdUnit(String adUnit) {
        store().remove(KEY_AD_SHOWN_COUNT_PREFIX + adUnit);
    }

    // ---- network cache timestamps ----

    public static void setCategoryTimestamp(String key, long timestamp) {
        // One timestamp per category, keyed by the prefix plus the given key.
        store().putLong(KEY_CATEGORY_TIMESTAMP_PREFIX + key, timestamp);
    }

    public static void setStatusTimestamp(long timestamp) {
        store().putLong(KEY_STATUS_TIMESTAMP, timestamp);
    }

    public static void setResetState(String state) {
        store().putString(KEY_RESET_STATE, state);
    }

    public static long getFilmCategoryLastModified(String id, long defValue) {
        // The caller supplies the default returned when this film category has no stored value.
        return store().getLong(KEY_FILM_CATEGORY_LAST_MODIFIED_PREFIX + id, defValue);
    }

    public static void setFilmCategoryLastModified(String id, long lastModified) {
        store().putLong(KEY_FILM_CATEGORY_LAST_MODIFIED_PREFIX + id, lastModified);
    }

    public static long getFilmListEnd(long startId, long defValue) {
        // The long id is appended as decimal text, e.g. startId 42 gives "FILM_LIST_END_42".
        return store().getLong(KEY_FILM_LIST_END_PREFIX + startId, defValue);
    }

    public static void setFilmListEnd(long startId, long lastModified) {
        store().putLong(KEY_FILM_LIST_END_PREFIX + startId, lastModified);
    }

    public static void removeBeautyCategoryLastModified(String categoryId) {
        store().remove(KEY_BEAUTY_CATEGORY_LAST_MODIFIED_PREFIX + categoryId);
    }

    public static void removeBeautyFilmTotalCount(long categoryId) {
        // The long id forms the key the same way, e.g. 7 gives "BEAUTY_FILM_TOTAL_COUNT_7".
        store().remove(KEY_BEAUTY_FILM_TOTAL_COUNT_PREFIX + categoryId);
    }

    public static long getNoticeLastModified(long defValue) {
        return store().getLong(KEY_NOTICE_LAST_MODIFIED, defValue);
    }

    public static void setNoticeLastModified(long lastModified) {
        store().putLong(KEY_NOTICE_LAST_MODIFIED, lastModified);
    }

    public static void setNoticeTimestamp(long timestamp) {
        store().putLong(KEY_NOTICE_TIMESTAMP, timestamp);
    }

    public static float getTemplateVersion(float defValue) {
        return store().getFloat(KEY_TEMPLATE_VERSION, defValue);
    }

    public static void setTemplateVersion(float version) {
        // Written through edit().putFloat().apply(), the same path as put.
        store().edit().putFloat(KEY_TEMPLATE_VERSION, version).apply();
    }

    public static int getSavedVersionCode(int defValue) {
        return store().getInt(KEY_VERSION_CODE, defValue);
    }

    public static void saveVersionCode(int versionCode) {
        store().putInt(KEY_VERSION_CODE, versionCode);
    }

    public static SkuPreference getSkuPreference() {
        // Empty when absent, which goes straight to the empty preference below.
        String json = store().getString(KEY_SKU_PREFERENCE, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                SkuPreference preference = GSON.fromJson(json, SkuPreference.class);
                // A stored "null" parses to null and also falls through.
                if (preference != null) {
                    return preference;
                }
            } catch (RuntimeException ignored) {
                // falls through to an empty preference
            }
        }
        // Callers always get a SkuPreference; an absent, null or unparsable value gives one built
        // on an empty set.
        return new SkuPreference(Collections.<String>emptySet());
    }

    public static void setSkuPreference(SkuPreference preference) {
        // Gson writes a null preference as "null", which getSkuPreference reads back as the empty
        // preference.
        store().putString(KEY_SKU_PREFERENCE, GSON.toJson(preference));
    }

    // ---- account, notifications, rating ----

    public static String getLastAccountId() {
        return store().getString(KEY_LAST_ACCOUNT_ID, "");
    }

    public static void setLastAccountId(String accountId) {
        store().putString(KEY_LAST_ACCOUNT_ID, accountId);
    }

    public static String getLastNotificationTime() {
        return store().getString(KEY_LAST_NOTIFICATION_TIME, "");
    }

    public static boolean isPushEnabled() {
        // Push defaults to on until setPushEnabled stores false.
        return store().getBoolean(KEY_PUSH_ENABLED, true);
    }

    public static void setPushEnabled(boolean enabled) {
        store().putBoolean(KEY_PUSH_ENABLED, enabled);
    }

    public static boolean isNotificationEnabled() {
        // Same value as isPushEnabled.
        return isPushEnabled();
    }

    public static String getRecentShopItems() {
        // Defaults to "[]" so a JSON array parser gets an empty array.
        return store().getString(KEY_RECENT_SHOP_ITEMS, "[]");
    }

    public static void setRecentShopItems(String json) {
        store().putString(KEY_RECENT_SHOP_ITEMS, json);
    }

    public static long getUpgradeNoticeCount() {
        return store().getLong(KEY_UPGRADE_NOTICE_COUNT, 0L);
    }

    public static void increaseUpgradeNoticeCount() {
        // Read and write are separate steps: a count of 2 becomes 3.
        store().putLong(KEY_UPGRADE_NOTICE_COUNT, getUpgradeNoticeCount() + 1);
    }

    public static long getUpgradeNoticeTime() {
        return store().getLong(KEY_UPGRADE_NOTICE_TIME, 0L);
    }

    public static void setUpgradeNoticeTime(long time) {
        store().putLong(KEY_UPGRADE_NOTICE_TIME, time);
    }

    public static boolean isTryMoreCamSeen() {
        // Reads the dismissed flag set by setTryMoreHintDismissed; false until that is stored.
        return store().getBoolean(KEY_TRY_MORE_HINT_DISMISSED, false);
    }

    public static void setTryMoreHintDismissed(boolean dismissed) {
        store().putBoolean(KEY_TRY_MORE_HINT_DISMISSED, dismissed);
    }

    public static void setHasRated(boolean rated) {
        store().putBoolean(KEY_HAS_RATED, rated);
    }

    public static void markRateUsShown() {
        store().putBoolean(KEY_RATE_US_SHOWN, true);
    }

    public static void setRateUsCount(int count) {
        store().putInt(KEY_RATE_US_COUNT, count);
    }

    /** Counts one more rate-us offer. */
    public static void saveRateUsState() {
        // Starts from 0, so the first call stores 1. shouldShowRateUs does not read this count.
        store().putInt(KEY_RATE_US_COUNT, store().getInt(KEY_RATE_US_COUNT, 0) + 1);
    }

    /** Rate-us is offered once: to a user who has neither rated nor been offered it. */
    public static boolean shouldShowRateUs() {
        // Once either the rated or the shown flag is stored true, this stays false until the store
        // is cleared.
        return !store().getBoolean(KEY_HAS_RATED, false)
                && !store().getBoolean(KEY_RATE_US_SHOWN, false);
    }

    // ---- video consultation ----

    public static boolean getDefaultCmDeviceStatus() {
        // Defaults to true when no status has been stored.
        return store().getBoolean(KEY_CM_DEVICE_STATUS, true);
    }

    public static void setCmDeviceStatusCorrect(boolean correct) {
        store().putBoolean(KEY_CM_DEVICE_STATUS, correct);
    }

    /** The red dot is hidden on the day of the last call. */
    public static long getRedDotTime() {
        // Returns the time stored by setLastCallTime, or 0 when no call has been recorded.
        return store().getLong(KEY_LAST_CALL_TIME, 0L);
    }

    public static void setLastCallTime(long time) {
        store().putLong(KEY_LAST_CALL_TIME, time);
    }

    public static boolean isPopupDismissed() {
        return store().getBoolean(KEY_POPUP_DISMISSED, false);
    }

    public static void setPopupDismissed(boolean dismissed) {
        store().putBoolean(KEY_POPUP_DISMISSED, dismissed);
    }

    public static int getUserPageEnterTimes(long userId) {
        // One counter per user id, stored under the prefix plus the id, defaulting to 0.
        return store().getInt(KEY_USER_PAGE_ENTER_TIMES_PREFIX + userId, 0);
    }

    public static void updateUserPageEnterTimes(long userId) {
        // Adds one to this user's counter, starting from 0.
        increaseInt(KEY_USER_PAGE_ENTER_TIMES_PREFIX + userId, 0);
    }

    public static boolean hasRecentBadge(long userId) {
        // One badge flag per user id, false until set.
        return store().getBoolean(KEY_RECENT_BADGE_PREFIX + userId, false);
    }

    public static void setRecentBadge(long userId, boolean visible) {
        store().putBoolean(KEY_RECENT_BADGE_PREFIX + userId, visible);
    }

    public static void setHasConsulted(long accountId, boolean consulted) {
        // One flag per account id under its own prefixed key.
        store().putBoolean(KEY_HAS_CONSULTED_PREFIX + accountId, consulted);
    }

    // ---- device class ----

    public static boolean isDeviceClassComputed() {
        // Both the presence check and the value must hold: only a stored true counts.
        return store().contains(KEY_DEVICE_CLASS_COMPUTED) && store().getBoolean(KEY_DEVICE_CLASS_COMPUTED, false);
    }

    public static void setDeviceClassComputed() {
        store().putBoolean(KEY_DEVICE_CLASS_COMPUTED, true);
    }

    public static boolean isSupportedDevice() {
        // Devices are treated as supported until setSupportedDevice stores false.
        return store().getBoolean(KEY_SUPPORTED_DEVICE, true);
    }

    public static void setSupportedDevice(boolean supported) {
        store().putBoolean(KEY_SUPPORTED_DEVICE, supported);
    }

    // ---- result page ----

    public static void setTargetAction(String action) {
        store().putString(KEY_TARGET_ACTION, action);
    }

    public static void setFeatureRoomActions(List<String> actions) {
        // Stored as a JSON array; getFeatureRoomActions returns a new list, empty when nothing is
        // stored.
        setList(KEY_FEATURE_ROOM_ACTIONS, actions);
    }

    public static String getTargetAction() {
        return store().getString(KEY_TARGET_ACTION, "");
    }

    public static List<String> getFeatureRoomActions() {
        return getList(KEY_FEATURE_ROOM_ACTIONS);
    }

    public static String getPageKey() {
        return store().getString(KEY_PAGE_KEY, "");
    }

    public static void setPageKey(String pageKey) {
        store().putString(KEY_PAGE_KEY, pageKey);
    }

    /** Looks a beauty advisor saved for a consultation client, by advisor id. */
    public static final class LookHistoryStore {

        private LookHistoryStore() {
        }

        /**
         * Each advisor id has its own JSON list under the prefix plus the id. The list is empty
         * for an advisor with nothing stored.
         */
        public static List<String> getLookIds(long baId) {
            return getList(KEY_LOOK_HISTORY_PREFIX + baId);
        }

        public static void bindLook(long baId, String lookId) {
            List<String> ids = getLookIds(baId);
            // Keeps each look id at most once per advisor. Binding "x" to ["x"] writes nothing;
            // binding "y" writes ["x","y"].
            if (!ids.contains(lookId)) {
                ids.add(lookId);
                // Needs the mutable list getList returns, since the id was added to it in place.
                setList(KEY_LOOK_HISTORY_PREFIX + baId, ids);
            }
        }

        public static void removeLookId(long baId, String lookId) {
            List<String> ids = getLookIds(baId);
            // List.remove drops the first match only. The store is written only when something was
            // removed.
            if (ids.remove(lookId)) {
                setList(KEY_LOOK_HISTORY_PREFIX + baId, ids);
            }
        }
    }
}
