package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A makeup category of the category list (categoryId, name, version), with the flag telling
 * whether its version changed since it was last stored.
 */
public class MakeupCategory {
    private final JSONObject json;
    private boolean changed;

    public MakeupCategory(final JSONObject json) {
        this.json = json;
        this.changed = json.optBoolean("changed");
    }

    public MakeupCategory(final String json) throws JSONException {
        this(new JSONObject(json));
    }

    public long getId() {
        return json.optLong("categoryId");
    }

    public String getName() {
        return json.optString("name");
    }

    public float getVersion() {
        return (float) json.optDouble("version", 0);
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(final boolean changed) {
        this.changed = changed;
    }

    public String toJson() {
        try {
            return new JSONObject(json.toString()).put("changed", changed).toString();
        } catch (JSONException e) {
            return json.toString();
        }
    }
}
