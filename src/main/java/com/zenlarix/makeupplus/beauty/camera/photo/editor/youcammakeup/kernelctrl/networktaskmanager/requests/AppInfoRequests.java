/*
 * Builds the request and parser for the app-info settings call. appInfoRequest returns a
 * RequestBuilder whose get() assembles the settings URL with fixed product, version and platform
 * parameters, plus the current language and country. appInfoParser turns the response body into an
 * IbonSettingResponse. The two are separate factories, so the caller pairs them when issuing the
 * request.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.UMAException;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

public class AppInfoRequests {
    static RequestBuilder appInfoRequest() {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                // A new UriBuilder is made on every get() call, so language and country reflect
                // the settings at send time, not when appInfoRequest was called.
                final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getIbonSettingUrl());
                soFarUri.appendQueryParameter("product", "Makeup Camera Plus ");
                soFarUri.appendQueryParameter("version", "1.0");
                soFarUri.appendQueryParameter("versiontype", "for Android");
                soFarUri.appendQueryParameter("platform", "Android");
                soFarUri.appendQueryParameter("lang", Value.getPlatformInfo());
                CountrySettings.appendCountry(soFarUri, "country");
                return soFarUri;
            }
        };
    }

    static ResponseConverter<IbonSettingResponse> appInfoParser() {
        return new ResponseConverter<IbonSettingResponse>() {
            @Override
            public IbonSettingResponse convert(final String body) {
                // Any Throwable from parsing, errors included, is handed to UMAException.wrap and
                // the result is thrown; requireNonNull turns a null result into a
                // NullPointerException.
                try {
                    return new IbonSettingResponse(body);
                } catch (final Throwable e) {
                    throw Objects.requireNonNull(UMAException.wrap(e));
                }
            }
        };
    }
}
