/*
 * Builds a request that asks the generic email endpoint to send a message, and a converter that
 * parses the reply into a plain Object with the common Gson provider. The URL is built each time
 * the builder is asked for it, not when createMailRequest runs.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.pf.common.gson.GsonProvider;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;

public final class MailRequest {

    public static RequestBuilder createMailRequest(final String sender, final Collection<String> receivers, final String subject, final String content) {
        return () -> buildMailRequest(sender, receivers, subject, content);
    }

    private static UriBuilder buildMailRequest(final String sender, final Collection receivers, final String subject, final String text) {

        final UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.genericSendEmailUrl());
        uriBuilder.addParameter("sender", sender);
        // CollectionJoiner flattens the receiver collection into a single parameter value, and the
        // key is sent spelled exactly as shown.
        uriBuilder.addParameter("receviers", CollectionJoiner.join(receivers));
        uriBuilder.addParameter("subject", subject);
        uriBuilder.addParameter("text", text);

        return uriBuilder;
    }

    /**
     * With Object as the target type, the caller gets whatever Gson maps the JSON to, such as a
     * map or a list, without a fixed schema.
     */
    public static ResponseConverter<Object> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(GsonProvider.GSON, new TypeToken<Object>() {
        });
    }
}
