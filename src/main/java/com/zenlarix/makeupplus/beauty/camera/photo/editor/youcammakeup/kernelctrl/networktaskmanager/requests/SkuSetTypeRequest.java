/*
 * Lists store items of type SkuSet. skuSetTypeRequest returns a provider whose get() builds the
 * query with language parameters, content version, type and country. skuSetTypeParser decodes the
 * reply with the shared Gson instance into a SkuSetTypeResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetTypeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

public final class SkuSetTypeRequest {
    public static RequestProvider skuSetTypeRequest() {
        return new RequestProvider() {
            @Override
            public final UriBuilder get() {
                return SkuSetTypeRequest.buildSkuSetTypeRequest();
            }
        };
    }

    private static UriBuilder buildSkuSetTypeRequest() {
        UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getGenericStoreItemListUrl());
        YMKNetworkAPI.addParamsWithLang(uriBuilder);
        // contentver is passed as the Float object 2.0, as in the SKU set list request.
        uriBuilder.addParam("contentver", Float.valueOf(2.0f));
        // A one-element list is passed through the joiner, so the type value goes through the same
        // joiner that builds multi-value parameters.
        uriBuilder.addParam("type", CollectionJoiner.join(Lists.newArrayList("SkuSet")));
        CountrySettings.appendCountry(uriBuilder, "country");
        return uriBuilder;
    }

    public static ResponseConverter<SkuSetTypeResponse> skuSetTypeParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkuSetTypeResponse>() {
        });
    }
}
