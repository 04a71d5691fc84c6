/*
 * Resolves download item URLs by name. namesRequest builds the download-items URL with the names
 * joined into one parameter, plus the current language. namesParser turns the body into an
 * ItemUrlResponse. namesRequest is public but namesParser is package-private, so code outside this
 * package can build the URL but cannot get the parser here.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.UMAException;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemUrlResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;
import java.util.Objects;

public final class NamesRequests {
    public static RequestBuilder namesRequest(final Collection<String> names) {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                // A fresh UriBuilder per get() call means the names collection and the language
                // are read at send time.
                final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getDownloadItemsUrl());
                soFarUri.appendQueryParameter("names", CollectionJoiner.join(names));
                soFarUri.appendQueryParameter("lang", Value.getPlatformInfo());
                return soFarUri;
            }
        };
    }

    static ResponseConverter<ItemUrlResponse> namesParser() {
        return new ResponseConverter<ItemUrlResponse>() {
            @Override
            public ItemUrlResponse convert(final String body) {
                // Any Throwable from the ItemUrlResponse constructor is rethrown through
                // UMAException.wrap, guarded by requireNonNull.
                try {
                    return new ItemUrlResponse(body);
                } catch (final Throwable e) {
                    throw Objects.requireNonNull(UMAException.wrap(e));
                }
            }
        };
    }
}
