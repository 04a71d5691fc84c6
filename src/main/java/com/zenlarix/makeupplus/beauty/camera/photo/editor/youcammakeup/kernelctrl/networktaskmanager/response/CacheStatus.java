/*
 * Reads the service status from the inherited json object on demand: each getter looks up its own
 * key on every call and builds a new result each time, so nothing is cached. Missing numbers read
 * as 0, missing nested objects as null, and missing arrays as empty lists. The SKU status can be
 * taken as the raw array, stored, and later turned into objects with parseSkuStatusList, which
 * getSkuStatusList also uses.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MKCategoryV2Status;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuStatus;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service status: when each kind of cached data last changed on the server. Missing parts
 * give 0 times, empty lists and null status objects.
 */
public class CacheStatus extends JsonBaseResponse {

    public CacheStatus(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }

    /**
     * Builds a new list on each call. Entries that are not JSON objects are skipped, and an entry
     * whose CategoryInfo constructor throws is logged and left out, so one bad entry does not lose
     * the others.
     */
    public Collection<CategoryInfo> getCategoryInfos() {
        List<CategoryInfo> infos = new ArrayList<>();
        JSONArray array = json.optJSONArray("categoryList");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // An entry that cannot be read is left out.
                try {
                    infos.add(new CategoryInfo(item));
                } catch (Exception e) {
                    Log.e("CacheStatus", "category info parsing failed: " + item, e);
                }
            }
        }
        return infos;
    }

    /**
     * optLong gives 0 when the key is missing or not a number; the other timestamp and version
     * getters below do the same.
     */
    public long getBeautyCategoryLastModified() {
        return json.optLong("beautyCategoryLastModified");
    }

    public long getBeautyTipTimestamp() {
        return json.optLong("beautyTipTimestamp");
    }

    public long getExtraTimestamp() {
        return json.optLong("extraTimestamp");
    }

    public long getBrandOrderVersion() {
        return json.optLong("brandOrderVersion");
    }

    public long getSkuSetVersion() {
        return json.optLong("skuSetVersion");
    }

    /**
     * Null when the reply has no noticeStatus object.
     */
    public NoticeStatus getNoticeStatus() {
        JSONObject o = json.optJSONObject("noticeStatus");
        return o != null ? new NoticeStatus(o) : null;
    }

    /**
     * Null when the reply has no mkTreeStatus object.
     */
    public MKTreeStatus getTreeStatus() {
        JSONObject o = json.optJSONObject("mkTreeStatus");
        return o != null ? new MKTreeStatus(o) : null;
    }

    /**
     * Null when the reply has no mkCategoryV2Status object.
     */
    public MKCategoryV2Status getCategoryV2Status() {
        JSONObject o = json.optJSONObject("mkCategoryV2Status");
        return o != null ? new MKCategoryV2Status(o) : null;
    }

    /**
     * The SKU status block as received, so it can be stored and read back with
     * parseSkuStatusList.
     */
    public JSONArray getSkuStatusArray() {
        JSONArray array = json.optJSONArray("skuStatus");
        // When the key is missing, a new empty array is returned each time and is not put into
        // json.
        return array != null ? array : new JSONArray();
    }

    /**
     * All or nothing: if any entry is not a JSON object, parseSkuStatusList throws and the whole
     * result is an empty list. For example, [{...}, 5] fails at index 1 and gives an empty list,
     * not one item.
     */
    public List<SkuStatus> getSkuStatusList() {
        try {
            return parseSkuStatusList(getSkuStatusArray());
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Reads "skuStatusLastModified", the time that goes with the SKU status block, 0 when missing.
     */
    public long getLastModified() {
        return json.optLong("skuStatusLastModified");
    }

    /**
     * Static so it can read an array stored earlier from getSkuStatusArray. getJSONObject throws
     * JSONException on the first entry that is not an object, and no partial list is returned.
     */
    public static List<SkuStatus> parseSkuStatusList(JSONArray array) throws JSONException {
        List<SkuStatus> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(new SkuStatus(array.getJSONObject(i)));
        }
        return list;
    }

    public static class NoticeStatus {
        private final long updatedAt;

        NoticeStatus(JSONObject o) {
            // 0 when the key is missing.
            updatedAt = o.optLong("updatedAt");
        }

        public long getUpdatedAt() {
            return updatedAt;
        }
    }

    public static class MKTreeStatus {
        private final long timestamp;

        MKTreeStatus(JSONObject o) {
            // 0 when the key is missing.
            timestamp = o.optLong("timestamp");
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
