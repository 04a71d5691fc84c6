/*
 * Parses the replaced EC link reply. Each link id maps to items carrying GUIDs and a URI. The body
 * is parsed only for an OK status, and getEcLinks hides the unparsed case.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetReplacedECLinkResponse extends JsonBaseResponse {
    private Response data;

    public GetReplacedECLinkResponse(String content) throws IOException, JSONException {
        super(content);

        // For any other status, data stays null.
        if (status != YMKNetworkAPI.ResponseStatus.OK)
            return;

        data = Model.parseObject(Response.class, json);
    }

    public ArrayList<ECLink> getEcLinks() {
        // When the status is not OK or data was never set, a new empty list is returned instead of
        // null.
        return status == YMKNetworkAPI.ResponseStatus.OK && data != null ? data.eclinks : new ArrayList<ECLink>();
    }

    public static class Response extends Model {
        public String status;
        public ArrayList<ECLink> eclinks;
    }

    public static class ECLink extends Model {
        public String id;
        public ArrayList<ECLinkItem> items;
    }

    public static class ECLinkItem extends Model {
        public String guid;
        public String itemGuid;
        public Uri link;
    }
}
