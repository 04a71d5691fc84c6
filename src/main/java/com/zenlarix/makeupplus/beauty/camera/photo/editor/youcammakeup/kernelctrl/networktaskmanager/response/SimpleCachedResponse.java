/*
 * Holds the parsed body only; toJson() hands back that same object for storing, and toString()
 * gives its text.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

public class SimpleCachedResponse extends JsonBaseResponse {

    public SimpleCachedResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
