/*
 * Supplies two request and converter pairs, one for promotion pages and one for replaced EC links.
 * Each request joins its id collection into a single "ids" query parameter. Each converter builds
 * its response object straight from the raw text. Checked exceptions from that parsing are
 * rethrown unchecked so they can pass through convert, which declares none.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.PromotionPagesResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;
import java.util.Objects;

public final class PromotionAndECLinkRequests {
    static com.pf.common.network.UriProvider promotionPagesRequest(
            final Collection<String> ids
    ) {
        // The ids collection is captured, not copied, and is joined only when get() runs. Changes
        // made to the collection before that call therefore appear in the URI.
        return new com.pf.common.network.UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder query = new UriBuilder(YMKNetworkAPI.getPromotionPagesUrl());
                // All ids travel as one joined value, not as a repeated parameter.
                query.appendQueryParameter("ids", CollectionJoiner.join(ids));
                // Only the promotion-pages request carries "lang", and its value comes from
                // Value.getPlatformInfo().
                query.appendQueryParameter("lang", Value.getPlatformInfo());

                return query;
            }
        };
    }

    static com.pf.common.network.ResponseConverter<PromotionPagesResponse> promotionPagesLoader() {
        return new com.pf.common.network.ResponseConverter<PromotionPagesResponse>() {
            @Override
            public PromotionPagesResponse convert(String text) {
                try {
                    return new PromotionPagesResponse(text);
                } catch (Throwable e) {
                    // The constructor can throw IOException or JSONException.
                    // ExceptionUtils.unchecked converts these to an unchecked throwable, and
                    // requireNonNull makes sure the throw statement never receives null.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }

    static com.pf.common.network.UriProvider ecLinkRequest(
            final Collection<String> ids
    ) {
        return new com.pf.common.network.UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder query = new UriBuilder(YMKNetworkAPI.getReplacedECLinkUrl());
                // Unlike promotionPagesRequest, this adds no "lang" parameter.
                query.appendQueryParameter("ids", CollectionJoiner.join(ids));

                return query;
            }
        };
    }

    static com.pf.common.network.ResponseConverter<GetReplacedECLinkResponse> ecLinkLoader() {
        return new com.pf.common.network.ResponseConverter<GetReplacedECLinkResponse>() {
            @Override
            public GetReplacedECLinkResponse convert(String text) {
                try {
                    return new GetReplacedECLinkResponse(text);
                } catch (Throwable e) {
                    // Checked parse errors are rethrown unchecked in the same way as in
                    // promotionPagesLoader.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
