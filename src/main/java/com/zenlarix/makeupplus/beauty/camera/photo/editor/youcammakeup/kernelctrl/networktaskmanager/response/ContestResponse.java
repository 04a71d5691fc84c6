/*
 * Turns a response body's contestList array into Contest2 objects, each keeping its source JSON,
 * and converts a contest into ContentValues with named columns for storage. A second constructor
 * wraps an existing list instead of parsing a body.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.content.ContentValues;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestResponse extends JsonBaseResponse {
    private final List<Contest2> contests = new ArrayList<>();

    public ContestResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        final JSONArray contestArray = json.optJSONArray("contestList");

        // A missing contestList gives length 0, so the list stays empty; an entry that is not a
        // JSON object makes getJSONObject throw JSONException out of the constructor.
        final int length = null != contestArray ? contestArray.length() : 0;
        for (int i = 0; i < length; i++) {
            contests.add(new Contest2(contestArray.getJSONObject(i)));
        }
    }

    /**
     * Copies the given contests into this response's own list without parsing a body.
     */
    public ContestResponse(List<Contest2> contests) {
        this.contests.addAll(contests);
    }

    public List<Contest2> getContests() {
        return contests;
    }

    public static class Contest2 {
        private final JSONObject json;

        public final String guid;
        public final int contestId;
        public final String imageUrl;
        public final long endDate;

        public Contest2(JSONObject json) {
            this.json = json;
            guid = json.optString("guid");
            // Missing keys take the org.json defaults: 0 for contestId and endDate, and the empty
            // string for guid and imageUrl.
            contestId = json.optInt("contestId");
            imageUrl = json.optString("imageURL");
            endDate = json.optLong("endDate");
        }

        public ContentValues toContentValues() {
            ContentValues value = new ContentValues();
            value.put("ContestId", contestId);
            value.put("ContestGUID", guid);
            value.put("ContestEndDate", endDate);
            // Stores the whole source object as text, so fields not read into Contest2 are kept
            // too.
            value.put("JsonString", json.toString());
            value.put("Ext_1", "");
            value.put("Ext_2", "");
            return value;
        }
    }
}
