/*
 * Builds the request and response parser for fetching a brand payload. The returned builder
 * composes the URL from the brand payload endpoint plus the brand ID and payload as query
 * parameters, and the converter parses the reply body into a BrandPayloadResponse with the shared
 * response Gson instance.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

public final class BrandPayloadRequest {

    public static RequestBuilder createBrandPayloadRequest(final String brandId, final String payload) {
        // The lambda defers building, so the endpoint URL is read each time the builder is asked
        // for a URI, not when this factory method runs.
        return () -> buildBrandPayloadRequest(brandId, payload);
    }

    private static UriBuilder buildBrandPayloadRequest(final String brandId, String payload) {

        final UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getBrandPayloadUrl());

        uriBuilder.addParameter("brandId", brandId);
        uriBuilder.addParameter("payload", payload);

        return uriBuilder;
    }

    public static ResponseConverter<BrandPayloadResponse> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<BrandPayloadResponse>() {
        });
    }
}
