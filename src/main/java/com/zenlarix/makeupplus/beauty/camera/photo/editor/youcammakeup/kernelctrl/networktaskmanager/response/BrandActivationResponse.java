/*
 * Parses a brand activation reply into an expiry timestamp and an IP string. Separately, it turns
 * a response status into a localized error message. The static getErrorMessage does not depend on
 * any instance, so callers pass in the values they read from a parsed response.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;
import com.pf.common.utility.LocaleHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

public class BrandActivationResponse extends JsonBaseResponse {
    private BrandActivationResponse.Response data;
    public BrandActivationResponse(String content) throws IOException, JSONException {
        super(content);
        // The json field is set by the superclass during super(content). The reply is parsed into
        // data whatever its status is.
        data = Model.parseObject(BrandActivationResponse.Response.class, json);
    }

    public long getExpiredDate() {
        return data.expiredDate;
    }

    public String getIp() {
        return data.ip;
    }

    /**
     * Only NOTFOUND, EXPIRED, EXCEEDLIMITATION and NOTALLOWED produce text; any other status falls
     * through to an empty string.
     */
    public static String getErrorMessage(YMKNetworkAPI.ResponseStatus status, long expiredDate, String ip) {
        switch (status) {
            case NOTFOUND:
                return Globals.getAppContext().getString(R.string.consultation_error_not_found);
            case EXPIRED:
                String expiredWording = Globals.getAppContext().getString(R.string.consultation_error_expired);
                // The pattern is formatted in the app's locale and the default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", LocaleHelper.getLocale());
                // SimpleDateFormat.format treats a long as milliseconds since the epoch. For
                // example, 0 formats as 1970/01/01 00:00:00 in UTC.
                String expiredDateString = simpleDateFormat.format(expiredDate);
                // The expired string resource serves as a format pattern, and the formatted date
                // is its single argument.
                return String.format(expiredWording, expiredDateString);
            case EXCEEDLIMITATION:
                return Globals.getAppContext().getString(R.string.consultation_error_exceed_limitation);
            case NOTALLOWED:
                // The caller-supplied IP is appended on its own line after the message.
                return Globals.getAppContext().getString(R.string.consultation_error_not_allowed) + "\n" + ip;
        }
        return "";
    }

    public static class Response extends Model {
        /**
         * Read as epoch milliseconds by getErrorMessage.
         */
        public long expiredDate;
        public String ip;
    }
}
