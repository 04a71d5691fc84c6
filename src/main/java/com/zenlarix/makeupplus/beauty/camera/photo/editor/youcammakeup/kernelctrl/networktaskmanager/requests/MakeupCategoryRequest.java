/*
 * Builds the request for one category of the makeup item tree and turns the reply into a
 * TreeResponse. The URL carries the common parameters, language, the template and category content
 * versions, the category and brand IDs, optional edit and live flags, and the country setting.
 * Parsing errors are rethrown as unchecked exceptions.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.Exceptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.MoreMakeupActivity;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

final class MakeupCategoryRequest {
    static RequestBuilder buildMakeupRequest(final String brandId, final long categoryId, final MakeupItemTreeManager.DisplayMakeupType displayType) {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getMakeupItemTreeUrl());
                YMKNetworkAPI.addCommonParams(uriBuilder);
                uriBuilder.addParameter("lang", Value.getLanguage());
                uriBuilder.addParameter("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                uriBuilder.addParameter("categoryContentVer", String.valueOf(MoreMakeupActivity.CATEGORY_CONTENT_VERSION));
                uriBuilder.addParameter("categoryId", String.valueOf(categoryId));
                uriBuilder.addParameter("brandId", brandId);

                // Only Edit and Live send mode flags, and exactly one of the two is true: Edit
                // gives editMode=true and liveMode=false, while Live gives editMode=false and
                // liveMode=true. Any other display type, or null, sends neither flag.
                if (displayType == MakeupItemTreeManager.DisplayMakeupType.Edit || displayType == MakeupItemTreeManager.DisplayMakeupType.Live) {
                    uriBuilder.addParameter("editMode", String.valueOf(displayType == MakeupItemTreeManager.DisplayMakeupType.Edit));
                    uriBuilder.addParameter("liveMode", String.valueOf(displayType == MakeupItemTreeManager.DisplayMakeupType.Live));
                }
                // Country is added last, through the same helper and key as the collection
                // request.
                CountrySettings.appendCountry(uriBuilder, "country");
                return uriBuilder;
            }
        };
    }

    static ResponseConverter<TreeResponse> createResponseConverter() {
        return new ResponseConverter<TreeResponse>() {
            @Override
            public TreeResponse convert(String raw) {
                try {
                    return new TreeResponse(raw);
                } catch (Throwable e) {
                    // requireNonNull keeps the throw from ever receiving null; if the helper
                    // returned null, a NullPointerException would be thrown in place of the
                    // wrapped error.
                    throw Objects.requireNonNull(Exceptions.unchecked(e));
                }
            }
        };
    }
}
