/*
 * Builds the two halves of an ad unit content request. A uri provider puts the common parameters,
 * language, joined ad unit ids and test flag on the ad content url. A Gson converter parses the
 * reply into AdUnitResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.pf.common.network.UriProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

/**
 * The content of the given ad units, from the ad domain.
 */
public final class AdUnitRequests {
    static UriProvider createUriProvider(final Iterable<String> adUnitIds, final boolean isTestMode) {
        // The builder is made inside the lambda, so the url and language are read, and the ids
        // joined, each time the provider is called.
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getAdUnitContentUrl());
            YMKNetworkAPI.addCommonParams(builder);
            builder.addParameter("lang", Value.getLanguage());
            builder.addParameter("adUnitIds", CollectionJoiner.join(adUnitIds));
            // Sent as the text "true" or "false".
            builder.addParameter("isTest", Boolean.valueOf(isTestMode).toString());
            return builder;
        };
    }

    static ResponseConverter<AdUnitResponse> createConverter() {
        // The anonymous TypeToken subclass keeps the generic type for Gson at runtime.
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<AdUnitResponse>() {
        });
    }
}
