package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/**
 * Items of an ad unit, read with org.json; callers read the "itemList" array from getJson().
 */
public class UnitItemsResponse extends JsonBaseResponse {

    public UnitItemsResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
