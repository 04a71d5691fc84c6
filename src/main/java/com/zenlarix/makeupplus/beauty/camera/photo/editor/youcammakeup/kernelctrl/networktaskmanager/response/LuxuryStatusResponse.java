/*
 * Collects the entries of the body's "customerIds" array, in order, into a list filled once by the
 * constructor.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The luxury status, read with org.json: the customer ids of the "customerIds" array.
 */
public class LuxuryStatusResponse extends JsonBaseResponse {
    private final List<String> customerIds = new ArrayList<>();

    public LuxuryStatusResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        JSONArray array = json.optJSONArray("customerIds");
        // A missing or non-array "customerIds" entry leaves the list empty instead of failing.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                customerIds.add(array.getString(i));
            }
        }
    }

    public List<String> getCustomerIds() {
        // Returns the field's own list, so a caller's changes show in later calls.
        return customerIds;
    }
}
