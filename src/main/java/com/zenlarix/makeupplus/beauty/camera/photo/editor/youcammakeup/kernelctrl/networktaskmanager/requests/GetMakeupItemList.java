/*
 * Requests one page of looks in a category. makeupItemListRequest captures the category, paging
 * values and sort order, and its provider builds the query with language parameters, template
 * version and country each time get() runs. makeupItemParser builds a MakeupItemResponse from the
 * raw body and rethrows any parse failure.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

public class GetMakeupItemList {

    /**
     * The name of each constant is sent verbatim as the order parameter.
     */
    public enum Order {
        TOP("TOP"),
        NEW("NEW");
        
        final String name;

        Order(String name) {
            this.name = name;
        }
    }

    static RequestProvider makeupItemListRequest(final long categoryId, final int startIndex, final int count, final Order order) {
        return new RequestProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getMakeupItemListUrl());
                YMKNetworkAPI.addParamsWithLang(uriBuilder);
                uriBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                uriBuilder.addParam("categoryId", String.valueOf(categoryId));
                // The paging values are sent as given; for example, startIndex 20 and count 10
                // send sindex=20 and count=10.
                uriBuilder.addParam("sindex", String.valueOf(startIndex));
                uriBuilder.addParam("count", String.valueOf(count));
                // order must not be null, since its name field is read directly.
                uriBuilder.addParam("order", order.name);
                CountrySettings.appendCountry(uriBuilder, "country");
                // The item type is fixed as Look for every list request built here.
                uriBuilder.addParam("type", "Look");
                return uriBuilder;
            }
        };
    }

    /**
     * Any failure in the MakeupItemResponse constructor is rethrown rather than returned.
     */
    static ResponseConverter<MakeupItemResponse> makeupItemParser() {
        return new ResponseConverter<MakeupItemResponse>() {
            @Override
            public MakeupItemResponse convert(String response) {
                try {
                    return new MakeupItemResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.asUnchecked(e));
                }
            }
        };
    }
}
