/*
 * Builds the racing-mode request for a set of ad unit ids and decodes the reply into
 * RacingModeResponse. Decoding uses the shared GsonResponse.GSON instance. The returned provider
 * is a lambda that rebuilds the URI every time it is asked.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.UriBuilder;

public final class RacingModeRequests {

    public static UriProvider racingModeRequest(Iterable<String> adUnitIds) {
        // The iterable is walked again on each get(), so it must support repeated iteration if the
        // provider is used more than once.
        return () -> buildRacingModeUri(adUnitIds);
    }

    private static UriBuilder buildRacingModeUri(Iterable<String> adUnitIds) {
        UriBuilder builder = new UriBuilder(YMKNetworkAPI.getRacingModeUrl());

        // Language and the other common parameters are added before the ad unit ids, so they come
        // first in the query.
        YMKNetworkAPI.addParamsWithLang(builder);

        // Each id becomes its own repeated parameter. For example, ids ["a","b"] give
        // adUnitIDs=a&adUnitIDs=b, and an empty iterable adds nothing.
        for (String adUnitId : adUnitIds) {
            builder.appendQueryParameter("adUnitIDs", adUnitId);
        }

        return builder;
    }

    public static ResponseConverter<RacingModeResponse> racingModeLoader() {
        return new ResponseConverter.GsonConverter<RacingModeResponse>(
                GsonResponse.GSON,
                new com.google.gson.reflect.TypeToken<RacingModeResponse>() {}
        );
    }
}
