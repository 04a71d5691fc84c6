/*
 * Builds the device init request against a caller-given base URL and parses its reply into an
 * InitResponse. The URL gathers the common parameters and device, locale and app details. It then
 * adds a status that tells whether this URL differs from the one sent last time, and finally a
 * stored country code when there is one. The last URL is kept in quick-launch preferences, so each
 * build both reads and overwrites it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Key;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.Unchecked;

final class InitRequest {

    static RequestBuilder createInitRequest(final String baseUrl) {

        return new RequestBuilder() {
            @Override
            public UriBuilder get() {
                UriBuilder uriBuilder = new UriBuilder(baseUrl + "/service/V2/init");
                YMKNetworkAPI.addCommonParams(uriBuilder);

                uriBuilder.addParameter("phoneid", Value.getPhoneId());
                uriBuilder.addParameter("timezone", Value.getTimeZoneId());
                uriBuilder.addParameter("sr", Value.getSrNumber(Globals.getContext()));
                uriBuilder.addParameter("lang", Value.getLanguage());
                uriBuilder.addParameter("model", Value.deviceModel);
                uriBuilder.addParameter("vendor", Value.deviceManufacturer);
                uriBuilder.addParameter("resolution", Value.getScreenSize(Globals.getContext()));
                uriBuilder.addParameter("hwid", Value.getHardwareId(Globals.getContext()));
                uriBuilder.addParameter("appversion", Value.getAppVersion());
                uriBuilder.addParameter("umaId", UMAUniqueID.getId(Globals.getContext()));

                // Status is worked out before the country code is added, so the URL that is
                // compared and stored leaves out both countryCode and the status parameter itself;
                // a change in country alone does not turn SAME into UPDATE.
                addStatusParameter(uriBuilder);
                addCountryCodeParameter(uriBuilder);
                return uriBuilder;
            }

            // Reports whether the init URL is new, unchanged or changed since the last request.
            private void addStatusParameter(UriBuilder uriBuilder) {
                final String lastUrl = QuickLaunchPreferenceHelper.getLastInitUrl();
                final String url = uriBuilder.getUrl();

                // Example: on first launch the stored URL is empty, which gives NEW; an identical
                // next build gives SAME; a build after the language changed gives UPDATE.
                Key.Init.Parameter.Status status = Key.Init.Parameter.Status.NEW;
                if (!TextUtils.isEmpty(lastUrl)) {
                    status = lastUrl.equals(url)
                            ? Key.Init.Parameter.Status.SAME
                            : Key.Init.Parameter.Status.UPDATE;
                }
                // The URL is saved on every build, so calling get() twice in a row reports SAME
                // the second time even if no request was sent in between.
                QuickLaunchPreferenceHelper.setLastInitUrl(url);

                uriBuilder.addParameter("status", status.toString());
            }

            private void addCountryCodeParameter(UriBuilder uriBuilder) {
                final String countryCode = QuickLaunchPreferenceHelper.getCountryCode();

                // An empty or null code leaves the parameter out rather than sending it blank.
                if (!TextUtils.isEmpty(countryCode)) {
                    uriBuilder.addParameter("countryCode", countryCode);
                }
            }
        };
    }

    static ResponseConverter<InitResponse> createResponseConverter() {
        return new ResponseConverter<InitResponse>() {
            @Override
            public InitResponse convert(String raw) {
                try {
                    return new InitResponse(raw);
                } catch (Throwable e) {
                    // Any parse failure, including checked exceptions from the InitResponse
                    // constructor, leaves the converter as an unchecked exception.
                    throw Unchecked.wrap(e);
                }
            }
        };
    }
}
