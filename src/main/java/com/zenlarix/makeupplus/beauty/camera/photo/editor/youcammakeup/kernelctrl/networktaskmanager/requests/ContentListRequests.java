/*
 * Builds the two film list requests and their readers. contentListRequest pages through film
 * categories by page number and page size. categoryListRequest takes a run of films from one
 * category by start index and count. Both start from their YMKNetworkAPI URL, add the common
 * parameters and the current language, and send the numbers as text. Each reply's raw text goes to
 * its response class, and any Throwable raised there is passed through ExceptionUtils.wrap and
 * thrown.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilmListResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

/**
 * The beauty-tip film pages: a page of film categories, and a run of films of one category.
 */
public final class ContentListRequests {
    /**
     * The callers (CategoryPageFetch) pass the page number and the page size.
     */
    static RequestBuilder contentListRequest(final int page, final int pageSize) {
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getFilmCategoryListUrl());
            YMKNetworkAPI.addCommonParams(builder);
            // The language is read from Value each time the lambda runs, so a change of language
            // shows in the next request built.
            builder.addParameter("lang", Value.getLanguage());
            // The numbers are sent as given, with no range check: page 2 with pageSize 20 becomes
            // page=2 and pageSize=20.
            builder.addParameter("page", String.valueOf(page));
            builder.addParameter("pageSize", String.valueOf(pageSize));
            return builder;
        };
    }

    static ResponseConverter<CategoryPageResponse> contentListResponseParser() {
        return new ResponseConverter<CategoryPageResponse>() {
            @Override
            public CategoryPageResponse convert(String response) {
                try {
                    return new CategoryPageResponse(response);
                } catch (Throwable e) {
                    // requireNonNull makes a null result from wrap fail with a
                    // NullPointerException, because throw cannot take null.
                    throw Objects.requireNonNull(ExceptionUtils.wrap(e));
                }
            }
        };
    }

    /**
     * The callers (FilmListFetch) pass the category id, the index of the first film and the
     * number of films.
     */
    static RequestBuilder categoryListRequest(final long categoryId, final int startIndex, final int count) {
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getFilmListUrl());
            YMKNetworkAPI.addCommonParams(builder);
            builder.addParameter("lang", Value.getLanguage());
            builder.addParameter("categoryId", String.valueOf(categoryId));
            // This is a start index, not a page number: startIndex 40 with count 20 asks for 20
            // films starting at index 40.
            builder.addParameter("startIndex", String.valueOf(startIndex));
            builder.addParameter("count", String.valueOf(count));
            return builder;
        };
    }

    static ResponseConverter<FilmListResponse> categoryListResponseParser() {
        return new ResponseConverter<FilmListResponse>() {
            @Override
            public FilmListResponse convert(String response) {
                try {
                    return new FilmListResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.wrap(e));
                }
            }
        };
    }
}
