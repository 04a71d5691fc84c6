/*
 * Builds the request for the top makeup collections and parses the reply as a
 * CollectionListResponse with the shared response Gson instance. The URL is composed through a
 * method reference, so settings such as language and country are read at the moment the request is
 * built.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

public final class MakeupCollectionRequest {

    public static RequestBuilder createRequestBuilder() {
        return MakeupCollectionRequest::buildRequest;
    }

    private static UriBuilder buildRequest() {

        UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getTopNMakeupCollectionUrl());

        // Unlike the category and init requests, this one tags its common parameters with the
        // makeup collection version type.
        YMKNetworkAPI.addCommonParams(uriBuilder, Value.VersionType.MAKEUP_COLLECTION);
        uriBuilder.addParameter("lang", Value.getLanguage());
        // The content version is fixed at 4.0 here rather than taken from the template or category
        // constants.
        uriBuilder.addParameter("contentver", "4.0");
        CountrySettings.appendCountry(uriBuilder, "country");

        return uriBuilder;
    }

    public static ResponseConverter<CollectionListResponse> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<CollectionListResponse>() {
        });
    }

}
