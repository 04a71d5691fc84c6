/*
 * An org.json reply whose body is handled only by JsonBaseResponse, with no getters of its own.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

public class EventInfoResponse extends JsonBaseResponse {

    public EventInfoResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
