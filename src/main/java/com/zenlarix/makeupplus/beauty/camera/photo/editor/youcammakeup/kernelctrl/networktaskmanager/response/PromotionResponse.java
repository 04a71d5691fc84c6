package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion pages by id, read with org.json from the "results" array. Each page keeps its own
 * JSON object so it can be cached and read back one by one.
 */
public class PromotionResponse extends JsonBaseResponse {
    private final Map<String, PromotionPage> pages = new HashMap<>();

    public PromotionResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        JSONArray results = json.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                PromotionPage page = new PromotionPage(results.getJSONObject(i));
                pages.put(page.id, page);
            }
        }
    }

    /**
     * Null when the reply has no page with this id.
     */
    public PromotionPage getPage(String id) {
        return pages.get(id);
    }

    public static class PromotionPage {
        public final JSONObject json;
        public final String id;
        public final String path;

        public PromotionPage(JSONObject json) {
            this.json = json;
            this.id = json.optString("id");
            this.path = json.optString("path");
        }
    }

    /**
     * Pages by id, from the cache or from a reply.
     */
    public static class PromotionPageMap {
        private final Map<String, PromotionPage> pages;

        private PromotionPageMap(Map<String, PromotionPage> pages) {
            this.pages = Collections.unmodifiableMap(new HashMap<>(pages));
        }

        public static PromotionPageMap of(Map<String, PromotionPage> pages) {
            return new PromotionPageMap(pages);
        }

        public static PromotionPageMap from(PromotionResponse response) {
            return new PromotionPageMap(response.pages);
        }

        /**
         * Null when there is no page with this id.
         */
        public PromotionPage getValue(String id) {
            return pages.get(id);
        }
    }
}
