/*
 * Pairs a request for ID-system data, which sends the given IDs as one joined ids parameter, with
 * a parser that hands the response body straight to TemplateLoader.load to produce a
 * TemplateCollection.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateLoader;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;

public final class IdsRequests {
    static RequestBuilder idsRequest(final Collection<String> ids) {
        return () -> {
            final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getIdSystemDataUrl());
            soFarUri.appendQueryParameter("ids", CollectionJoiner.join(ids));
            return soFarUri;
        };
    }

    static ResponseConverter<TemplateLoader.TemplateCollection> idsParser() {
        // The method reference makes TemplateLoader.load the converter itself; there is no
        // try/catch here, so whatever load throws reaches the caller unwrapped.
        return TemplateLoader::load;
    }
}
