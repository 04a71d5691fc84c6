/*
 * Parses a reply holding a "templates" array into EventRecord objects. The base class parses the
 * HTTP body and sets status. Only an OK reply is read further, and each template is built
 * separately so that one bad entry does not stop the rest.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateListResponse extends JsonBaseResponse {
    /**
     * Stays empty when the reply status is not OK, so getTemplates never returns null.
     */
    private List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord> templates = Collections.emptyList();

    public TemplateListResponse(String httpResponse) throws IOException, JSONException {
        super(httpResponse);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        templates = parseTemplates(jsonObject);
    }

    /**
     * A missing "templates" key throws JSONException, which leaves the constructor and fails the
     * whole response. Entries are dropped rather than replaced by null. For example, if three
     * entries arrive and the second fails, the list holds two records.
     */
    private static List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord> parseTemplates(JSONObject jsonObject) throws JSONException {
        final JSONArray templateJsonArray = jsonObject.getJSONArray("templates");
        final int templateLen = templateJsonArray.length();

        final List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord> templates = new ArrayList<>(templateLen);
        for (int i = 0; i < templateLen; i++) {
            try {
                templates.add(new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord(templateJsonArray.getJSONObject(i)));
            } catch (Exception e) {
                // Templates that fail to parse are skipped.
            }
        }
        return templates;
    }

    public List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord> getTemplates() {
        return templates;
    }
}
