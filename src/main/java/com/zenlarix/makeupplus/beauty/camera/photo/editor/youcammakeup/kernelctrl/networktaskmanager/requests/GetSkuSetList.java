/*
 * Fetches SKU sets by GUID from the generic store-item endpoint. skuSetListRequest captures the
 * GUIDs, cross-country flag and mode, and its provider calls buildSkuSetListRequest each time
 * get() runs. The mode decides how platform and language fields are added: DEFAULT uses the shared
 * language parameters, while EXCLUSIVE and PREVIEW send their own values through addModeParams.
 * skuSetListParser decodes the reply with the shared Gson instance into a SkuSetListResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;

public final class GetSkuSetList {

    /**
     * The fields hold the platform, product, version and versiontype values. DEFAULT's empty
     * strings are never sent, because DEFAULT takes the addParamsWithLang branch and never reaches
     * addModeParams.
     */
    public enum Mode {
        DEFAULT("", "", "", ""),
        EXCLUSIVE("all", "Exclusive", "1.0", "all"),
        PREVIEW("all", "Preview", "1.0", "all");
        
        final String platform;
        final String product;
        final String version;
        final String versionType;

        Mode(String platform, String product, String version, String versionType) {
            this.platform = platform;
            this.product = product;
            this.version = version;
            this.versionType = versionType;
        }
    }

    public static RequestProvider skuSetListRequest(final Collection<String> collection, final boolean crossCountry, final Mode mode) {
        return new RequestProvider() {
            @Override
            public final UriBuilder get() {
                return GetSkuSetList.buildSkuSetListRequest(mode, collection, crossCountry);
            }
        };
    }

    private static UriBuilder buildSkuSetListRequest(Mode mode, Collection collection, boolean crossCountry) {
        UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getGenericStoreItemByGuidUrl());
        // A null mode throws a NullPointerException here, as a switch on a null enum does.
        // EXCLUSIVE and PREVIEW fall through to the same call.
        switch (mode) {
            case DEFAULT:
                YMKNetworkAPI.addParamsWithLang(uriBuilder);
                break;
            case EXCLUSIVE:
            case PREVIEW:
                addModeParams(uriBuilder, mode);
                break;
        }
        // brandId is sent only while quick-launch settings are enabled.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            uriBuilder.addParam("brandId", ConsultationModeUnit.getBrandId());
        }
        // contentver is passed as the Float object 2.0 rather than as a string.
        uriBuilder.addParam("contentver", Float.valueOf(2.0f));
        uriBuilder.addParam("type", "SkuSet");
        // The GUIDs are joined into one value, and the country is appended after them.
        uriBuilder.addParam("guids", CollectionJoiner.join(collection));
        CountrySettings.appendCountry(uriBuilder, "country");
        // filterType is added only when crossCountry is true; otherwise it is left out entirely.
        if (crossCountry) {
            uriBuilder.addParam("filterType", "crossCountry");
        }
        return uriBuilder;
    }

    private static void addModeParams(UriBuilder uriBuilder, Mode mode) {
        uriBuilder.addParam("platform", mode.platform);
        uriBuilder.addParam("product", mode.product);
        uriBuilder.addParam("version", mode.version);
        uriBuilder.addParam("versiontype", mode.versionType);
        // The device's Android API level is sent as osversion.
        uriBuilder.addParam("osversion", String.valueOf(Build.VERSION.SDK_INT));
        // A forced IP country from the test configuration is sent only when it is non-empty.
        String forcedIpCountry = TestConfigHelper.getInstance().getForcedIpCountry();
        if (!TextUtils.isEmpty(forcedIpCountry)) {
            uriBuilder.addParam("forceIPCountry", forcedIpCountry);
        }
        // In the mode path, the language is added last, after the mode fields.
        uriBuilder.addParam("lang", Value.getPlatformInfo());
    }

    /**
     * The anonymous TypeToken subclass keeps the SkuSetListResponse type at runtime for Gson.
     */
    public static ResponseConverter<SkuSetListResponse> skuSetListParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<SkuSetListResponse>() {
        });
    }
}
