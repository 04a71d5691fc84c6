package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup;

import org.json.JSONObject;

/**
 * The status of the makeup category list that the cache status reports: when it last changed.
 */
public class MKCategoryV2Status {
    private final long lastModified;

    public MKCategoryV2Status(final JSONObject json) {
        this.lastModified = json.optLong("lastModified");
    }

    public long getLastModified() {
        return lastModified;
    }
}
