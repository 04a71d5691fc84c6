/*
 * Builds the brand-store settings URL from a brand ID and a store ID, and supplies a Gson-based
 * parser that maps the JSON body to a FilterSettingResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilterSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

public final class BrandStoreRequests {
    public static RequestBuilder storeBrandRequest(final String brandId, final String storeId) {
        // Both IDs are appended exactly as passed, with no language or country parameters.
        return () -> {
            final UriBuilder soFar = new UriBuilder(YMKNetworkAPI.getBrandStoreSettingUrl());
            soFar.appendQueryParameter("brandId", brandId);
            soFar.appendQueryParameter("storeId", storeId);
            return soFar;
        };
    }

    public static ResponseConverter<FilterSettingResponse> storeBrandParser() {
        // The anonymous TypeToken subclass carries the full FilterSettingResponse type to Gson,
        // and the shared GsonResponse.GSON instance sets how fields are mapped.
        return new ResponseConverter.JsonConverter<>(GsonResponse.GSON, new TypeToken<FilterSettingResponse>() {});
    }
}
