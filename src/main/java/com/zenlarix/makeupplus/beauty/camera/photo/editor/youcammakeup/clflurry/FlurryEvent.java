/*
 * Base for analytics events: each event holds a name, an optional version and a parameter map, and
 * send hands it to CLFlurryAgentHelper. Subclasses build their map and pass it to setParams, which
 * adds the current session id, session index and app country and strips null values. Static state
 * is shared by every event built later: the session id and index kept by sessionListener, and the
 * campaign, customer and store ids. Source tracking is read and written through SourceTracker.
 * buildParams produces a separate map of app context values drawn from that state and from other
 * units.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.uma.countly.SessionTracker;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.perfectcorp.tracking.SourceTracker;
import com.pf.common.checks.ObjectUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.TextConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FlurryEvent {

    public interface TryoutEventProvider {
        YMKTryoutEvent getTryoutEvent();
    }
    /**
     * Both constructors set this to 1, so getLevel returns 1 for every event.
     */
    private final int level;

    /**
     * This field and the next two are volatile, so a value set on one thread is seen by
     * buildParams on another; an empty value means the id is not added.
     */
    private static volatile String storeId = "";

    private static volatile String customerId = "";

    private static volatile String campaignId = "";

    // Keeps the current analytics session id and index for every event sent afterwards.
    public static final SessionTracker.SessionListener sessionListener = new SessionTracker.SessionListener() {

    @Override
    public void onSessionStarted(String currentSessionId, String sessionIdIdx) {
        FlurryEvent.sessionId = currentSessionId;
        FlurryEvent.sessionIdIndex = sessionIdIdx;
    }

    @Override
    public void onSessionEnded(String sessionId, String sessionIndex) {}
    };

    /**
     * Starts empty and is replaced by sessionListener at each session start; setParams copies the
     * value current at that moment, so events built earlier keep the old id.
     */
    private static String sessionId = "";

    private static String sessionIdIndex = "";

    /**
     * Leaves the version null, so createBaseParams and createParams fail their non-null check for
     * events built this way.
     */
    @Deprecated
    public FlurryEvent(String name) {
        this(name, null);
    }

    public FlurryEvent(String name, String version) {
        eventName = name;
        this.version = version;
        level = 1;
    }

    private final String eventName;

    Map<String, String> params;

    private final String version;

    /**
     * Exclusive mode is checked before brand mode, so with both on, an event named ReferralInfo is
     * reported as ExclusiveMode_ReferralInfo.
     */
    String getFullEventName() {
        if(ExclusiveModeUnit.isActive()) {
            return "ExclusiveMode_" + eventName;
        }
        else if (CLFlurryAgentHelper.brandModeEnabled) {
            return "BrandMode_" + eventName;
        }
        return eventName;
    }


    /**
     * Copies the given map when no params exist yet, so later merges leave the caller's map alone;
     * otherwise adds the entries to the current map, and given values replace those under the same
     * keys.
     */
    void mergeParams(Map<String, String> params) {
        if (this.params == null) {
            this.params = new HashMap<>(params);
        } else {
            this.params.putAll(params);
        }
    }


    public Map<String, String> getParams() {
        return params;
    }


    /**
     * Keeps the given map itself rather than a copy, after writing session_id, session_id_idx and
     * app_country into it, so the caller's map changes. A null map leaves any existing params as
     * they were.
     */
    public void setParams(Map<String, String> _params) {
        if (_params == null) {
            return;
        }
        _params.put("session_id", sessionId);
        _params.put("session_id_idx", sessionIdIndex);
        _params.put("app_country",CountrySettings.getCountryCode());
        // Parameters without a value are not sent.
        Collection<String> removeKeys = new ArrayList<>();
        // Keys are gathered first and removed in a second loop, because removing from a HashMap
        // while iterating its entry set throws ConcurrentModificationException. For example,
        // {type=a, skuGUID=null} keeps type and the added session fields, plus app_country unless
        // the country code is null.
        for (Map.Entry<String, String> entry : _params.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue() == null) {
                removeKeys.add(key);
            }
        }
        for (String key : removeKeys) {
            _params.remove(key);
        }
        // A map left empty becomes null, so getParams returns null rather than an empty map.
        if (_params.isEmpty()) {
            this.params = null;
        } else {
            this.params = _params;
        }
    }


    public int getLevel() {
        return level;
    }

    @Deprecated
    static Map<String, String> buildBaseParams(String version, String operation) {
        Map<String, String> params = new HashMap<>();
        params.put(VERSION_TAG, version);
        params.put("operation", operation);
        return params;
    }

    /**
     * Returns a new map on each call, holding only ver; SkincareScoreEvent passes "1", so its map
     * starts as {ver=1}.
     */
    final Map<String, String> createBaseParams() {
        Map<String, String> params = new HashMap<>();
        params.put(VERSION_TAG, ObjectUtils.requireNonNull(this.version, "mVersion can't be null"));
        return params;
    }

    /**
     * For example, version "2" and operation "show" give {ver=2, operation=show}.
     */
    final Map<String, String> createParams(String operation) {
        Map<String, String> params = createBaseParams();
        params.put("operation", operation);
        return params;
    }

    @Deprecated
    static void putLegacyNetwork(Map<String, String> params) {
        params.put("network", String.valueOf(YMKNetworkAPI.isNetworkConnected() ? 1 : 0));
    }

    static void putNetwork(Map<String, String> params) {
        params.put("network", FlurryEvent.yesNo(YMKNetworkAPI.isNetworkConnected()));
    }

    public final void send() {
        CLFlurryAgentHelper.send(this);
    }

    final void sendImmediately() {
        CLFlurryAgentHelper.sendImmediately(this);
    }

    final void sendBackground() {
        CLFlurryAgentHelper.sendBackground(this);
    }


    /**
     * Marks both the session source and the initial source as push_notification; a null or empty
     * pid is stored as an empty string in both id fields.
     */
    public static void setPushSource(String pid) {
        setSessionSource("push_notification");
        setSessionSourceId(TextUtils.isEmpty(pid) ? "" : pid);
        setInitialId("push_notification");
        setInitialSourceValue(TextUtils.isEmpty(pid) ? "" : pid);
    }


    /**
     * The session source falls back to deeplink when empty and its id to an empty string. The
     * initial fields receive the arguments unchanged, including null: the first goes to the
     * initial id, the second to the initial source.
     */
    public static void setDeeplinkSource(String sessionSourceValue, String sessionSourceIdValue) {
        setSessionSource(TextUtils.isEmpty(sessionSourceValue) ? "deeplink" : sessionSourceValue);
        setSessionSourceId(TextUtils.isEmpty(sessionSourceIdValue) ? "" : sessionSourceIdValue);
        setInitialId(sessionSourceValue);
        setInitialSourceValue(sessionSourceIdValue);
    }

    protected static final String VERSION_TAG = "ver";

    protected static final String ACTIVE_TAG = "active";

    public static final String SESSION_SOURCE_FILED = "session_source";

    public static final String SESSION_SOURCE_ID_FILED = "session_source_id";

    public static final String INITIAL_SOURCE_FILED = "initial_source";

    public static final String INITIAL_SOURCE_ID_FILED = "initial_id";

    /**
     * PushNotificationShowEvent uses this as its version value.
     */
    public static final String SKIP_QUICK_LAUNCH_KEY_VALUE = "1";


    /**
     * Builds a new map separate from this.params; this.params is read only to test whether its
     * source entry is barcode_scan.
     */
    public Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        // Subclasses that return true from isInitialSourceSkipped, such as
        // PushNotificationShowEvent, get no initial source fields.
        if (!isInitialSourceSkipped()) {
            if (!TextUtils.isEmpty(getInitialSource())) {
                params.put(INITIAL_SOURCE_FILED, getInitialSource());
            }
            if (!TextUtils.isEmpty(getInitialId())) {
                params.put(INITIAL_SOURCE_ID_FILED, getInitialId());
            }
        }
        params.put("app_type", StoreProvider.CURRENT.isChina() ? "china" : "generic");

        // The same fixed string is sent with every event.
        String versionIndex = "30191731";

        params.put("appversion_index", versionIndex);

        // Brand fields are added only in quick launch mode; brandmode_session and cam_type also
        // need a positive brand mode session.
        if (QuickLaunchSettings.isEnabled()) {
            params.put(BRAND_ID, QuickLaunchSettings.getBrandId());
            params.put(ACTIVE_TAG, yesNo(ConsultationModeUnit.isActivated()));

            String serverType = YMKNetworkAPI.isTestServer() ? "test" : "production";
            params.put("server_type", serverType);

            // Here storeId takes the consultation language. In a barcode_scan event, the later put
            // replaces it with the stored store id when that id is not empty.
            if (!TextUtils.isEmpty(ConsultationModeUnit.getLanguage())) {
                params.put("storeId", ConsultationModeUnit.getLanguage());
            }
            if (!TextUtils.isEmpty(ConsultationModeUnit.getBrandName())) {
                params.put("ba_id", ConsultationModeUnit.getBrandName());
            }
            long brandmodesession = SessionStartEvent.getBrandModeSession();
            if (brandmodesession > 0) {
                params.put("brandmode_session", String.valueOf(brandmodesession));
                params.put("cam_type", EventHelper.getCamTypeName());
            }
        }

        if(ExclusiveModeUnit.isActive() && !TextUtils.isEmpty(ExclusiveModeUnit.getSourceId())) {
            params.put("emid", ExclusiveModeUnit.getSourceId());
        }

        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.getRequester())) {
            params.put("requester", TextConverter.convert(QuickLaunchPreferenceHelper.getRequester()));
        }

        // For example, params holding source=barcode_scan, with campaign id c1 and empty customer
        // and store ids, add only campaign_id=c1.
        if (this.params != null && "barcode_scan".equals(this.params.get("source"))) {
            String campaignId = getCampaignId();
            if (!StringUtils.isEmpty(campaignId)) {
                params.put("campaign_id", campaignId);
            }

            String customerId = getCustomerId();
            if (!StringUtils.isEmpty(customerId)) {
                params.put("customer_id", customerId);
            }

            String storeId = getStoreId();
            if (!StringUtils.isEmpty(storeId)) {
                params.put("storeId", storeId);
            }
        }

        return params;
    }

    /**
     * Adds each session source field only when SourceTracker holds a non-empty value.
     */
    static void putSessionSource(Map<String, String> params) {
        if (!TextUtils.isEmpty(getSessionSource())) {
            params.put(FlurryEvent.SESSION_SOURCE_FILED, getSessionSource());
        }
        if (!TextUtils.isEmpty(getSessionSourceId())) {
            params.put(SESSION_SOURCE_ID_FILED, getSessionSourceId());
        }
    }


    private static void setSessionSourceId(String id) {
        SourceTracker.setSessionSourceId(id);
    }


    private static void setSessionSource(String sessionSource) {
        SourceTracker.setSessionSource(sessionSource);
    }


    private static String getInitialId() {
        return SourceTracker.getInitialId();
    }


    private static String getInitialSource() {
        return SourceTracker.getInitialSource();
    }


    private static void setInitialId(String id) {
        SourceTracker.setInitialId(id);
    }


    private static void setInitialSourceValue(String initialSource) {
        SourceTracker.setInitialSource(initialSource);
    }


    public static void setCampaignId(String campaign) {
        campaignId = campaign;
    }


    public static void setCustomerId(String customer) {
        customerId = customer;
    }


    public static void setStoreId(String store) {
        storeId = store;
    }


    private static String getSessionSource() {
        return SourceTracker.getSessionSource();
    }


    private static String getSessionSourceId() {
        return SourceTracker.getSessionSourceId();
    }


    private static String getCampaignId() {
        return campaignId;
    }


    private static String getCustomerId() {
        return customerId;
    }


    private static String getStoreId() {
        return storeId;
    }


    // Cross values come from the intent extras, otherwise from the query of the intent's uri.
    public static void trackCrossIntent(Intent oIntent) {
        if (oIntent == null) {
            return;
        }
        // Extras are used when at least one of the two is present; a missing one is read as null.
        if (!oIntent.hasExtra("CrossType") && !oIntent.hasExtra("CrossId")) {
            // Without extras, an intent with no data uri, or an empty one, records nothing;
            // otherwise the uri's query values are used, and an absent one is null.
            if (oIntent.getData() == null || TextUtils.isEmpty(oIntent.getData().toString())) {
                return;
            }
            FlurryEvent.setInitialSource(oIntent.getData().getQueryParameter("CrossType"), oIntent.getData().getQueryParameter("CrossId"));
            return;
        }
        // CrossType becomes the initial id and CrossId the initial source.
        FlurryEvent.setInitialSource(oIntent.getStringExtra("CrossType"), oIntent.getStringExtra("CrossId"));
    }


    public static void setInitialSource(String initialId, String initialSource) {
        setInitialId(initialId);
        setInitialSourceValue(initialSource);
    }


    /**
     * Truncates to whole milliseconds, so 1,999,999 ns gives "1".
     */
    protected static String formatDuration(long nanoseconds) {
        long time = TimeUnit.MILLISECONDS.convert(nanoseconds, TimeUnit.NANOSECONDS);
        return String.valueOf(time);
    }


    static String yesNo(boolean yesNo) {
        return yesNo ? "yes" : "no";
    }


    static String onOff(boolean onOff) {
        return onOff ? "on" : "off";
    }


    private static final String BRAND_ID = "brand_id";


    /**
     * Base events include the initial source fields; a subclass returns true to leave them out of
     * buildParams.
     */
    boolean isInitialSourceSkipped() {
        return false;
    }
}
