package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty.BeautyCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The beauty categories, read with org.json from the "categories" array, or filled from the
 * database through the setters. A subclass reads each entry as its own kind of category.
 */
public class BeautyCategoryListResponse<C extends BeautyCategory> extends JsonBaseResponse {
    /** Reads one entry of the "categories" array. */
    protected interface Reader<C> {
        C read(JSONObject json) throws JSONException;
    }

    private Collection<C> categories = new ArrayList<>();
    private int total;

    /**
     * An empty list, to be filled from the cache.
     */
    public BeautyCategoryListResponse() {
    }

    @SuppressWarnings("unchecked")
    public BeautyCategoryListResponse(String responseBody) throws IOException, JSONException {
        this(responseBody, o -> (C) new BeautyCategory(o));
    }

    protected BeautyCategoryListResponse(String responseBody, Reader<C> reader) throws IOException, JSONException {
        super(responseBody);
        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                categories.add(reader.read(array.getJSONObject(i)));
            }
        }
        total = json.optInt("total", categories.size());
    }

    public Collection<C> getCategories() {
        return categories;
    }

    public void setCategories(Collection<C> categories) {
        this.categories = categories;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
