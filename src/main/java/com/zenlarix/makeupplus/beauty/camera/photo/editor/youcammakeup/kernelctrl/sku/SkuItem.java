package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;

import org.json.JSONObject;

/**
 * One SKU of a metadata reply: its parsed metadata and the JSON entry (with its status) it was
 * read from, as SkuMetadataManager stores them.
 */
public final class SkuItem {
    private final JSONObject statusJson;
    private final SkuMetadata metadata;

    public SkuItem(JSONObject statusJson, SkuMetadata metadata) {
        this.statusJson = statusJson;
        this.metadata = metadata;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getStatusJson() {
        return statusJson;
    }
}
