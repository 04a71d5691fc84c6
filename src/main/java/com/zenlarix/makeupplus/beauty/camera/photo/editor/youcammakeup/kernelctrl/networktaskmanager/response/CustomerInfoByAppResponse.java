/*
 * Parses a response body and, when its status is OK, turns each entry of its customerList array
 * into a SkuRecord in a set. parseCustomers is public and static, so it can be run on any JSON
 * object.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuRecord;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoByAppResponse extends JsonBaseResponse {
    private final Collection<SkuRecord> customers = new HashSet<>();

    public CustomerInfoByAppResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        customers.addAll(parseCustomers(json));
    }

    public static Collection<SkuRecord> parseCustomers(JSONObject obj) {
        Collection<SkuRecord> customers = new HashSet<>();

        try {
            JSONArray customerList = obj.getJSONArray("customerList");
            for (int i = 0; i < customerList.length(); i++) {
                // An entry that is not a JSON object throws ClassCastException, which the catch
                // below does not handle.
                JSONObject customer = (JSONObject) customerList.get(i);
                // Maps customerId to the record id, imageURL to its name and lastModified to its
                // group id.
                customers.add(new SkuRecord
                        .SkuRecordBuilder()
                        .withId(customer.getLong("customerId"))
                        .withName(customer.getString("imageURL"))
                        .withGroupId(customer.getLong("lastModified"))
                        .build());
            }
        } catch (JSONException e) {
            // A missing array or key ends parsing but keeps earlier records: with three entries
            // where the second lacks customerId, only the first record is returned.
            Log.e("GetCustomerInfoByAppResponse", "parse exception", e);
        }

        return customers;
    }

    public Collection<SkuRecord> getCustomers() {
        return customers;
    }
}
