/*
 * Fetches makeup collections by GUID. makeupCollectionRequest builds the generic store-item URL
 * with makeup-collection common parameters, language, content version 4.0, the fixed type
 * MakeupCollection, the joined GUIDs and the country. makeupCollectionParser decodes the JSON body
 * into a CollectionResponse with GsonResponse.GSON.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;

public final class MakeupCollectionRequests {
    public static RequestBuilder makeupCollectionRequest(final Collection<String> guids) {
        return () -> {
            final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getGenericStoreItemByGuidUrl());

            // Passing MAKEUP_COLLECTION to addCommonParams, instead of using the one-argument
            // overload, ties the shared parameters to this kind of content.
            YMKNetworkAPI.addCommonParams(soFarUri, Value.VersionType.MAKEUP_COLLECTION);
            soFarUri.appendQueryParameter("lang", Value.getPlatformInfo());

            // The consultation-mode check runs each time the lambda executes, so brandId is
            // included or left out according to the mode at send time, not when the builder was
            // created.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode()) {
                soFarUri.appendQueryParameter("brandId", ConsultationModeUnit.getBrandId());
            }
            // The content version is fixed at "4.0" under the lowercase key "contentver", rather
            // than taken from a template constant.
            soFarUri.appendQueryParameter("contentver", "4.0");
            soFarUri.appendQueryParameter("type", "MakeupCollection");
            soFarUri.appendQueryParameter("guids", CollectionJoiner.join(guids));
            CountrySettings.appendCountry(soFarUri, "country");
            return soFarUri;
        };
    }

    public static ResponseConverter<CollectionResponse> makeupCollectionParser() {
        return new ResponseConverter.JsonConverter<>(
                GsonResponse.GSON,
                new TypeToken<CollectionResponse>() {}
        );
    }
}
