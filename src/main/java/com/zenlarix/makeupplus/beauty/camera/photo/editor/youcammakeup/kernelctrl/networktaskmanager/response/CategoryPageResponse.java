package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A page of categories, read with org.json from the "categories" array.
 */
public class CategoryPageResponse extends JsonBaseResponse {
    private final Collection<CategoryRecord> categories = new ArrayList<>();

    public CategoryPageResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                categories.add(new CategoryRecord(array.getJSONObject(i)));
            }
        }
    }

    public Collection<CategoryRecord> getCategories() {
        return categories;
    }
}
