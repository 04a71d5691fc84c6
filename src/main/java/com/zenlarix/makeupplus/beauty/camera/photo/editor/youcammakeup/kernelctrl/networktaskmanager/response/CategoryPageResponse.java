package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryRecord;

import java.io.IOException;

import org.json.JSONException;

/**
 * A page of categories, read with org.json from the "categories" array: the beauty category list
 * the category cache stores, with each entry read as a full category record.
 */
public class CategoryPageResponse extends BeautyCategoryListResponse<CategoryRecord> {

    /** An empty page, to be filled from the cache. */
    public CategoryPageResponse() {
    }

    public CategoryPageResponse(String responseBody) throws IOException, JSONException {
        super(responseBody, CategoryRecord::new);
    }
}
