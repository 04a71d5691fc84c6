/*
 * Wraps a parsed JSON object and reads the category's id, name and modification time from it on
 * each call, so the getters and the text that toJson writes come from the same object.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of the beauty category list (categoryId, name, lastModified), keeping its JSON.
 */
public class BeautyCategory {
    private final JSONObject json;

    public BeautyCategory(final JSONObject json) {
        this.json = json;
    }

    public BeautyCategory(final String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * optLong yields 0 when categoryId is absent or not a number, so a missing id cannot be told
     * apart from an id of 0.
     */
    public long getId() {
        return json.optLong("categoryId");
    }

    public String getName() {
        return json.optString("name");
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    public String toJson() {
        return json.toString();
    }
}
