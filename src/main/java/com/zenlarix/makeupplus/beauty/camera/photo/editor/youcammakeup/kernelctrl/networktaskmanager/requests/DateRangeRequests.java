/*
 * Builds a paged notice request and its reader. The UriProvider, when run, starts from the notices
 * URL and adds the language parameters, then since, offset and limit. The converter hands the
 * reply text and a new empty list to NoticeListResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.UriBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Notices since a date, one page at a time. The date is sent in YMKNetworkAPI's date format.
 */
public final class DateRangeRequests {

    private DateRangeRequests() {
    }

    public static UriProvider dateRangeRequest(final Date since, final int offset, final int limit) {
        return () -> {
            UriBuilder builder = new UriBuilder(YMKNetworkAPI.getNoticesUrl());
            YMKNetworkAPI.addParamsWithLang(builder);
            // The date is formatted each time the provider runs, with the format object that
            // getDateFormat returns at that moment.
            builder.addParameter("since", YMKNetworkAPI.getDateFormat().format(since));
            builder.addParameter("offset", String.valueOf(offset));
            builder.addParameter("limit", String.valueOf(limit));
            return builder;
        };
    }

    public static ResponseConverter<NoticeListResponse> dateRangeParser() {
        return response -> {
            try {
                // A new ArrayList is made for each reply, so no list is shared between parses. Any
                // Throwable goes through ExceptionUtils.unchecked, and requireNonNull keeps a null
                // result from reaching throw.
                return new NoticeListResponse(response, new ArrayList<>());
            } catch (Throwable e) {
                throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
            }
        };
    }
}
