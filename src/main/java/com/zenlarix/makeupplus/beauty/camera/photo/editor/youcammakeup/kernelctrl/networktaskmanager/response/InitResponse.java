/*
 * Reads the init reply through org.json. Each getter looks up its key in the inherited json object
 * on every call, so nothing is copied out except the raw body. Missing strings read as null,
 * missing numbers and flags as 0 or false. Nested objects become the small holder types below, and
 * three launch objects are passed on as their JSON text. getDomain picks between the testbed and
 * production domains using YMKNetworkAPI.isTestServer at the moment it is called.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The init reply. Domains and settings are read from the root object under the same keys the
 * store page's init object uses; nested parts are read from their own objects.
 */
public class InitResponse extends JsonBaseResponse {
    /**
     * The exact body passed in, kept next to the parsed json.
     */
    private final String rawJson;

    public InitResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        rawJson = responseBody;
    }

    /**
     * The body as received, kept so it can be stored and read again without a new request.
     */
    public String getRawJson() {
        return rawJson;
    }

    /**
     * The api domain this reply points at: the testbed one on a test server, else production.
     */
    public String getDomain() {
        // Decided on each call: with isTestServer true and "testbeddomain" set, that value is
        // returned; otherwise "productiondomain" is read, and either may be null when its key is
        // missing.
        return YMKNetworkAPI.isTestServer() ? getTestbedDomain() : getProductionDomain();
    }

    public String getTestServerDomain() {
        // Returns the same value as getTestbedDomain.
        return getTestbedDomain();
    }

    public String getProductionDomain() {
        // Null, not an empty string, when the key is missing; every optString(..., null) getter
        // below behaves the same.
        return json.optString("productiondomain", null);
    }

    public String getTestbedDomain() {
        return json.optString("testbeddomain", null);
    }

    public String getPerfectcorpDomain() {
        return json.optString("perfectcorpdomain", null);
    }

    public String getPerfectcorpTestbedDomain() {
        return json.optString("perfectcorptestbeddomain", null);
    }

    public String getAdDomain() {
        return json.optString("adDomain", null);
    }

    public String getAdTestbedDomain() {
        return json.optString("adTestbedDomain", null);
    }

    public String getFeedbackDomain() {
        return json.optString("feedbackdomain", null);
    }

    public String getFeedbackTestbedDomain() {
        return json.optString("feedbacktestbeddomain", null);
    }

    public String getHeServerDomain() {
        return json.optString("heServerDomain", null);
    }

    public String getAmazonCdnDomain() {
        return json.optString("amazonCDNDomain", null);
    }

    public String getAppVersion() {
        return json.optString("appVersion", null);
    }

    public String getSendFeedback() {
        return json.optString("sendFeedback", null);
    }

    public int getAdHours() {
        // optInt gives 0 when the key is missing, so 0 ad hours cannot be told apart from no
        // setting.
        return json.optInt("adHours");
    }

    public int getAllowNotifyStartHour() {
        // 0 when missing; the same holds for the end hour and pollMins.
        return json.optInt("allowNotifyStartHour");
    }

    public int getAllowNotifyEndHour() {
        return json.optInt("allowNotifyEndHour");
    }

    public int getPollMins() {
        return json.optInt("pollMins");
    }

    public long getTimestamp() {
        // 0 when the key is missing.
        return json.optLong("timestamp");
    }

    public String getHandlerUrl() {
        return json.optString("handlerUrl", null);
    }

    public String getFeatureStatus() {
        return json.optString("featureStatus", null);
    }

    public String getMigrationDate() {
        return json.optString("migrationDate", null);
    }

    public String getRuleNotificationUrl() {
        return json.optString("ruleNotificationUrl", null);
    }

    public String getRuleNotificationVersion() {
        return json.optString("ruleNotificationVersion", null);
    }

    /**
     * The launch settings are handed on as their JSON text; null when absent.
     */
    public String getLaunchConfig() {
        JSONObject o = json.optJSONObject("launchConfig");
        // Handed on as the object's JSON text; null when the key is missing or is not an object.
        // The next two getters work the same way.
        return o != null ? o.toString() : null;
    }

    public String getLaunchOption() {
        JSONObject o = json.optJSONObject("launchOption");
        return o != null ? o.toString() : null;
    }

    public String getQuickLaunchConfig() {
        JSONObject o = json.optJSONObject("quickLaunchConfig");
        return o != null ? o.toString() : null;
    }

    public Info getInfo() {
        // Never null: a missing "info" object gives an Info whose addresses are all null.
        return new Info(json.optJSONObject("info"));
    }

    /**
     * Null when the reply has no upgradeInfo.
     */
    public UpgradeInfo getUpgradeInfo() {
        JSONObject o = json.optJSONObject("upgradeInfo");
        return o != null ? new UpgradeInfo(o) : null;
    }

    public ConsultationInfo getConsultationInfo() {
        JSONObject o = json.optJSONObject("consultationInfo");
        return o != null ? new ConsultationInfo(o) : null;
    }

    public BusinessInfo getBusinessInfo() {
        JSONObject o = json.optJSONObject("businessInfo");
        return o != null ? new BusinessInfo(o) : null;
    }

    public Promotion getPromotion() {
        JSONObject o = json.optJSONObject("promotion");
        return o != null ? new Promotion(o) : null;
    }

    /**
     * Store page addresses. A null object gives null addresses.
     */
    public static class Info {
        public final String storeUrl;
        public final String storeTestUrl;
        public final String collectionStoreUrl;
        public final String collectionStoreTestUrl;
        public final String deeplinkStoreUrl;
        public final String deeplinkStoreTestUrl;

        public Info(JSONObject info) {
            // A null object is replaced by an empty one, so every field below reads as null.
            JSONObject o = info != null ? info : new JSONObject();
            storeUrl = o.optString("storeUrl", null);
            storeTestUrl = o.optString("storeTestUrl", null);
            collectionStoreUrl = o.optString("collectionStoreUrl", null);
            collectionStoreTestUrl = o.optString("collectionStoreTestUrl", null);
            deeplinkStoreUrl = o.optString("deeplinkStoreUrl", null);
            deeplinkStoreTestUrl = o.optString("deeplinkStoreTestUrl", null);
        }
    }

    public static class UpgradeInfo {
        public final String title;
        public final String buildHint;
        public final String buttonText;
        public final boolean forced;
        private final boolean enabled;

        /**
         * The title, hint and button text are null when missing; forced and enabled are false when
         * missing, so a reply without them offers no forced upgrade.
         */
        UpgradeInfo(JSONObject o) {
            title = o.optString("title", null);
            buildHint = o.optString("buildHint", null);
            buttonText = o.optString("buttonText", null);
            forced = o.optBoolean("forced");
            enabled = o.optBoolean("enabled");
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class ConsultationInfo {
        public final String unlockTime;

        ConsultationInfo(JSONObject o) {
            // Kept as the text the server sent, null when missing.
            unlockTime = o.optString("unlockTime", null);
        }
    }

    public static class BusinessInfo {
        public final String contactUsUrl;

        BusinessInfo(JSONObject o) {
            // Null when the object has no contactUsUrl.
            contactUsUrl = o.optString("contactUsUrl", null);
        }
    }

    public static class Promotion {
        public final String url;

        Promotion(JSONObject o) {
            // Null when the object has no url.
            url = o.optString("url", null);
        }
    }
}
