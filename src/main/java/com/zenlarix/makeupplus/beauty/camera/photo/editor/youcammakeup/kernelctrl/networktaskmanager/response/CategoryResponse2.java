package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Makeup categories parsed from categoryList; entries that fail to parse are dropped, not kept as
 * gaps.
 */
public class CategoryResponse2 extends JsonBaseResponse {
    /**
     * Log tag for per-entry parse failures.
     */
    private final String responseName = "GetCategoryResponse";

    List<MakeupCategory> categories;

    /**
     * Leaves categories null; only the parsing constructor sets the list.
     */
    public CategoryResponse2() {
    }

    public CategoryResponse2(String responseBody) throws IOException, JSONException {
        super(responseBody);

        // A non-OK status gives an empty list, so getCategories is not null here.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            categories = new ArrayList<>();
            return;
        }

        // A missing categoryList throws JSONException out of the constructor.
        JSONArray jsonCategoryList = json.getJSONArray("categoryList");
        final int jsonCategoryListLength = jsonCategoryList.length();
        categories = new ArrayList<>(jsonCategoryListLength);
        // A failed entry is logged and skipped, so list positions can differ from array positions:
        // 5 entries with 1 failing gives 4 categories.
        for (int i = 0; i < jsonCategoryListLength; ++i) {
            try {
                MakeupCategory category = new MakeupCategory(jsonCategoryList.getJSONObject(i));
                categories.add(category);
            } catch (Exception e) {
                Log.b(responseName, "makeup category json parsing failed: " + jsonCategoryList.getJSONObject(i), e);
            }
        }
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }
}
