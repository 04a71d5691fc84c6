/*
 * Fetches the list of subscription IDs. newRequest pairs a builder for the subscription endpoint,
 * which carries only the common parameters, with a converter that parses the reply and rejects any
 * status other than OK. Both parts are private, so callers get them together as a RequestTask
 * builder from NetworkRequestFactory.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.perfectcorp.model.Model;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.Unchecked;

public class SubscriptionIdsRequest {
    private static RequestBuilder createRequestBuilder() {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getSubscriptionIdsUrl());
                YMKNetworkAPI.addCommonParams(uriBuilder);
                return uriBuilder;
            }
        };
    }

    private static ResponseConverter<GetSubscriptionIdsResponse> createResponseConverter() {
        return new ResponseConverter<GetSubscriptionIdsResponse>() {
            @Override
            public GetSubscriptionIdsResponse convert(String raw) {
                try {
                    final GetSubscriptionIdsResponse response = Model.parse(GetSubscriptionIdsResponse.class, raw);
                    // The check ignores case, so "ok" passes, while "FAIL" or a missing status
                    // fails; the thrown Throwable is caught just below and rewrapped as an
                    // unchecked exception.
                    if (!"OK".equalsIgnoreCase(response.status)) {
                        throw new Throwable("The status is not OK.");
                    }
                    return response;
                } catch (Throwable e) {
                    throw Unchecked.wrap(e);
                }
            }
        };
    }

    public static RequestTask.Builder<GetSubscriptionIdsResponse> newRequest() {
        // Each call makes a fresh builder and converter, so no state is shared between tasks.
        return NetworkRequestFactory.createTask(createRequestBuilder(), createResponseConverter());
    }
}
