/*
 * Builds the two pieces needed to fetch a product GUID list. A URI provider assembles the endpoint
 * address with language and country query parameters each time it is asked. A converter decodes
 * the reply body into a GuidListResponse through one shared Gson instance.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GuidListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.utility.UriBuilder;

public final class PerfectColorRequests {
    /**
     * Built once with default settings and shared by every converter that productsLoader returns.
     */
    public static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

    static com.pf.common.network.UriProvider productsRequest() {
        return new com.pf.common.network.UriProvider() {
            @Override
            public UriBuilder get() {
                // The URI is rebuilt on every get(), so language or country settings changed
                // between calls show up in the next request.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getProductsForPerfectColorUrl());
                YMKNetworkAPI.addParamsWithLang(builder);
                CountrySettings.appendCountry(builder, "country");
                return builder;
            }
        };
    }

    /**
     * Gson needs the anonymous TypeToken subclass to carry the target type GuidListResponse at
     * runtime.
     */
    static com.pf.common.network.ResponseConverter<GuidListResponse> productsLoader() {
        return new com.pf.common.network.ResponseConverter.GsonConverter<GuidListResponse>(
                gson,
                new com.google.gson.reflect.TypeToken<GuidListResponse>() {}
        );
    }
}
