/*
 * Parses the body through JsonBaseResponse alone; status comes from its "status" entry, ERROR when
 * missing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

public class JsonRecordResponse extends JsonBaseResponse {

    public JsonRecordResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
