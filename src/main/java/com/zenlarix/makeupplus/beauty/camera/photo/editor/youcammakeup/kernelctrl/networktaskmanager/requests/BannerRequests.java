/*
 * Builds banner list requests for an ad unit type. buildBannerRequest makes a UriProvider that,
 * when asked, starts from the banners URL and adds the language parameters, one adUnitIDs value
 * per id, then the optional eventId and tags. bannerRequest pairs that provider, with no event or
 * tags, with a Gson converter into ItemListResponse. bannerResponseParser reads replies into
 * BannerResponse instead; both converters use the shared gson field.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.UriBuilder;

/**
 * Banners of an ad unit type from the ad domain, read with Gson.
 */
public final class BannerRequests {
    /**
     * Also stores banner maps as JSON.
     */
    public static final Gson gson = GsonResponse.GSON;

    private BannerRequests() {
    }

    public static RequestTask.Builder<ItemListResponse> bannerRequest(final BannerUtils.BannerAdUnitType adUnitType) {
        // Empty strings for eventId and tags make buildBannerRequest leave both parameters out, so
        // only the ad unit ids and language parameters are sent.
        return new RequestTask.Builder<>(buildBannerRequest(adUnitType, "", ""),
                new ResponseConverter.GsonConverter<>(gson, new TypeToken<ItemListResponse>() {
                }));
    }

    /**
     * eventId and tags are sent only when not empty.
     */
    public static UriProvider buildBannerRequest(final BannerUtils.BannerAdUnitType adUnitType, final String eventId, final String tags) {
        return () -> {
            UriBuilder builder = new UriBuilder(YMKNetworkAPI.getBannersUrl());
            YMKNetworkAPI.addParamsWithLang(builder);
            // Each id becomes its own "adUnitIDs" parameter, as in the racing mode request.
            for (String adUnitId : adUnitType.getAdUnitIds()) {
                builder.appendQueryParameter("adUnitIDs", adUnitId);
            }
            // Null and empty are treated alike: for example, eventId "" with tags "new" sends only
            // tags=new.
            if (eventId != null && !eventId.isEmpty()) {
                builder.addParameter("eventId", eventId);
            }
            if (tags != null && !tags.isEmpty()) {
                builder.addParameter("tags", tags);
            }
            return builder;
        };
    }

    public static ResponseConverter<BannerResponse> bannerResponseParser() {
        return new ResponseConverter.GsonConverter<>(gson, new TypeToken<BannerResponse>() {
        });
    }
}
