/*
 * Provides the request and parser for brand settings. brandSettingsRequest builds the
 * brand-settings URL from a caller-supplied brandIds string and the current language, and logs the
 * finished URL. brandSettingsParser turns the body into a ConsultationModeResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.UMAException;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

final class BrandSettingsRequests {
    static RequestBuilder brandSettingsRequest(final String brandIds) {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getBrandSettingsUrl());
                // brandIds is added exactly as given, so if several IDs are sent, the caller must
                // join them first.
                soFarUri.appendQueryParameter("brandIds", brandIds);
                soFarUri.appendQueryParameter("lang", Value.getPlatformInfo());
                // Logging comes after both parameters are appended, so the logged URL matches what
                // is returned; it runs on every get() call.
                ConsultationModeUnit.logEvent("GetBrandSettings", "get brand setting url=" + soFarUri.toUriString());
                return soFarUri;
            }
        };
    }

    static ResponseConverter<ConsultationModeResponse> brandSettingsParser() {
        return new ResponseConverter<ConsultationModeResponse>() {
            @Override
            public ConsultationModeResponse convert(final String body) {
                // Parse failures of any kind are rethrown through UMAException.wrap, with
                // requireNonNull guarding against a null wrapper.
                try {
                    return new ConsultationModeResponse(body);
                } catch (final Throwable e) {
                    throw Objects.requireNonNull(UMAException.wrap(e));
                }
            }
        };
    }
}
