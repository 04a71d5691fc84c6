package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.text.TextUtils;

import com.pf.common.utility.PreferenceStore;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Periodic caches kept in the "PeriodicCache" preferences: each constant holds one stored text
 * and the time it was saved. A cache is invalid when nothing was saved, when it was invalidated,
 * or when its period has passed since the save.
 */
public final class AppFlags {

    private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);

    public static final PeriodicCache AD_UNIT_LIST = new PeriodicCache("AD_UNIT_LIST", ONE_DAY);
    public static final PeriodicCache AD_UNIT_CONTENT = new PeriodicCache("AD_UNIT_CONTENT", ONE_DAY);
    public static final PeriodicCache NATIVE_AD = new PeriodicCache("NATIVE_AD", ONE_DAY);
    public static final PeriodicCache YCS_TILE = new PeriodicCache("YCS_TILE", ONE_DAY);
    public static final PeriodicCache YMK_LAUNCHER_LIVE_BANNER = new PeriodicCache("YMK_LAUNCHER_LIVE_BANNER", ONE_DAY);
    public static final PeriodicCache INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE = new PeriodicCache("INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE", ONE_DAY);
    public static final PeriodicCache INPLACE_MAKEUP_COLLECTION = new PeriodicCache("INPLACE_MAKEUP_COLLECTION", ONE_DAY);
    public static final PeriodicCache INPLACE_MAKEUP_COLLECTION_METADATA = new PeriodicCache("INPLACE_MAKEUP_COLLECTION_METADATA", ONE_DAY);
    public static final PeriodicCache TOP_N_MAKEUP_COLLECTION = new PeriodicCache("TOP_N_MAKEUP_COLLECTION", ONE_DAY);
    public static final PeriodicCache TOP_N_MAKEUP_COLLECTION_METADATA = new PeriodicCache("TOP_N_MAKEUP_COLLECTION_METADATA", ONE_DAY);
    public static final PeriodicCache BC_POST = new PeriodicCache("BC_POST", ONE_DAY);
    /** The sku ids of the product previews. */
    public static final PeriodicCache productPreviewFlag = new PeriodicCache("PRODUCT_PREVIEW", ONE_DAY);
    /** The makeup data of the image utilities. */
    public static final PeriodicCache FeatureFlag = new PeriodicCache("MAKEUP_DATA", ONE_DAY);

    private static volatile PreferenceStore preferences;

    private static PreferenceStore store() {
        if (preferences == null) {
            synchronized (AppFlags.class) {
                if (preferences == null) {
                    preferences = new PreferenceStore("PeriodicCache");
                }
            }
        }
        return preferences;
    }

    private AppFlags() {
    }

    public static final class PeriodicCache {
        private final String valueKey;
        private final String timeKey;
        private final long period;

        private PeriodicCache(String key, long period) {
            valueKey = key;
            timeKey = key + "_SAVED_TIME";
            this.period = period;
        }

        /** Stores the text with the time of the save. */
        public void save(String value) {
            store().edit()
                    .putString(valueKey, value)
                    .putLong(timeKey, System.currentTimeMillis())
                    .apply();
        }

        /** The stored text, "" when none. */
        public String getValue() {
            return store().getString(valueKey, "");
        }

        /** The stored text as a JSON array, or null when none is stored or it cannot be read. */
        public JSONArray getJsonArray() {
            final String value = getValue();
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            try {
                return new JSONArray(value);
            } catch (JSONException e) {
                return null;
            }
        }

        public boolean isInvalid() {
            final long time = store().getLong(timeKey, 0L);
            return time <= 0 || System.currentTimeMillis() - time >= period;
        }

        /** The stored text stays, but the cache counts as invalid until the next save. */
        public void invalidate() {
            store().remove(timeKey);
        }

        public void clearCache() {
            store().edit().remove(valueKey).remove(timeKey).apply();
        }
    }
}
