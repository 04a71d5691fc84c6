/*
 * Builds the two template list requests for the templates endpoint and their parsers: one asks by
 * content type, limits, category and event, the other by a list of guids, and both name a brand.
 * Each request builder is a lambda, so the URL, the common parameters, the language, the template
 * version and the country are read when the builder runs, not when it is made. Event replies are
 * read with Gson into EventResponse. Guid replies are read with org.json into
 * TemplateListResponse, and any failure is rethrown unchecked.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.ContentType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.EventResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.List;
import java.util.Objects;

/**
 * The template lists of an event or of given guids, both narrowed to a brand, from the templates
 * endpoint.
 */
public final class TemplateListRequests {
    /**
     * All arguments are captured by the lambda and turned into text only when it runs; numbers go
     * through String.valueOf, so a categoryId of 12 is sent as "12" and a featuredLimit of 0 as
     * "0".
     */
    static RequestBuilder eventRequest(final ContentType type, final int featuredLimit, final int newLimit, final long categoryId,
                                       final boolean mustHaveTidListForFilter, final String eventId, final String brandId, final String clientData) {
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTemplatesUrl());
            YMKNetworkAPI.addCommonParams(builder);
            builder.addParameter("lang", Value.getLanguage());
            builder.addParameter("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
            // The enum constant's name is sent, not a display label.
            builder.addParameter("type", type.name());
            builder.addParameter("featuredLimit", String.valueOf(featuredLimit));
            builder.addParameter("newLimit", String.valueOf(newLimit));
            builder.addParameter("categoryId", String.valueOf(categoryId));
            // Sent as the text "true" or "false".
            builder.addParameter("mustHaveTidListForFilter", Boolean.valueOf(mustHaveTidListForFilter).toString());
            builder.addParameter("eventId", eventId);
            builder.addParameter("brandId", brandId);
            // a null clientData is left out by the builder
            builder.addParameter("clientData", clientData);
            // The country is added by CountrySettings under the "country" key, after all the other
            // parameters.
            CountrySettings.appendCountry(builder, "country");
            return builder;
        };
    }

    /**
     * Uses the shared GsonResponse.GSON instance; the anonymous TypeToken subclass carries the
     * EventResponse type to Gson.
     */
    static ResponseConverter<EventResponse> eventParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<EventResponse>() {
        });
    }

    /**
     * Same endpoint, common parameters, language and version as eventRequest, but the templates
     * are picked by guid: the muids list is joined into one "guids" value by CollectionJoiner, and
     * no type, limits, category or event id are sent.
     */
    static RequestBuilder guidRequest(final List<String> muids, final String brandId, final String clientData) {
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTemplatesUrl());
            YMKNetworkAPI.addCommonParams(builder);
            builder.addParameter("lang", Value.getLanguage());
            builder.addParameter("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
            builder.addParameter("guids", CollectionJoiner.join(muids));
            builder.addParameter("brandId", brandId);
            builder.addParameter("clientData", clientData);
            CountrySettings.appendCountry(builder, "country");
            return builder;
        };
    }

    /**
     * The parsing is left to the TemplateListResponse constructor, which gets the whole body.
     */
    static ResponseConverter<TemplateListResponse> guidParser() {
        return new ResponseConverter<TemplateListResponse>() {
            @Override
            public TemplateListResponse convert(String response) {
                try {
                    return new TemplateListResponse(response);
                } catch (Throwable e) {
                    // Any failure, checked or not, goes through ExceptionUtils.wrap and is
                    // rethrown; requireNonNull turns a null from wrap into a NullPointerException,
                    // so the throw never gets null.
                    throw Objects.requireNonNull(ExceptionUtils.wrap(e));
                }
            }
        };
    }
}
