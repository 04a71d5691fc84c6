/*
 * Reads the result of an upload from one flat JSON object into final fields. Every field uses an
 * opt accessor, so a missing key gives a default instead of an exception. The defaults are 0 for
 * class_id, NaN for conf and an empty string for text fields.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponse {
    private final JSONObject json;
    public final int classId;
    public final double confidence;
    public final String guid;
    public final String patternGuid;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;

    public UploadResponse(String json) throws IOException, JSONException {
        this.json = new JSONObject(json);
        classId = this.json.optInt("class_id");
        // optDouble returns NaN when "conf" is absent or not numeric.
        confidence = this.json.optDouble("conf");
        guid = this.json.optString("look_guid");
        patternGuid = parsePatternId(this.json);
        skuType = this.json.optString("sku_type");
        skuGuid = this.json.optString("sku_guid");
        skuItemGuid = this.json.optString("sku_item_guid");
    }

    private static String parsePatternId(JSONObject json) {
        final String patternId = json.optString("pattern_id");
        // A pattern_id reading "null" in any letter case becomes an empty string. For example,
        // "NULL" gives "", while "p1" passes through unchanged.
        return "null".equalsIgnoreCase(patternId) ? "" : patternId;
    }
}
