/*
 * Builds the brand switch check. brandSwitchRequest returns a RequestBuilder whose lambda, when
 * run, starts from YMKNetworkAPI.switchBrandIdUrl and adds the common parameters, then fromBrandId
 * and toBrandId. brandSwitchResponseParser reads the reply with the shared Gson instance into
 * BrandCheckResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandCheckResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

/**
 * Asks the server whether the app may switch from one brand to another. The reply is read with
 * Gson.
 */
public final class BrandSwitchRequests {

    private BrandSwitchRequests() {
    }

    public static RequestBuilder brandSwitchRequest(final String fromBrand, final String toBrand) {
        return () -> {
            UriBuilder builder = new UriBuilder(YMKNetworkAPI.switchBrandIdUrl());
            YMKNetworkAPI.addCommonParams(builder);
            // The two ids are sent in the order given, so swapping the arguments asks about the
            // opposite switch.
            builder.addParameter("fromBrandId", fromBrand);
            builder.addParameter("toBrandId", toBrand);
            return builder;
        };
    }

    public static ResponseConverter<BrandCheckResponse> brandSwitchResponseParser() {
        // The anonymous TypeToken subclass keeps BrandCheckResponse as Gson's target type at run
        // time.
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<BrandCheckResponse>() {
        });
    }
}
