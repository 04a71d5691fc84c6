/*
 * Wraps the body in a JsonBaseResponse, so an empty body throws IOException and malformed JSON
 * throws JSONException.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

public class PromotionPagesResponse extends JsonBaseResponse {

    public PromotionPagesResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
