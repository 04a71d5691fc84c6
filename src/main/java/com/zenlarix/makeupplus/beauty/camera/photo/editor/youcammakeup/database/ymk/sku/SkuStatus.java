package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku;

import org.json.JSONObject;

/**
 * The SKU status of one brand as the cache status reports it: the brand id and when its SKUs
 * last changed.
 */
public class SkuStatus {
    private final String id;
    private final long lastModified;

    public SkuStatus(final JSONObject json) {
        this.id = json.optString("id");
        this.lastModified = json.optLong("lastModified");
    }

    public String getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }
}
