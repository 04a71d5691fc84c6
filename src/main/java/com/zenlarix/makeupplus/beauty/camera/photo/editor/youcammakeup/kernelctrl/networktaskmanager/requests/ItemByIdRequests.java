/*
 * Looks up a brand menu entry by a single ID. requestById builds the brand-ID menu URL with the
 * common parameters, the current language, the ID and the country. byIdParser maps the JSON reply
 * to a BrandListResponse through Gson.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.gson.GsonProvider;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

public final class ItemByIdRequests {
    public static RequestBuilder requestById(final String id) {
        return () -> {
            final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getBrandIdMenuUrl());
            // Uses the one-argument addCommonParams overload, with no version type.
            YMKNetworkAPI.addCommonParams(soFarUri);
            soFarUri.appendQueryParameter("lang", Value.getPlatformInfo());
            soFarUri.appendQueryParameter("id", id);
            CountrySettings.appendCountry(soFarUri, "country");
            return soFarUri;
        };
    }

    public static ResponseConverter<BrandListResponse> byIdParser() {
        // This parser uses GsonProvider.GSON rather than GsonResponse.GSON, so its field mapping
        // follows that shared instance's configuration.
        return new ResponseConverter.JsonConverter<>(GsonProvider.GSON, new TypeToken<BrandListResponse>() {});
    }
}
