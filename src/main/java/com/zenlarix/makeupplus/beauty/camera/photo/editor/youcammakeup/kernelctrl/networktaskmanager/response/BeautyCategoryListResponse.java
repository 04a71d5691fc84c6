package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty.BeautyCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The beauty categories, read with org.json from the "categories" array, or filled from the
 * database through the setters.
 */
public class BeautyCategoryListResponse extends JsonBaseResponse {
    private Collection<BeautyCategory> categories = new ArrayList<>();
    private int total;

    /**
     * An empty list, to be filled from the cache.
     */
    public BeautyCategoryListResponse() {
    }

    public BeautyCategoryListResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                categories.add(new BeautyCategory(array.getJSONObject(i)));
            }
        }
        total = json.optInt("total", categories.size());
    }

    public Collection<BeautyCategory> getCategories() {
        return categories;
    }

    public void setCategories(Collection<BeautyCategory> categories) {
        this.categories = categories;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
