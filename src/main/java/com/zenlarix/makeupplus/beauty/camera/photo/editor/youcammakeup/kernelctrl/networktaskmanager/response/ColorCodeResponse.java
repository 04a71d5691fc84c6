/*
 * Reads the colorCode string from a parsed JSON response body, giving the empty string when the
 * key is absent.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

public class ColorCodeResponse extends JsonBaseResponse {
    public ColorCodeResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }

    public String getColorCode() {
        return json.optString("colorCode", "");
    }
}
