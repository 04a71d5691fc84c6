/*
 * Parses a response body and, when its status is OK, collects a SkuPair of customerId and iconURL
 * for each entry of its result array into a set. createEmpty gives an instance with an empty set
 * through the private constructor, without any body.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPair;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoResponse extends JsonBaseResponse {
    private final Collection<SkuPair> customers = new HashSet<>();

    /**
     * Leaves customers as the empty set from its initializer, with no status or JSON read.
     */
    private CustomerInfoResponse() {
    }

    public CustomerInfoResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        if (status != YMKNetworkAPI.ResponseStatus.OK){
            return;
        }
        customers.addAll(parseCustomers(json));
    }

    private static Collection<SkuPair> parseCustomers(JSONObject obj) {
        Collection<SkuPair> customers = new HashSet<>();

        try {
            JSONArray customerList = obj.getJSONArray("result");
            for (int i = 0; i < customerList.length(); i++) {
                JSONObject customer = (JSONObject) customerList.get(i);
                customers.add(new SkuPair(customer.getString("customerId"), customer.getString("iconURL")));
            }
        } catch (JSONException e) {
            // A missing result array or key stops the loop, and the pairs already added are
            // returned.
            Log.e("GetCustomerInfoResponse", "parse exception", e);
        }

        return customers;
    }

    public Collection<SkuPair> getCustomers() {
        return customers;
    }

    public static CustomerInfoResponse createEmpty() {
        return new CustomerInfoResponse();
    }
}
