/*
 * Keeps the backend domains as static state and builds endpoint URLs from them, along with helpers
 * for connectivity, Play services, shared query parameters and category cache resets. The API, ad
 * and feedback domains start as built-in hosts. updateDomains replaces them from the init
 * response, picking testbed or production values through checkTestServer. Once the init future
 * from NetworkSchedulers has a value, updateUriDomain picks the API domain again. Each URL getter
 * joins the domain current at call time with a fixed path, so a URL read before any update points
 * at the built-in host.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.NetworkCacheHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.BuildMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.futures.FluentFutures;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.AppStateUtils;

import java.net.URI;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

public class YMKNetworkAPI {
    /**
     * All three are set at class initialization through backendHost, so a ymk.backendHost property
     * present then sends all three to the same local server; updateDomains later overwrites them.
     */
    private static String adDomain = backendHost("https://appad-api-01.service-host.example"),
            apiDomain = backendHost("https://app-api-01.service-host.example"),
            feedbackDomain = backendHost("https://feedback.service-host.example");
    /**
     * Starts true and is cleared by checkPlayServices on the first user-resolvable result, so the
     * update dialog appears at most once per process.
     */
    private static boolean showPlayServicesDialog = true;
    //domain
    private static String productionDomain, testbedDomain;
    /**
     * Null until updateDomains runs; getHeDomain and resolveHeDomainUri read it directly.
     */
    private static volatile String heDomain;

    /**
     * A backend host: the built-in one, or the server on this machine that the ymk.backendHost
     * setting names (host:port), as the build's test and start runs set it.
     */
    static String backendHost(String builtIn) {
        String host = System.getProperty("ymk.backendHost");
        return TextUtils.isEmpty(host) ? builtIn : "http://" + host;
    }

    /**
     * Passes false, so logIfEnabled writes nothing; only updateDomains and updateUriDomain pass
     * true and get the decision logged.
     */
    public static boolean isTestServer() {
        return checkTestServer(false);
    }

    /**
     * Checks run in a fixed order and the first match decides. A deep-link consultation returns
     * its preview flag alone. Next, the secret build, an active color-picker or partitioned SKU
     * session, or consultation preview forces true. Then the brand build forces true, and a loaded
     * test config supplies its own flag. Otherwise the answer is false.
     */
    private static boolean checkTestServer(boolean pauseLog) {
        if(ConsultationModeUnit.isFromDeepLink()) {
            logIfEnabled(pauseLog, "YMKNetworkAPI", "consultation from deeplink return isTestServer=" + ConsultationModeUnit.isPreviewMode());
            return ConsultationModeUnit.isPreviewMode();
        }
        logIfEnabled(pauseLog, "YMKNetworkAPI", "SkuDownloader.PreviewMode.isPreviewMode() " + SkuDownloader.ColorPickerSkuDownloader.isSessionActive() +
                " ConsultationModeUnit.isPreviewMode() " + ConsultationModeUnit.isPreviewMode());

        if (BuildMode.SECRET.isCurrent() || SkuDownloader.ColorPickerSkuDownloader.isSessionActive() || ConsultationModeUnit.isPreviewMode() || SkuDownloader.PartitionedSkuDownloader.isSessionActive()) {
            logIfEnabled(pauseLog, "YMKNetworkAPI", "consultation or secret mode return isTestServer=true");
            return true;
        } else if (BuildMode.BRAND.isCurrent()) {
            logIfEnabled(pauseLog, "YMKNetworkAPI", "BRAND is current return isTestServer=true");
            return true;
        } else if (TestConfigHelper.getInstance().hasTestConfig()) {
            boolean isTestServer = TestConfigHelper.getInstance().isTestServer();
            logIfEnabled(pauseLog, "YMKNetworkAPI", "get isTestServer=" + isTestServer + " from test config");
            return isTestServer;
        } else {
            logIfEnabled(pauseLog, "YMKNetworkAPI", "return BuildConfig.SR_IS_TEST_SERVER=false");
            return false;
        }
    }

    /**
     * Stores the production, testbed and he domains from the response, then sets all three active
     * domains from a single test-server decision, so at this point they all come from the same
     * side.
     */
    static void updateDomains(InitResponse initResponse) {
        productionDomain = initResponse.getProductionDomain();
        testbedDomain = initResponse.getTestbedDomain();
        heDomain = initResponse.getHeServerDomain();

        ConsultationLogger.logDebug("YMKNetworkAPI", "Update domain from response, production=" + productionDomain +
                ", testbed=" + testbedDomain + ", heServerDomain=" + heDomain);

        boolean isTestServer = checkTestServer(true);
        apiDomain = isTestServer ? testbedDomain : productionDomain;
        adDomain = isTestServer ? initResponse.getAdTestbedDomain() : initResponse.getAdDomain();
        feedbackDomain = isTestServer ? initResponse.getFeedbackTestbedDomain() : initResponse.getFeedbackDomain();

        ConsultationLogger.logDebug("YMKNetworkAPI", "Update domain from response, sUriDomain=" + apiDomain +
                ", sUriAdDomain=" + adDomain + ", sUriFeedbackDomain=" + feedbackDomain);
    }

    /**
     * The returned future passes the init future's string through unchanged. Before passing it on,
     * the transform runs the test-server check again at that moment and points apiDomain at
     * testbedDomain when the check is true and a non-empty testbed domain was received, and at
     * productionDomain otherwise. Only apiDomain changes here; the ad and feedback domains keep
     * what updateDomains chose.
     */
    public static ListenableFuture<String> updateUriDomain() {
        Log.debug("YMKNetworkAPI", "updateUriDomain", new NotAnError());
        ConsultationLogger.logDebugWithError("YMKNetworkAPI", "updateUriDomain", new NotAnError());
        return (FluentFutures.from(getUpdateDomainFuture()))
                .transform((Function<String, String>) s -> {
                    // An empty or missing testbed domain falls through to production even when the
                    // test-server check is true.
                    if (checkTestServer(true) && !TextUtils.isEmpty(testbedDomain)) {
                        Log.debug("YMKNetworkAPI", "updateUriDomain change domain from " + apiDomain + " to " + testbedDomain);
                        ConsultationLogger.logDebug("YMKNetworkAPI", "updateUriDomain change domain from " + apiDomain + " to " + testbedDomain);
                        apiDomain = testbedDomain;
                    }
                    else {
                        Log.debug("YMKNetworkAPI", "updateUriDomain change domain from " + apiDomain + " to " + productionDomain);
                        ConsultationLogger.logDebug("YMKNetworkAPI", "updateUriDomain change domain from " + apiDomain + " to " + productionDomain);
                        apiDomain = productionDomain;
                    }
                    return s;
                });
    }

    /**
     * Writes to ConsultationLogger only when pauseLog is true.
     */
    private static void logIfEnabled(boolean pauseLog, String tag, String msg) {
        if (pauseLog) {
            ConsultationLogger.logDebug(tag, msg);
        }
    }

    ///Begin///API Getter
    public static String getApiDomain(){
        // Holds the built-in or property host until updateDomains runs, then the testbed or
        // production domain it chose.
        return apiDomain;
    }

    /**
     * Each getter below builds its URL afresh from the current domain field, so a string a caller
     * keeps does not follow a later domain update.
     */
    public static String getNoticesUrl() {
        return apiDomain + "/service/V2/getNotices";
    }

    public static String getTemplatesUrl() {
        return apiDomain + "/service/V2/getTemplates";
    }

    public static String getTemplateByGuidUrl() {
        return apiDomain + "/service/V2/getTemplateByGuid";
    }

    public static String getMarkDownloadedUrl() {
        return apiDomain + "/service/markdownloaded";
    }

    public static String getStatusUrl() {
        return apiDomain + "/service/V2/getStatus";
    }

    public static String getFilmCategoryListUrl() {
        return apiDomain + "/service/V2/getFilmCategoryList";
    }

    public static String getFilmListUrl() {
        return apiDomain + "/service/V2/getFilmList";
    }

    public static String getFilmViewCountUrl() {
        return apiDomain + "/service/V2/filmViewCount";
    }

    public static String getMakeupItemDownloadCountUrl() {
        return apiDomain + "/service/V2/makeupItemDownloadCount";
    }

    public static String getBrandSettingsUrl() {
        return apiDomain + "/service/V2/getBrandSettings";
    }

    public static String getBrandStoreSettingUrl() {
        return apiDomain + "/service/V2/getBrandStoreSetting";
    }

    public static String getExclusiveModeItemsUrl() {
        return apiDomain + "/service/V2/getExclusiveModeItems";
    }

    public static String getBrandActivationUrl() {
        return apiDomain + "/service/V2/brandActivation";
    }

    public static String getLuxuryCustomersUrl() {
        return apiDomain + "/service/V2/getLuxuryCustomers";
    }

    public static String getMakeUpStoreShoppingLinksUrl() {
        return apiDomain + "/service/V2/getMakeUpStoreShoppingLinks";
    }

    public static String getTutorialPostUrl() {
        return apiDomain + "/service/V2/getTutorialPost";
    }

    /**
     * Ad endpoints use adDomain, which updateDomains sets from its own testbed and production
     * values instead of following apiDomain.
     */
    public static String getAdUnitContentUrl() {
        return adDomain + "/service/V1/getADUnitContent";
    }

    public static String getBannersUrl() {
        return adDomain + "/service/V1/getBanners";
    }

    public static String getMakeupItemTreeUrl() {
        return apiDomain + "/service/V2/makeupItem/getTree";
    }

    public static String getCategoryUrl() {
        return apiDomain + "/service/V2/getCategory";
    }

    public static String getMakeupItemListUrl() {
        return apiDomain + "/service/V2/getMakeupItemList";
    }

    public static String getMakeupItemByIdsUrl() {
        return apiDomain + "/service/V2/getMakeupItemByIds";
    }

    /**
     * A true flag reads testbedDomain directly and ignores the current apiDomain. That field is
     * set only by updateDomains; before then its null is joined in as the text null.
     */
    public static String getSkuByGuidsUrl(boolean  isTestServer) {
        return (isTestServer ? testbedDomain : apiDomain)
                + "/service/V2/getSkuByGuids";
    }

    public static String getDownloadItemsUrl() {
        return apiDomain + "/service/V2/getDownloadItems";
    }

    public static String getPromotionPagesUrl() {
        return apiDomain + "/service/V2/getPromotionPages";
    }

    public static String getReplacedECLinkUrl() {
        return apiDomain + "/service/V2/getReplacedECLink";
    }

    /**
     * Same testbed-or-active choice as getSkuByGuidsUrl, on the V3 path.
     */
    public static String getMakeupItemByGuidsV3Url(boolean isTestServer) {
        return (isTestServer ? testbedDomain : apiDomain)
                + "/service/V3/getMakeupItemByGuids";
    }

    /**
     * The only URL built on feedbackDomain.
     */
    public static String getFeedbackUrl() {
        return feedbackDomain + "/prog/support/app/feedback.jsp";
    }

    public static String getPostMappingUrl() {
        return apiDomain + "/service/V2/getPostMapping";
    }

    public static String getContestsUrl() {
        return apiDomain + "/service/V2/getContests";
    }

    public static String getUpdatePushSwitchUrl()
    {
        return apiDomain + "/service/V2/updatePushSwitch";
    }

    public static String getEventsUrl()
    {
        return apiDomain + "/service/V2/getEvents";
    }

    public static String getCustomerInfoByAppUrl() {
        return apiDomain + "/service/V2/getCustomerInfoByApp";
    }

    public static String getShopTheLookUrl() {
        return apiDomain + "/service/V2/getShopTheLook";
    }

    public static String getLauncherFeedUrl() {
        return apiDomain + "/service/V2/getLauncherFeed";
    }

    public static String getCampaignsUrl() {
        return apiDomain + "/service/V2/getCampaigns";
    }

    public static String getBuildInColorUrl()
    {
        return apiDomain+"/service/V2/getBuildInColor";
    }

    public static String getSendPhotoByEmailUrl() {
        return apiDomain + "/service/V2/sendPhotoByEmail";
    }

    public static String getCustomerInfoUrl() {
        return apiDomain + "/service/V3/getCustomerInfo";
    }
    public static String getIbonSettingUrl() {
        return apiDomain + "/service/V2/getIbonSetting";
    }
    public static String getSkincareStatusUrl()
    {
        return apiDomain + "/service/V2/getSkincareStatus";
    }
    public static String getSkincareDataListUrl()
    {
        return apiDomain + "/service/V2/getSkincareDataList";
    }
    public static String getSkincareBrandUrl()
    {
        return apiDomain + "/service/V2/getSkincareBrand";
    }
    public static String getSkincareProductUrl()
    {
        return apiDomain + "/service/V2/getSkincareProduct";
    }
    public static String getProductsForPerfectColorUrl()
    {
        return apiDomain + "/service/V2/getProductsForPerfectColor";
    }
    public static String getSkuTreeByTypeUrl()
    {
        return apiDomain + "/service/V2/getSkuTreeByType";
    }
    public static String getSkuByGuidsV2Url()
    {
        return apiDomain+"/service/V2/getSkuByGuidsV2";
    }
    public static String getSkuByGuidsV3Url(boolean isTestServer)
    {
        return (isTestServer ? testbedDomain : apiDomain)
                +"/service/V3/getSkuByGuids";
    }
    public static String getSkuBrandOrderUrl()
    {
        return apiDomain + "/service/V2/getSkuBrandOrder";
    }
    // get SKU from barcode via external api
    public static String getSkuFromBarcodeByChannelUrl()
    {
        return apiDomain + "/service/V2/getSkuFromBarcodeByChannel";
    }
    //API for Racing Mode
    public static String getRacingModeUrl()
    {
        // Built on adDomain, like the banner and ad-unit URLs.
        return adDomain + "/service/V1/getRacingMode";
    }
    ///End//API Getter

    public static String updateSkuForConsoleUrl() {
        return apiDomain + "/service/V2/updateSkuForConsole";
    }

    public static String updateSkusetUrl() {
        return apiDomain + "/service/V2/updateSkuset";
    }

    public static String updateLookUrl() {
        return apiDomain + "/service/V2/updateLook";
    }

    /**
     * Reads the handler URL from the current init response instead of a domain field;
     * Objects.requireNonNull throws NullPointerException when no init response is held yet.
     */
    public static String getInitHandlerUrl() {
        return Objects.requireNonNull(YMKInitDomainHandler.getInitResponse()).getHandlerUrl();
    }

    public static String uploadForAIUrl() {
        return apiDomain + "/service/V2/uploadForAI";
    }

    public static String saveGetPhotoInfoUrl() {
        return apiDomain + "/service/cm/saveGetPhotoInfo";
    }

    public static String getAIRecommendProductsUrl() {
        return apiDomain + "/service/cm/getAIRecommendProducts";
    }



    public static String getDeviceInfoUrl() {
        return apiDomain + "/service/cm/getDeviceInfo";
    }

    /**
     * Unlike most paths here, this one has no version segment.
     */
    public static String getF5Url() { return apiDomain + "/service/f5"; }

    public static String getSubscriptionIdsUrl() {
        return apiDomain + "/service/V2/getSubscriptionIds";
    }

    public static String genericSendEmailUrl() {
        return apiDomain + "/service/V2/genericSendEmail";
    }

    public static String getGenericStoreItemListUrl() {
        return apiDomain + "/service/V2/getGenericStoreItemList";
    }

    public static String getGenericStoreItemByGuidUrl() {
        return apiDomain + "/service/V2/getGenericStoreItemByGuid";
    }

    public static String switchBrandIdUrl() {
        return apiDomain + "/service/cm/switchBrandId";
    }

    public static String getBrandIdMenuUrl() {
        return apiDomain + "/service/cm/getBrandIdMenu";
    }

    public static String sendLogUrl() {
        return apiDomain + "/service/V2/sendLog";
    }

    public static String getIdSystemDataUrl() {
        return apiDomain + "/service/V2/getIDSystemData";
    }

    public static String getTopNMakeupCollectionUrl() {
        return apiDomain + "/service/V2/getTopNMakeupCollection";
    }

    public static String uploadForAIBAUrl() {
        return apiDomain + "/service/V2/uploadForAIBA";
    }

    public static String getServerTimestampUrl() {
        return apiDomain + "/service/V2/getServerTimestamp";
    }

    public static String getEventInfoUrl() {
        return apiDomain + "/service/V2/getEventInfo";
    }

    public static String getPayloadUrl() {
        return apiDomain + "/service/V2/getPayload";
    }

    public static String getBrandPayloadUrl() {
        return apiDomain + "/service/V2/getBrandPayload";
    }

    public static String getTemplateVersionUrl() {
        return apiDomain + "/service/V2/getTemplateVersion";
    }

    public static String getLanguageUrl() {
        return apiDomain + "/service/V2/getLanguage";
    }

    public static String getContentUrl() {
        return apiDomain + "/service/V2/getContent";
    }

    public static String getAppConfigUrl() { return apiDomain + "/service/V2/getAppConfig"; }

    public static String getECLinkUrl() { return apiDomain + "/service/V2/getECLink"; }

    public static String bindAccountUrl() { return apiDomain + "/service/V2/bindAccount"; }

    public static String getHomeConfigUrl() { return apiDomain + "/service/V2/getHomeConfig"; }

    public static String getTopSearchUrl() { return apiDomain + "/service/V2/getTopSearch"; }

    public static String getServiceConfigUrl() { return apiDomain + "/service/V2/getServiceConfig"; }

    /**
     * The machine id sent with download marks: the device's Android id.
     */
    public static String getMid() { return Value.getPhoneId(); }

    /**
     * Returns true only when the connectivity service is a ConnectivityManager that reports an
     * active, connected network. No active network, a different service object, or any throwable
     * from the query all give false.
     */
    public static boolean isNetworkConnected(){
        Object systemService = Globals.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (systemService instanceof ConnectivityManager) {
            ConnectivityManager connManager = (ConnectivityManager) systemService;
            try
            {
                NetworkInfo otherNetwork = connManager.getActiveNetworkInfo();
                if (otherNetwork != null && otherNetwork.isConnected()) {
                    return true;
                }
            }
            catch (Throwable ex)
            {
                Log.e("YMKNetworkAPI", "isConnected" + ex);
                return false;
            }
        }
        return false;
    }

    public static String getCacheDirPath() {
        return Globals.getInstance().getCacheDir().getAbsolutePath();
    }

    public static ListenableFuture<String> getUpdateDomainFuture() {
        return NetworkSchedulers.getInstance().getInitFuture();
    }

    /**
     * Only result 2 opens the dialog, and only while showPlayServicesDialog is still true. Any
     * user-resolvable result clears the flag, even one that shows nothing, so a later
     * version-update result in the same process is not shown. Results that are not resolvable are
     * only logged.
     */
    public static void checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // 0: success
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                if (showPlayServicesDialog) {
                    if (result == 2) {//show the dialog for SERVICE_VERSION_UPDATE_REQUIRED only
                        googleAPI.getErrorDialog(activity, result, 9000).show();
                    }
                }
                showPlayServicesDialog =false;
            } else {
                Log.info("YMKNetworkAPI", "This device is not supported.");
            }
        }
    }

    /**
     * These exceptions are unchecked, so throwers need no throws clause; the ones with a
     * constructor carry the given id as their message.
     */
    public static final class IdSystemDataNotFoundException extends RuntimeException {
        public IdSystemDataNotFoundException(String id) {
            super(id);
        }
    }

    public static final class TemplateOutOfDateException extends RuntimeException {
    }

    public static final class TemplateVersionTooLowException extends RuntimeException {
    }

    public static final class TemplateNotSupportException extends RuntimeException {
        public TemplateNotSupportException(String id) {
            super(id);
        }
    }

    public static final class TemplateNotFoundException extends RuntimeException {
        public TemplateNotFoundException(String id) {
            super(id);
        }
    }

    public static final class NoConnectionException extends RuntimeException {
    }

    public static final class DownloadFailedException extends RuntimeException {
    }

    public static final class StatusErrorException extends RuntimeException {
    }

    /**
     * Returns null when YMKInitDomainHandler holds no init response, otherwise that response's
     * timestamp.
     */
    public static Long getInitTimestamp()
    {
        if (YMKInitDomainHandler.getInitResponse() == null)
        {
            return null;
        }
        else {
            return YMKInitDomainHandler.getInitResponse().getTimestamp();
        }
    }

    public enum ResponseStatus
    {
        OK,
        ERROR,
        NOTFOUND,
        EXPIRED,
        EXCEEDLIMITATION,
        NOTALLOWED,
        INVALIDFACE,
        UNKNOWN_STATUS
    }

    /**
     * Starts from the generic unavailable message, and only a connected device with an
     * UnknownHostException switches to the server-unavailable text. Example: online with any other
     * exception keeps the generic message, and so does offline with an UnknownHostException,
     * because the connectivity check comes first.
     */
    public static String getNetworkErrorMessage(Throwable t) {
        String errMsg = Globals.getInstance().getResources().getString(R.string.network_not_available);
        if (!YMKNetworkAPI.isNetworkConnected())
        {
            errMsg = Globals.getInstance().getResources().getString(R.string.network_not_available);
        }
        else if (t != null && t instanceof UnknownHostException)
        {
            errMsg = Globals.getInstance().getResources().getString(R.string.network_server_not_available);
        }
        return errMsg;
    }

    public static void addCommonParams(UriBuilder uriBuilder) {
        // Same as the two-argument form with Value.VersionType.DEFAULT.
        addCommonParams(uriBuilder, Value.VersionType.DEFAULT);
    }

    /**
     * Adds fixed platform, product and version values, the label of the given version type, and
     * the SDK level as a decimal string (level 33 gives 33). forceIPCountry is added only when the
     * test config supplies a non-empty value.
     */
    public static void addCommonParams(UriBuilder uriBuilder, Value.VersionType versionType) {
        uriBuilder.addParam("platform", "Android");
        uriBuilder.addParam("product", "Makeup Camera Plus ");
        uriBuilder.addParam("version", "1.0");
        uriBuilder.addParam("versiontype", versionType.getLabel());
        uriBuilder.addParam("osversion", String.valueOf(Build.VERSION.SDK_INT));

        String forceCountry = TestConfigHelper.getInstance().getForceIPCountry();
        if (! TextUtils.isEmpty(forceCountry)) {
            uriBuilder.addParam("forceIPCountry", forceCountry);
        }
    }

    public static void addParamsWithLang(UriBuilder uriBuilder) {
        addCommonParams(uriBuilder);
        uriBuilder.addParam("lang", Value.getPlatformInfo());
    }

    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing and is not meant to be
     * shared across threads, so each thread builds its own instance on its first get.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            // Year, month and day separated by slashes; Locale.US keeps the output independent of
            // the device's locale setting.
            return new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        }
    };

    /**
     * Returns the calling thread's own instance; it should not be handed to another thread.
     */
    public static SimpleDateFormat getDateFormat() {
        return dateFormatHolder.get();
    }

    /**
     * Does nothing when NetworkCacheHelper has no cache status. Otherwise it zeroes the
     * all-category timestamp, each cached category's timestamp keyed by its id as a string, and
     * the status timestamp. It then records the current app state as the reset state.
     */
    public static void resetCategoryPreferences() {
        CacheStatus cacheStatus = NetworkCacheHelper.getCacheStatus();
        if (cacheStatus == null) {
            return;
        }

        PreferenceHelper.setCategoryTimestamp("KEY_BEAUTY_CATEGORY_ALL", 0L);

        Collection<CategoryInfo> categoryInfoCollection = cacheStatus.getCategoryInfos();
        if (! CollectionUtils.isEmpty(categoryInfoCollection)) {
            for (CategoryInfo categoryInfo : categoryInfoCollection) {
                PreferenceHelper.setCategoryTimestamp(String.valueOf(categoryInfo.getCategoryId()), 0L);
            }
        }

        PreferenceHelper.setStatusTimestamp(0L);
        PreferenceHelper.setResetState(AppStateUtils.getCurrentState());
    }

    /**
     * Immutable holder that pairs an endpoint name with its domain and URI, stored as given.
     */
    public static class ServiceEndpoint {
        private final String name;
        private final String domain;
        private final URI uri;

        public ServiceEndpoint(String name, String domain, URI uri) {
            this.name = name;
            this.domain = domain;
            this.uri = uri;
        }

        public String getName() {
            return name;
        }

        public String getDomain() {
            return domain;
        }

        public URI getUri() {
            return uri;
        }
    }

    /**
     * Immutable endpoint record with a timestamp; extra stays null unless the package-private
     * four-argument constructor supplies it.
     */
    public static class TimedEndpoint{
        private final long timestamp;
        private final String name;
        private final URI uri;
        private final String extra;

        public TimedEndpoint(long timestamp, String name, URI endpoint) {
            this(timestamp, name, endpoint, null);
        }

        TimedEndpoint(long timestamp, String name, URI endpoint, String extra) {
            this.timestamp = timestamp;
            this.name = name;
            this.uri = endpoint;
            this.extra = extra;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getName() {
            return name;
        }

        public URI getUri() {
            return uri;
        }

        public String getExtra() {
            return extra;
        }
    }

    /**
     * Null until updateDomains has copied the he-server domain from an init response.
     */
    public static String getHeDomain() {
        return heDomain;
    }

    /**
     * Replaces every ${DOMAIN} placeholder in the template with the current he-domain and parses
     * the result. Any throwable is logged and yields an empty URI, so this method does not throw.
     * Examples are a null template, a null he-domain rejected by String.replace, or text
     * URI.create cannot parse.
     */
    public static URI resolveHeDomainUri(String uri) {
        try {
            uri = uri.replace("${DOMAIN}", getHeDomain());
            return URI.create(uri);
        } catch (Throwable e) {
            Log.e("YMKNetworkAPI", "getHeDomainUri", e);
            return URI.create("");
        }
    }
}
