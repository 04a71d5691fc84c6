package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.text.TextUtils;

import com.pf.common.utility.PreferenceStore;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network results kept in the "BannerAdUnitCache" preferences, one slot per constant. Each slot
 * holds its stored text, the time of its last query and the time of its last update; a slot is
 * due for a new query, or expired, once its period has passed since that time.
 */
public final class BannerAdUnitCache {

    private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);

    /** The launcher banner list being shown, and the one fetched ahead to replace it. */
    public static final BannerAdUnitCache CURRENT = new BannerAdUnitCache("CURRENT", ONE_DAY);
    public static final BannerAdUnitCache NEXT = new BannerAdUnitCache("NEXT", ONE_DAY);
    /** The launcher banner list of consultation mode. */
    public static final BannerAdUnitCache CONSULTATION = new BannerAdUnitCache("CONSULTATION", ONE_DAY);
    /** The launcher banner lists of racing mode. */
    public static final BannerAdUnitCache RACING_CURRENT = new BannerAdUnitCache("RACING_CURRENT", ONE_DAY);
    public static final BannerAdUnitCache RACING_NEXT = new BannerAdUnitCache("RACING_NEXT", ONE_DAY);
    /** The shop-the-look unit items. */
    public static final BannerAdUnitCache SHOP_THE_LOOK = new BannerAdUnitCache("SHOP_THE_LOOK", ONE_DAY);
    /** The tutorial post ids of the hair dye panel. */
    public static final BannerAdUnitCache tutorialPosts = new BannerAdUnitCache("TUTORIAL_POSTS", ONE_DAY);
    /** The shop list response the makeup collections are read from. */
    public static final BannerAdUnitCache makeupCollectionSource = new BannerAdUnitCache("MAKEUP_COLLECTION_SOURCE", ONE_DAY);

    /** The sku status list of the metadata cache. */
    public static final JsonValue SKU_STATUS = new JsonValue("SKU_STATUS", ONE_DAY);

    /** The stored shop list version and the makeup collection payloads read from it. */
    public static final StringValue makeupCollectionResponse = new StringValue("MAKEUP_COLLECTION_RESPONSE", ONE_DAY);
    public static final StringValue makeupCollectionPayloads = new StringValue("MAKEUP_COLLECTION_PAYLOADS", ONE_DAY);
    /** The promotion collection list and the promotion collections it names. */
    public static final StringValue PROMOTION_COLLECTION_LIST = new StringValue("PROMOTION_COLLECTION_LIST", ONE_DAY);
    public static final StringValue PROMOTION_COLLECTIONS = new StringValue("PROMOTION_COLLECTIONS", ONE_DAY);

    private static volatile PreferenceStore preferences;

    private static PreferenceStore store() {
        if (preferences == null) {
            synchronized (BannerAdUnitCache.class) {
                if (preferences == null) {
                    preferences = new PreferenceStore("BannerAdUnitCache");
                }
            }
        }
        return preferences;
    }

    private static boolean isPeriodPassed(long time, long period) {
        return time <= 0 || System.currentTimeMillis() - time >= period;
    }

    private final String valueKey;
    private final String itemListKey;
    private final String queryTimeKey;
    private final String updateTimeKey;
    private final long period;

    private BannerAdUnitCache(String key, long period) {
        valueKey = key;
        itemListKey = key + "_ITEM_LIST";
        queryTimeKey = key + "_QUERY_TIME";
        updateTimeKey = key + "_UPDATE_TIME";
        this.period = period;
    }

    /** The stored text, "" when none. */
    public String get() {
        return store().getString(valueKey, "");
    }

    public void put(String value) {
        store().putString(valueKey, value);
    }

    /** Drops everything the slot holds. */
    public void clear() {
        store().edit()
                .remove(valueKey)
                .remove(itemListKey)
                .remove(queryTimeKey)
                .remove(updateTimeKey)
                .apply();
    }

    public void updateQueryTime() {
        store().putLong(queryTimeKey, System.currentTimeMillis());
    }

    /** The time of the last query, or null when the slot was never queried. */
    public Date getLastQueryDate() {
        final long time = store().getLong(queryTimeKey, 0L);
        return time > 0 ? new Date(time) : null;
    }

    /** The last query is older than the period. */
    public boolean isOutdated() {
        final long time = store().getLong(queryTimeKey, 0L);
        return time > 0 && isPeriodPassed(time, period);
    }

    /** Never queried, or the last query is older than the period. */
    public boolean needQuery() {
        return isPeriodPassed(store().getLong(queryTimeKey, 0L), period);
    }

    public void clearItemList() {
        store().remove(itemListKey);
    }

    public void setItemList(JSONArray itemList) {
        store().putString(itemListKey, itemList.toString());
        updateQueryTime();
    }

    /** The stored item list, or null when none is stored or it cannot be read. */
    public JSONArray getItemList() {
        final String text = store().getString(itemListKey, "");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Never updated, or the last update is older than the period. */
    public boolean isExpired() {
        return isPeriodPassed(store().getLong(updateTimeKey, 0L), period);
    }

    /** The stored JSON document, or null when none is stored or it cannot be read. */
    public JSONObject getJson() {
        return parseObject(get());
    }

    public void save(JSONObject json) {
        put(json.toString());
    }

    public void markUpdated() {
        store().putLong(updateTimeKey, System.currentTimeMillis());
    }

    private static JSONObject parseObject(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** One JSON document with the time it was last updated. */
    public static final class JsonValue {
        private final String valueKey;
        private final String updateTimeKey;
        private final long period;

        private JsonValue(String key, long period) {
            valueKey = key;
            updateTimeKey = key + "_UPDATE_TIME";
            this.period = period;
        }

        public void setValue(JSONObject value) {
            store().putString(valueKey, value.toString());
        }

        /** The stored document, or null when none is stored or it cannot be read. */
        public JSONObject getValue() {
            return parseObject(store().getString(valueKey, ""));
        }

        public void markUpdated() {
            store().putLong(updateTimeKey, System.currentTimeMillis());
        }

        public boolean isExpired() {
            return isPeriodPassed(store().getLong(updateTimeKey, 0L), period);
        }

        public void clear() {
            store().edit().remove(valueKey).remove(updateTimeKey).apply();
        }

        /** Clears and waits until it is written. */
        public boolean clearNow() {
            return store().edit().remove(valueKey).remove(updateTimeKey).commit();
        }
    }

    /** One text that is set in memory and written with the time of the write by save. */
    public static final class StringValue {
        private final String valueKey;
        private final String updateTimeKey;
        private final long period;
        private String value;

        private StringValue(String key, long period) {
            valueKey = key;
            updateTimeKey = key + "_UPDATE_TIME";
            this.period = period;
        }

        public synchronized void setValue(String value) {
            this.value = value;
        }

        /** The value set last, else the stored one, "" when none. */
        public synchronized String getValue() {
            return value != null ? value : store().getString(valueKey, "");
        }

        public synchronized void save() {
            store().edit()
                    .putString(valueKey, value != null ? value : "")
                    .putLong(updateTimeKey, System.currentTimeMillis())
                    .apply();
        }

        public boolean isExpired() {
            return isPeriodPassed(store().getLong(updateTimeKey, 0L), period);
        }
    }
}
