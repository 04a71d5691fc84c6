/*
 * Parses a response body's items array into ItemUrl entries, each with a name, URI and
 * lastModified time, kept both in order and in a map by name for getUrlByName.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.CollectionUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemUrlResponse extends JsonBaseResponse {

    private List<ItemUrl> items;

    private Map<String, ItemUrl> itemsByName;

    public ItemUrlResponse(final String responseBody) throws IOException, JSONException {
        super(responseBody);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // A non-OK status gives an empty list and map; an OK status with no items array leaves
            // both null.
            items = new ArrayList<>(0);
            itemsByName = new HashMap<>();
            return;
        }

        final JSONArray jsonItemArray = json.optJSONArray("items");
        if (null != jsonItemArray) {
            items = new ArrayList<>(jsonItemArray.length());
            itemsByName = new HashMap<>();

            for (int i = 0; i < jsonItemArray.length(); ++i) {
                final JSONObject jsonItem = jsonItemArray.optJSONObject(i);
                if (null == jsonItem) {
                    // Entries that are not JSON objects are skipped, so the list may be shorter
                    // than the array: for [{...}, 5, {...}] it holds two items.
                    continue;
                }

                ItemUrl item = new ItemUrl();
                item.name = jsonItem.optString("name");

                final String urlStr = jsonItem.optString("url");
                // URI.create throws IllegalArgumentException for a string it can't parse, and that
                // leaves the constructor.
                item.url = urlStr == null ? null : URI.create(urlStr);

                item.lastModified = jsonItem.optLong("lastModified");

                items.add(item);
                // Two items with the same name both stay in the list, but the map keeps only the
                // later one.
                itemsByName.put(item.name, item);
            }
        }

    }

    public List<ItemUrl> getItems() {
        return items;
    }

    public String getUrlByName(final String name) {
        if(!CollectionUtils.isEmpty(itemsByName)) {
            final ItemUrl item = itemsByName.get(name);
            // Returns the empty string for an unknown name or an empty map, otherwise the stored
            // URI as text.
            return null != item ? item.url.toString() : "";
        }
        return "";
    }

    static public class ItemUrl {
        public String name;
        public URI url;
        public long lastModified;
    }
}
