/*
 * Fetches makeup items by GUID. makeupItemByGuidsRequest captures the GUIDs and flags, and its
 * provider builds the query when get() runs. It applies the common parameters for either the
 * default or the makeup-collection version type, then the GUID list, language, content version,
 * main-body flag, relation and country. makeupItemParser turns the raw body into a
 * MakeupItemResponse and rethrows any parse failure.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import java.util.Collection;
import java.util.Objects;

public final class GetMakeupItemByGuids {

    /**
     * The key is sent as the relations value; NONE sends an empty string rather than dropping the
     * parameter.
     */
    public enum Relation {
        SHOP_THE_LOOK("shopTheLook"),
        NONE("");
        
        public final String key;

        Relation(String key) {
            this.key = key;
        }
    }

    static RequestProvider makeupItemByGuidsRequest(final Collection<String> collection, final boolean mainBody, final Relation relation, final boolean v3Api, final boolean makeupCollection) {
        return new RequestProvider() {
            @Override
            public UriBuilder get() {
                // v3Api selects the URL variant, and makeupCollection switches the version type
                // used by the common parameters.
                UriBuilder uriBuilder = new UriBuilder(YMKNetworkAPI.getMakeupItemByGuidsV3Url(v3Api));
                YMKNetworkAPI.addCommonParams(uriBuilder, makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
                uriBuilder.addParam("guids", CollectionJoiner.join(collection));
                uriBuilder.addParam("lang", Value.getPlatformInfo());
                uriBuilder.addParam("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // mainBody is sent as the text true or false.
                uriBuilder.addParam("mainBody", String.valueOf(mainBody));
                // relation must not be null, since its key is read directly.
                uriBuilder.addParam("relations", relation.key);
                CountrySettings.appendCountry(uriBuilder, "country");
                return uriBuilder;
            }
        };
    }

    /**
     * Any exception from the MakeupItemResponse constructor is rethrown from convert instead of
     * being returned as a value.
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
