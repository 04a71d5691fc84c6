/*
 * Requests customer info for a set of customer IDs and parses the reply into a
 * CustomerInfoResponse. customerRequest puts the IDs into a single comma-separated customerIds
 * parameter using its own joinIds rather than CollectionJoiner. customerParser wraps any parse
 * failure through UMAException.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.UMAException;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public final class CustomerRequests {
    public static RequestBuilder customerRequest(final Collection<String> customerIds) {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getCustomerInfoUrl());
                // joinIds runs inside get(), so the collection's contents at send time are what is
                // sent.
                soFarUri.appendQueryParameter("customerIds", CustomerRequests.joinIds(customerIds));
                return soFarUri;
            }
        };
    }

    static ResponseConverter<CustomerInfoResponse> customerParser() {
        return new ResponseConverter<CustomerInfoResponse>() {
            @Override
            public CustomerInfoResponse convert(final String body) {
                try {
                    return new CustomerInfoResponse(body);
                } catch (final Throwable e) {
                    throw Objects.requireNonNull(UMAException.wrap(e));
                }
            }
        };
    }

    /**
     * Joins in iteration order with commas and no trailing separator: ["a", "b", "c"] gives
     * "a,b,c", one element gives just that element, and an empty collection gives ""; a null
     * element is appended as "null".
     */
    private static String joinIds(final Collection<String> ids) {
        // The early return is needed because the first element is read with next() unconditionally
        // below.
        if (ids.size() <= 0) {
            return "";
        }

        final Iterator<String> iterator = ids.iterator();
        final StringBuilder sb = new StringBuilder();

        sb.append(iterator.next());

        while (iterator.hasNext()) {
            sb.append(",");
            sb.append(iterator.next());
        }

        return sb.toString();
    }
}
