/*
 * Looks up SKUs by barcode. barcodeRequest returns a provider whose get() builds a fresh query
 * against the barcode-by-channel URL each time it is called. barcodeParser decodes the reply with
 * the shared Gson instance into a SkuBarcodeResponse. The two are meant to be used as a request
 * and converter pair.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuBarcodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;

public final class BarcodeRequest {
    public static RequestProvider barcodeRequest(final Collection<String> collection, final String customerId) {
        return new RequestProvider() {
            @Override
            public final UriBuilder get() {
                return BarcodeRequest.buildBarcodeRequest(collection, customerId);
            }
        };
    }

    /**
     * The platform, product, version and versiontype values are fixed for barcode lookups; only
     * the barcodes, language and customer id change from call to call.
     */
    private static UriBuilder buildBarcodeRequest(Collection collection, String customerId) {
        UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getSkuFromBarcodeByChannelUrl());
        // The whole barcode collection is joined into one parameter value by CollectionJoiner.
        uriBuilder.addParam("barcodes", CollectionJoiner.join(collection));
        uriBuilder.addParam("lang", Value.getPlatformInfo());
        uriBuilder.addParam("platform", "all");
        uriBuilder.addParam("product", "Barcode");
        uriBuilder.addParam("version", "1.0");
        uriBuilder.addParam("versiontype", "all");
        // customerId is added without any emptiness check, unlike the optional fields in the other
        // request builders.
        uriBuilder.addParam("customerid", customerId);
        return uriBuilder;
    }

    public static ResponseConverter<SkuBarcodeResponse> barcodeParser() {
        // The anonymous TypeToken subclass keeps the target type at runtime, so Gson knows to
        // build a SkuBarcodeResponse.
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkuBarcodeResponse>() {
        });
    }
}
