/*
 * Requests makeup items by numeric ID. makeupIdRequest builds the item-by-IDs URL from the joined
 * mkIds, the current language, the template content version and the country. makeupIdParser builds
 * a MakeupItemResponse from the body and wraps any failure through UMAException.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.UMAException;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;
import java.util.Objects;

final class MakeupIdRequests {
    static RequestBuilder makeupIdRequest(final Collection<Long> ids) {
        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                // Everything is read when get() runs, so the ID collection, language, template
                // version and country all reflect their values at send time.
                final UriBuilder soFarUri = new UriBuilder(YMKNetworkAPI.getMakeupItemByIdsUrl());
                soFarUri.appendQueryParameter("mkIds", CollectionJoiner.join(ids));
                soFarUri.appendQueryParameter("lang", Value.getPlatformInfo());
                // The key is spelled "contentVer" and its value comes from
                // TemplateUtils.TEMPLATE_VERSION, so changing that constant changes this request.
                soFarUri.appendQueryParameter("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // Country is appended last, under the key "country", by
                // CountrySettings.appendCountry.
                CountrySettings.appendCountry(soFarUri, "country");
                return soFarUri;
            }
        };
    }

    static ResponseConverter<MakeupItemResponse> makeupIdParser() {
        return new ResponseConverter<MakeupItemResponse>() {
            @Override
            public MakeupItemResponse convert(final String body) {
                // Because Throwable is caught, even errors from the MakeupItemResponse constructor
                // leave as whatever UMAException.wrap returns; requireNonNull turns a null wrap
                // result into a NullPointerException.
                try {
                    return new MakeupItemResponse(body);
                } catch (final Throwable e) {
                    throw Objects.requireNonNull(UMAException.wrap(e));
                }
            }
        };
    }
}
