/*
 * Parses a response body's itemList into MakeupItemMetadata entries, optionally after a list of
 * items loaded earlier, so pages can be appended into one list. It also records totalCount when
 * the body carries it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeupItemResponse extends JsonBaseResponse {
    private List<MakeupItemMetadata> items;
    private int totalCount;

    /**
     * Leaves items null and totalCount 0, with no body parsed.
     */
    public MakeupItemResponse() {
    }

    public MakeupItemResponse(String responseBody) throws IOException, JSONException {
        this(responseBody, null);
    }

    public MakeupItemResponse(String responseBody, final List<MakeupItemMetadata> items) throws IOException, JSONException {
        super(responseBody);
        // The size of the given list is the start index; null or an empty list means no earlier
        // items are copied.
        parseItems(items, items != null ? items.size() : 0);
    }

    private void parseItems(final List<MakeupItemMetadata> items, final int startIndex) throws JSONException {
        // On a non-OK status items is null, not empty, and totalCount is 0.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            this.items = null;
            totalCount = 0;
            return;
        }

        JSONArray itemList = json.getJSONArray("itemList");
        // Example: with 20 earlier items and 10 new ones, the list is sized for 30 and holds the
        // 20 old items first, then the new ones at positions 20 to 29.
        this.items = new ArrayList<>(itemList.length() + startIndex);
        if (0 != startIndex) {
            this.items.addAll(items);
        }
        for (int i = 0; i < itemList.length(); i++) {
            try {
                MakeupItemMetadata metadata = new MakeupItemMetadata((JSONObject)itemList.get(i));
                this.items.add(metadata);
            } catch (ParseException e) {
                // a null entry keeps the positions of the following items
                this.items.add(null);
                e.printStackTrace();
            }
        }
        if (json.has("totalCount")) {
            // Without a totalCount key the field keeps its default of 0.
            totalCount = json.getInt("totalCount");
        }
    }

    public List<MakeupItemMetadata> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
