/*
 * Parses a response body and, when its status is OK, maps each guid in its resultList array to its
 * shoppingLink. Any other status leaves the map null; parseShoppingLinks is public and static, so
 * it can run on any JSON object.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingLinkResponse extends JsonBaseResponse {
    private Map<String, String> shoppingLinks;

    public ShoppingLinkResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        shoppingLinks = parseShoppingLinks(json);
    }

    public Map<String, String> getShoppingLinks() {
        return shoppingLinks;
    }

    public static Map<String, String> parseShoppingLinks(final JSONObject obj) {
        Map<String, String> shoppingLinks = new HashMap<>();

        try {
            final JSONArray shoppingLinkList = obj.getJSONArray("resultList");
            for (int i = 0; i < shoppingLinkList.length(); i++) {
                // A missing guid or shoppingLink becomes the empty string, and a repeated guid
                // keeps the later link.
                shoppingLinks.put(((JSONObject) shoppingLinkList.get(i)).optString("guid"), ((JSONObject) shoppingLinkList.get(i)).optString("shoppingLink"));
            }
        } catch (JSONException e) {
            // A missing resultList yields an empty map; an error partway through keeps the links
            // put so far.
            e.printStackTrace();
        }

        return shoppingLinks;
    }
}
