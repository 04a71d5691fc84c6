/*
 * Keeps, for each status type, a cached JSON object and the time it was last modified, in a
 * preference store of its own. Each constant owns one store named from its key. The cached JSON is
 * saved under the same name as the store, and the date is saved under the key plus a suffix.
 * StaleCacheCleaner deletes those same key names from the app's shared PreferenceHelper store, and
 * a flag in a separate legacy store records whether that has been done.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.pf.common.utility.PreferenceStore;

import java.util.List;

import org.json.JSONObject;

public enum ModifiedDateCacheUtils {

    /* VALUES */
    LUXURY_STATUS("LuxuryCustomerStatus"),
    CUSTOMER_STATUS("CustomerStatus"),
    BRAND_SKU_STATUS("BrandSkuStatus");

    private static final PreferenceStore legacyPreferences = new PreferenceStore("ModifiedDateCacheOldKey");
    private static final String OLD_KEYS_REMOVED = "OLD_KEYS_REMOVED";

    private final PreferenceStore preferences;
    private final String cachePreferenceKey;
    private final String modifiedDateKay;

    ModifiedDateCacheUtils(final String key) {
        preferences = new PreferenceStore("ModifiedDateCache_" + key);
        cachePreferenceKey = "ModifiedDateCache_" + key;
        modifiedDateKay = key + "_LAST_MODIFIED_DATE";
    }

    public void setModifiedDate(final long date) {
        preferences.putLong(modifiedDateKay, date);
    }

    public long getModifiedDate() {
        // Returns 0 when no date was ever stored, or after removeModifiedDate or removeCache.
        return preferences.getLong(modifiedDateKay, 0);
    }

    public void setCache(final JSONObject jsonCache) {
        // A null jsonCache throws NullPointerException before anything is written.
        preferences.putString(cachePreferenceKey, jsonCache.toString());
    }

    public JSONObject getCache() {
        return com.pf.common.utility.JsonUtils.parseObject(preferences.getString(cachePreferenceKey, ""));
    }

    public void removeModifiedDate() {
        preferences.removeKeys(ImmutableList.of(modifiedDateKay));
    }

    /**
     * Clears the cached JSON together with its date, so getModifiedDate drops back to 0 along with
     * the cache.
     */
    public void removeCache() {

        preferences.removeKeys(Lists.newArrayList(
                cachePreferenceKey,
                modifiedDateKay
        ));

    }


    /**
     * False until markOldKeysRemoved has run once; the flag lives in its own store, so removeCache
     * does not reset it.
     */
    public static boolean isOldKeysRemoved() {
        return legacyPreferences.getBoolean(OLD_KEYS_REMOVED, false);
    }

    public static void markOldKeysRemoved() {
        legacyPreferences.putBoolean(OLD_KEYS_REMOVED, true);
    }


    public static final class StaleCacheCleaner {
        public static void clearStaleCache() {
            PreferenceHelper.getInstance().removeKeys(collectStaleKeys());
        }

        /**
         * Builds the names a constant would use: BrandSkuStatus yields
         * ModifiedDateCache_BrandSkuStatus and BrandSkuStatus_LAST_MODIFIED_DATE. The list repeats
         * the constants' keys and stays in step with them only while the two match.
         */
        private static Iterable<String> collectStaleKeys() {
            List<String> LEGACY_KEYS = ImmutableList.of(
                    "LuxuryCustomerStatus",
                    "CustomerStatus",
                    "BrandSkuStatus"
            );


            final ImmutableList.Builder<String> builder = ImmutableList.builder();
            for (String key : LEGACY_KEYS){
                builder.add("ModifiedDateCache_" + key);
                builder.add(key + "_LAST_MODIFIED_DATE");
            }
            return builder.build();
        }
    }
}
