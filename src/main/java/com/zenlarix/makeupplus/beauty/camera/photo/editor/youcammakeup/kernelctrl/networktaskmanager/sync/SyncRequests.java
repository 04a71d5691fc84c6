/*
 * Builds the URIs and the Gson converters for the four skincare sync calls, pairing each
 * UriProvider with a converter of the reply type that call returns. Every URI starts from a
 * service URL and gets the common parameters through withCommonParams. The two item calls also add
 * an ids parameter, joined with CollectionJoiner.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sync;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;

/**
 * The skincare sync requests: the status (download), the data list (sync), the brands by id
 * (download items) and the products by id (sync items). Replies are read with Gson.
 */
public final class SyncRequests {

    /**
     * Holds only static factories, so no instance is ever made.
     */
    private SyncRequests() {
    }

    /**
     * This is the first step of every request: the service URL plus whatever
     * YMKNetworkAPI.addParamsWithLang adds to it.
     */
    private static UriBuilder withCommonParams(String url) {
        UriBuilder builder = new UriBuilder(url);
        YMKNetworkAPI.addParamsWithLang(builder);
        return builder;
    }

    /**
     * The lambda builds a new UriBuilder each time it is asked, so the URL is read when the
     * request runs, not when the provider is made.
     */
    public static UriProvider downloadRequest() {
        return () -> withCommonParams(YMKNetworkAPI.getSkincareStatusUrl());
    }

    /**
     * The anonymous TypeToken subclass keeps the generic type at run time, which is how Gson knows
     * to build a SkincareStatusResponse.
     */
    public static ResponseConverter<SkincareStatusResponse> downloadParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkincareStatusResponse>() {
        });
    }

    public static UriProvider syncRequest() {
        return () -> withCommonParams(YMKNetworkAPI.getSkincareDataListUrl());
    }

    public static ResponseConverter<SkincareDataList> syncParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkincareDataList>() {
        });
    }

    /**
     * The ids are joined when get() runs.
     */
    public static UriProvider downloadItemsRequest(final Collection<String> ids) {
        // ids is captured, not copied, so changes made to the collection before get() runs show up
        // in the request. For example, ["a", "b"] gives ids=a,b, and an empty collection gives an
        // empty ids value.
        return () -> {
            UriBuilder builder = withCommonParams(YMKNetworkAPI.getSkincareBrandUrl());
            builder.addParameter("ids", CollectionJoiner.join(ids));
            return builder;
        };
    }

    public static ResponseConverter<SkincareBrandList> downloadItemsParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkincareBrandList>() {
        });
    }

    /**
     * Has the same shape as downloadItemsRequest but points at the product URL; its reply is read
     * by syncItemsParser.
     */
    public static UriProvider syncItemsRequest(final Collection<String> ids) {
        return () -> {
            UriBuilder builder = withCommonParams(YMKNetworkAPI.getSkincareProductUrl());
            builder.addParameter("ids", CollectionJoiner.join(ids));
            return builder;
        };
    }

    public static ResponseConverter<SkincareProductList> syncItemsParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkincareProductList>() {
        });
    }
}
