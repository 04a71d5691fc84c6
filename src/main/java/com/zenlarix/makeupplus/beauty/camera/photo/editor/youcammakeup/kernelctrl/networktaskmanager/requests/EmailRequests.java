package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

/**
 * Sends a photo link by e-mail through the server; the reply is handed back as plain text.
 */
public final class EmailRequests {

    /**
     * What the mail carries: the receiver, the subject and the text.
     */
    public static final class EmailContent {
        final String receiver;
        final String subject;
        final String text;

        public EmailContent(String receiver, String subject, String text) {
            this.receiver = receiver;
            this.subject = subject;
            this.text = text;
        }
    }

    static RequestBuilder emailRequest(final EmailContent emailContent) {
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getSendPhotoByEmailUrl());
            builder.addParameter("email", emailContent.receiver);
            builder.addParameter("subject", emailContent.subject);
            builder.addParameter("text", emailContent.text);
            return builder;
        };
    }

    static ResponseConverter<String> emailParser() {
        return new ResponseConverter.StringConverter();
    }
}
