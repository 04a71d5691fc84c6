/*
 * Builds SKU requests three ways: by GUID through the v1 or main-body URL, as a type tree, and by
 * GUID through the v2 endpoint. Each public request method captures its arguments, and the private
 * builder runs only when get() is called. Each builder logs its finished URL through
 * ConsultationModeUnit.logEvent. skuByGuidParser builds a GetSkusResponse using the settings'
 * locale as the metadata language, and skuListParser decodes a SkuListResponse with Gson.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.RequestSkuTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;
import java.util.Objects;

public final class SkuRequests {
    /**
     * The settings object is captured here, and its fields are read only when get() builds the
     * URI.
     */
    public static RequestProvider skuByGuidRequest(final RequestSkuTask.SkuRequestSettings requiredSettings) {
        return new RequestProvider() {
            @Override
            public final UriBuilder get() {
                return SkuRequests.buildSkuByGuidRequest(requiredSettings);
            }
        };
    }

    private static UriBuilder buildSkuByGuidRequest(RequestSkuTask.SkuRequestSettings skuRequestSettings) {
        // mainBody picks the V3 URL getter and otherwise the plain one. Both getters receive the
        // v3Api flag.
        UriBuilder uriBuilder = new UriBuilder(skuRequestSettings.mainBody ? YMKNetworkAPI.getSkuByGuidsV3Url(skuRequestSettings.v3Api) : YMKNetworkAPI.getSkuByGuidsUrl(skuRequestSettings.v3Api));
        // makeupCollection switches the version type used by the common parameters.
        YMKNetworkAPI.addCommonParams(uriBuilder, skuRequestSettings.makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        uriBuilder.addParam("lang", skuRequestSettings.locale);
        uriBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        // String.valueOf(4.0f) yields the text 4.0.
        uriBuilder.addParam("skuFormatVer", String.valueOf(4.0f));
        // The settings' secretIds go out under the name guids here, while the tree request sends
        // them as secretIds.
        uriBuilder.addParam("guids", CollectionJoiner.join(skuRequestSettings.secretIds));
        // ignoreStatus is true if the settings ask for it or if SKU test mode is on. It is passed
        // as a Boolean object.
        uriBuilder.addParam("ignoreStatus", Boolean.valueOf(skuRequestSettings.ignoreStatus || QuickLaunchPreferenceHelper.SkuSettings.isTestMode()));
        // mainBody is sent as 1 only when it is set; otherwise the parameter is left out.
        if (skuRequestSettings.mainBody) {
            uriBuilder.addParam("mainBody", String.valueOf(1));
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            uriBuilder.addParam("brandId", ConsultationModeUnit.getBrandId());
        }
        CountrySettings.appendCountry(uriBuilder, "country");
        // Logging comes after every parameter, including the country, so the logged URL matches
        // the request.
        ConsultationModeUnit.logEvent("GetSkus", "get sku by guid url=" + uriBuilder.toUrl());
        return uriBuilder;
    }

    public static ResponseConverter<GetSkusResponse> skuByGuidParser(final RequestSkuTask.SkuRequestSettings requiredSettings) {
        return new ResponseConverter() {
            @Override
            public final Object convert(String response) {
                return SkuRequests.parseSkuByGuidResponse(requiredSettings, response);
            }
        };
    }

    private static GetSkusResponse parseSkuByGuidResponse(RequestSkuTask.SkuRequestSettings skuRequestSettings, String response) {
        try {
            // The same locale drives both the lang parameter and the metadata language, so parsed
            // metadata is in the language that was requested.
            return new GetSkusResponse(response, skuRequestSettings.locale);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.asUnchecked(e));
        }
    }

    /**
     * Tree requests carry a type together with the settings' secret ids and brand.
     */
    public static RequestProvider skuTreeRequest(final String type, final RequestSkuTask.SkuRequestSettings requiredSettings) {
        return new RequestProvider() {
            @Override
            public final UriBuilder get() {
                return SkuRequests.buildSkuTreeRequest(requiredSettings, type);
            }
        };
    }

    private static UriBuilder buildSkuTreeRequest(RequestSkuTask.SkuRequestSettings skuRequestSettings, String type) {
        UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getSkuTreeByTypeUrl());
        // This uses common parameters without a version type, unlike the by-GUID request.
        YMKNetworkAPI.addCommonParams(uriBuilder);
        uriBuilder.addParam("lang", skuRequestSettings.locale);
        uriBuilder.addParam("type", type);
        uriBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        uriBuilder.addParam("secretIds", CollectionJoiner.join(skuRequestSettings.secretIds));
        uriBuilder.addParam("skuFormatVer", String.valueOf(4.0f));
        // brandId comes from the settings and is added unconditionally, unlike the quick-launch
        // check in the by-GUID request.
        uriBuilder.addParam("brandId", skuRequestSettings.brandId);
        CountrySettings.appendCountry(uriBuilder, "country");
        ConsultationModeUnit.logEvent("GetSkus", "get sku tree url=" + uriBuilder.toUrl());
        return uriBuilder;
    }

    public static ResponseConverter<SkuListResponse> skuListParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkuListResponse>() {
        });
    }

    public static RequestProvider skuByGuidsV2Request(final Collection<String> collection, final RequestSkuTask.SkuRequestSettings requiredSettings) {
        // The size check runs as soon as the provider is requested, not when get() runs. Thirty
        // GUIDs pass, thirty-one throw at once, and a null collection throws a
        // NullPointerException.
        if (collection.size() > 30) {
            throw new IllegalArgumentException("getSkuByGuidsV2 api only support 30 skus in one query");
        }
        return new RequestProvider() {
            @Override
            public final UriBuilder get() {
                return SkuRequests.buildSkuByGuidsV2Request(requiredSettings, collection);
            }
        };
    }

    private static UriBuilder buildSkuByGuidsV2Request(RequestSkuTask.SkuRequestSettings skuRequestSettings, Collection collection) {
        UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getSkuByGuidsV2Url());
        // The v2 request sends no ignoreStatus, mainBody or brandId, and uses the GUIDs passed in
        // rather than those in the settings.
        YMKNetworkAPI.addCommonParams(uriBuilder);
        uriBuilder.addParam("lang", skuRequestSettings.locale);
        uriBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        uriBuilder.addParam("skuFormatVer", String.valueOf(4.0f));
        uriBuilder.addParam("guids", CollectionJoiner.join(collection));
        CountrySettings.appendCountry(uriBuilder, "country");
        ConsultationModeUnit.logEvent("GetSkus", "get sku by guid v2 url=" + uriBuilder.toUrl());
        return uriBuilder;
    }
}
