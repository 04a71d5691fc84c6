package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

/**
 * Sends a brand's payload for an e-mail address to the brand payload endpoint. The reply is
 * handed back as plain text.
 */
public final class BrandPayloadRequests {
    static RequestBuilder brandPayloadRequest(final String brandId, final String email, final String payload) {
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getBrandPayloadUrl());
            builder.addParameter("brandId", brandId);
            builder.addParameter("email", email);
            builder.addParameter("payload", payload);
            return builder;
        };
    }

    static ResponseConverter<String> plainTextResponse() {
        return new ResponseConverter.StringConverter();
    }
}
