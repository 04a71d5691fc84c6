/*
 * Builds the brand-order request and decodes its reply into CategoryResponse using the shared
 * GsonResponse.GSON. The URI carries language parameters and a "country" parameter, and it is
 * assembled again each time the provider is asked.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.UriBuilder;

public final class SkuBrandOrderRequests {
    static UriProvider skuBrandOrderRequest() {
        return new UriProvider() {
            @Override
            public UriBuilder get() {
                // A new builder is created on every call, so each request reflects the language
                // and country settings current at that moment.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getSkuBrandOrderUrl());
                YMKNetworkAPI.addParamsWithLang(builder);
                // CountrySettings decides the value it writes under the "country" key.
                CountrySettings.appendCountry(builder, "country");

                return builder;
            }
        };
    }

    /**
     * The anonymous TypeToken keeps the CategoryResponse type available to Gson at runtime.
     */
    static ResponseConverter<CategoryResponse> skuBrandOrderLoader() {
        return new ResponseConverter.GsonConverter<CategoryResponse>(
                GsonResponse.GSON,
                new com.google.gson.reflect.TypeToken<CategoryResponse>() {}
        );
    }
}
