/*
 * Fetches category data. categoryRequest builds the category URL from a collection of category
 * IDs, joined by CollectionJoiner into one parameter, plus the current language. categoryParser
 * builds a CategoryResponse2 from the body.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.UMAException;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;
import java.util.Objects;

final class CategoryRequests {
    static RequestBuilder categoryRequest(final Collection<Long> categoryIds) {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                // The URL is rebuilt on each get() call and the collection is read then, so
                // changes made to it after categoryRequest returns show up in the request.
                final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getCategoryUrl());
                final String lang = Value.getPlatformInfo();
                soFarUri.appendQueryParameter("categoryIds", CollectionJoiner.join(categoryIds));
                soFarUri.appendQueryParameter("lang", lang);
                return soFarUri;
            }
        };
    }

    static ResponseConverter<CategoryResponse2> categoryParser() {
        return new ResponseConverter<CategoryResponse2>() {
            @Override
            public CategoryResponse2 convert(final String body) {
                // Any Throwable from the CategoryResponse2 constructor is rethrown via
                // UMAException.wrap; a null wrap result becomes a NullPointerException.
                try {
                    return new CategoryResponse2(body);
                } catch (final Throwable e) {
                    throw Objects.requireNonNull(UMAException.wrap(e));
                }
            }
        };
    }
}
