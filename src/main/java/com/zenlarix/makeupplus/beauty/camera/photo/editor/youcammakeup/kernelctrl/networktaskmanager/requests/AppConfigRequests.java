/*
 * Builds the app configuration request and its reply reader. appConfigRequest gives a
 * RequestBuilder whose lambda starts from YMKNetworkAPI's app config URL and adds the common
 * parameters. appConfigParser gives a Gson converter into AppConfigResponse; both are
 * package-private.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.AppConfigResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

/**
 * The app's configuration: only the common app parameters are sent.
 */
public final class AppConfigRequests {
    static RequestBuilder appConfigRequest() {
        return () -> {
            // The URL is read each time the lambda runs, so it is the one YMKNetworkAPI returns at
            // request time, not when the builder was made.
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getAppConfigUrl());
            YMKNetworkAPI.addCommonParams(builder);
            return builder;
        };
    }

    static ResponseConverter<AppConfigResponse> appConfigParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<AppConfigResponse>() {
        });
    }
}
