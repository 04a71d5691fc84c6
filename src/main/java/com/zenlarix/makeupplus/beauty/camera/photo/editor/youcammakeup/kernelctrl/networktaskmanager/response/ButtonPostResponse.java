/*
 * Reads a server reply that maps button ids to post ids. The base class parses the HTTP body and
 * sets status and jsonObject, and the id map is built only when status is OK.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonPostResponse extends JsonBaseResponse {

    private Map<String, Long> buttonPostIds;

    /**
     * When status is not OK, buttonPostIds is never assigned, so getButtonPostIds returns null
     * rather than an empty map.
     */
    public ButtonPostResponse(String httpResponse) throws IOException, JSONException {
        super(httpResponse);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        buttonPostIds = parseButtonPostIds(jsonObject);
    }

    public Map<String, Long> getButtonPostIds() {
        return buttonPostIds;
    }

    /**
     * Builds buttonId → postId from each element of "resultList". A missing buttonId becomes the
     * empty-string key and a missing postId becomes 0. A repeated buttonId keeps the last postId.
     * If "resultList" is absent, the JSONException is caught and the empty map is returned.
     */
    public static Map<String, Long> parseButtonPostIds(JSONObject jsonObject) {
        Map<String, Long> buttonPostIds = new HashMap<String, Long>();
        try {
            JSONArray array = jsonObject.getJSONArray("resultList");

            for (int index = 0; index < array.length(); index++) {
                buttonPostIds.put(((JSONObject) array.get(index)).optString("buttonId"), ((JSONObject) array.get(index)).optLong("postId"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return buttonPostIds;
    }

}
