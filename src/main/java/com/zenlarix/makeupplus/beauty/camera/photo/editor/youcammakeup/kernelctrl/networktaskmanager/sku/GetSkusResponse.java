/*
 * Parses a JSON SKU reply into SkuItem objects. The base class reads the body and status, and the
 * constructor then walks the skus array. For each entry it builds metadata in the requested
 * language and wraps it with the JSON in a SkuItem. getSkus exposes the resulting collection, and
 * getMetadata offers a metadata view over it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuItem;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSkusResponse extends JsonBaseResponse {
    private final Collection<SkuItem> skus;

    GetSkusResponse(String response, String metadataLanguage) throws IOException, JSONException {
        super(response);
        // When the status is not OK, the skus array is not read and the result is an immutable
        // empty list.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            this.skus = Collections.emptyList();
            return;
        }
        // With an OK status but no skus array, this throws a JSONException out of the constructor.
        JSONArray jsonArray = this.json.getJSONArray("skus");
        int length = jsonArray.length();
        this.skus = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            // A failing entry is logged and skipped, so the result can be shorter than the array.
            // For example, five entries with one malformed entry give four items.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SkuMetadata skuMetadata = new SkuMetadata(jsonObject, metadataLanguage);
                this.skus.add(new SkuItem(jsonObject, skuMetadata));
            } catch (Throwable e) {
                Log.logThrowable("GetSkusResponse", "", e);
            }
        }
    }

    /**
     * Collections2.transform returns a lazy live view rather than a copy, so getMetadata is called
     * on an item each time that element is read.
     */
    public Collection<SkuMetadata> getMetadata() {
        return Collections2.transform(this.skus, new Function() {
            @Override
            public final Object apply(Object obj) {
                return ((SkuItem) obj).getMetadata();
            }
        });
    }

    /**
     * Returns the internal collection itself. On a non-OK status, that collection is the immutable
     * empty list.
     */
    public Collection<SkuItem> getSkus() {
        return this.skus;
    }
}
