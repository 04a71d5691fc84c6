/*
 * Builds a category from a JSON object, reading its ID, maximum film ID, show-new flag and
 * last-modified time, and returns the stored values through the CategoryMeta getters in place of
 * their -1 and false defaults.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.CategoryMeta;
import org.json.JSONObject;

public class CategoryInfo extends CategoryMeta {
    private final long categoryId;
    private final boolean showNew;
    private final long maxFilmId;
    private final  long lastModified;

    /**
     * All four keys are required: org.json's getLong and getBoolean throw JSONException when a key
     * is missing or its value can't be converted, so construction fails instead of falling back to
     * a default.
     */
    public CategoryInfo(JSONObject jo) throws Exception {
        categoryId = jo.getLong("categoryId");
        maxFilmId = jo.getLong("maxFilmId");
        showNew = jo.getBoolean("showNew");
        lastModified = jo.getLong("lastModified");
    }

    @Override
    public  long getCategoryId() {
        return categoryId;
    }

    public long getMaxFilmId() {
        return maxFilmId;
    }

    @Override
    public boolean isShowNew() {
        return showNew;
    }

    @Override
    public long getLastModified(){
        return lastModified;
    }
}
