package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

/**
 * Sends a purchase payload with its environment to the payload endpoint; the reply is a plain
 * status JSON.
 */
public final class PayloadRequests {
    static RequestBuilder payloadRequest(final String payload, final String env) {
        // The URL is built when get() runs, with the same parameters as the post-payload request.
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getPayloadUrl());
            builder.addParameter("payload", payload);
            builder.addParameter("env", env);
            return builder;
        };
    }

    static ResponseConverter<JsonBaseResponse> payloadResponseParser() {
        return new ResponseConverter<JsonBaseResponse>() {
            @Override
            public JsonBaseResponse convert(String response) {
                try {
                    return new JsonBaseResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.wrap(e));
                }
            }
        };
    }
}
