/*
 * Builds the EC link request and its reply reader. The RequestBuilder joins the ids with
 * CollectionJoiner into one ids parameter on the EC link URL. The converter reads the reply with
 * the shared Gson instance into GetECLinkResponse; both are package-private.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetECLinkResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;

/**
 * The shopping (EC) links of the given ids.
 */
public final class ECLinkRequests {
    static RequestBuilder ecLinkRequest(final Collection<String> ids) {
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getECLinkUrl());
            // Unlike most requests in this package, no common or language parameters are added, so
            // only ids is sent. The collection is read when the lambda runs, so changes made to it
            // before then are included.
            builder.appendQueryParameter("ids", CollectionJoiner.join(ids));
            return builder;
        };
    }

    static ResponseConverter<GetECLinkResponse> ecLinkParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<GetECLinkResponse>() {
        });
    }
}
