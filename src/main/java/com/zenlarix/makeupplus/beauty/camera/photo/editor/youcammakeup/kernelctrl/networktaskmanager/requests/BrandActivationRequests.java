/*
 * Builds the brand activation request and its reply reader. The RequestBuilder adds the common
 * parameters, then brandId, country and lang, to the brand activation URL. The converter hands the
 * raw reply text to the BrandActivationResponse constructor.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

/**
 * Activates a brand for a country and language. The reply is read with org.json.
 */
public final class BrandActivationRequests {

    private BrandActivationRequests() {
    }

    /**
     * The URL is built when get() runs, on the domain current at that time.
     */
    public static RequestBuilder brandActivationRequest(final String brandId, final String countryCode, final String language) {
        return () -> {
            UriBuilder builder = new UriBuilder(YMKNetworkAPI.getBrandActivationUrl());
            YMKNetworkAPI.addCommonParams(builder);
            builder.addParameter("brandId", brandId);
            builder.addParameter("country", countryCode);
            builder.addParameter("lang", language);
            return builder;
        };
    }

    public static ResponseConverter<BrandActivationResponse> brandActivationParser() {
        // Any Throwable the constructor raises, checked or not, is passed to
        // ExceptionUtils.unchecked and the result is thrown. requireNonNull makes a null result
        // fail with a NullPointerException, because throw cannot take null.
        return response -> {
            try {
                return new BrandActivationResponse(response);
            } catch (Throwable e) {
                throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
            }
        };
    }
}
