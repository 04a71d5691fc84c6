/*
 * Parses a response body and, when its status is OK, reads a list of collage strings and an
 * htmlPackURL from its result object. Any other status leaves both values null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IbonSettingResponse extends JsonBaseResponse{
    private List<String> collages;
    private String htmlPackUrl = null;


    public IbonSettingResponse(final String responseBody) throws IOException, JSONException  {
        super(responseBody);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            htmlPackUrl = null;
            return;
        }

        parseSetting();
    }

    private void parseSetting() throws IOException, JSONException {
        JSONObject result = json.getJSONObject("result");
        // A missing result or collages entry throws JSONException out of the constructor, since
        // only the list conversion below is caught.
        JSONArray collagesArray = result.getJSONArray("collages");

        try {
            collages = Model.parseList(String.class, collagesArray);
        } catch (Exception e) {
            // A conversion failure is logged and leaves collages null, but htmlPackURL is still
            // read afterwards.
            Log.b("GetIbonSettingResponse", "parse ibon setting exception", e);
        }
        htmlPackUrl = result.getString("htmlPackURL");
    }

    public String getHtmlPackUrl() {
        return htmlPackUrl;
    }

    public List<String> getCollages() {
        return collages;
    }
}
