/*
 * Runs the app's consultation (brand) mode. It activates a brand against the server, keeps the
 * brand's JSON settings in memory and in QuickLaunchSettings, and answers feature questions from
 * the first parsed BrandConfig. Activation goes from startConsultationInternal or
 * enterConsultationModeWithBrand into requestBrandActivation, which applies ConsultationConfig
 * flags, calls the activation endpoint when asked to, fetches the brand settings and picks a
 * language; applyConsultationData then rewrites the preferences before the app restarts.
 * DownloadCoordinator counts and downloads brand assets with a progress dialog, while
 * DialogLauncher, AiRecommendHelper and SessionEventHelper handle idle return links, AI
 * recommendations and analytics sessions. Shared static state includes sessions, cachedConfig,
 * cameraMode, lastLocation and sMigration.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandCheckResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VersionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.AppInfoProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.InputTextDialog;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import w.dialogs.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.uma.UMAUniqueID;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CleanHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.restart.RestartService;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.WindowUtils;
import com.pf.heartbeat.location.LocationProvider;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import java.util.concurrent.Callable;
import android.support.v4.util.Pair;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.ThumbnailDownloadTasks;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.CacheProviders;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.utility.PromisedTask;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.UMA;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHeartbeatEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PeriodicTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuItemLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.common.utility.LocaleFormatter;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.SessionIdProvider;
import com.pf.ymk.model.BeautyMode;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl.LiveCategory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyeShadowPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectDataRegistry;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import java.util.EnumSet;
import android.graphics.Rect;
import android.os.Build;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.uma.countly.callback.SessionCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSessionBegin;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PromotionWebViewerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.heartbeat.location.LocationRequester;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.regex.Pattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuRecord;
import com.pf.common.json.JsonMapper;
import com.pf.common.utility.NumberUtils;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.pf.common.utility.DebugTrace;
import java.util.HashMap;
import java.util.regex.Matcher;
import android.graphics.Color;
import com.google.gson.annotations.SerializedName;
import com.pf.common.utility.DimensionUtils;
import java.util.Locale;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuMetadataManager;

/**
 * Every member is static, so the private constructor and INSTANCE exist only so callers that want
 * an object can get one from getInstance; no per-instance state is kept.
 */
public class ConsultationModeUnit {

    /**
     * Pattern "yyyy/MM/dd HH:mm:ss"; the static block sets its zone to UTC. SimpleDateFormat keeps
     * mutable parse state, so callers that share it across threads must synchronize access
     * themselves.
     */
    public static final DateFormat dateFormat;

    /**
     * Migration stage read by promptMigration and checkMigration: 0 asks for a brand id, 1 shows
     * the during-migration prompt, 2 shows the after-sunset prompt. It starts at 1, and
     * updateMigration can only move it to 2, never back. It is volatile because updateMigration
     * may run on a different thread from the dialog code that reads it.
     */
    private static volatile int sMigration = 1;
    /**
     * One dialog fragment shared by every showBrandIdDialog call. Its listener and texts are reset
     * on each call, and its isAdded check stops a second show while it is still attached.
     */
    private static final InputTextDialog ourBrandIdDialog;
    private static final List<BrandConfig> sBrandConfigs;
    /**
     * Process-lifetime flag set by markFromDeepLink once activateBrandAtLaunch has run. It is
     * separate from the persisted deep-link flag in QuickLaunchSettings and resets to false when
     * the process starts again.
     */
    private static boolean sFromDeepLink = false;
    private static Location gotLocation = null;
    private static boolean isBrandDownloading = false;
    private static JSONObject cachedBrandInfoJson = null;
    /**
     * Tracking switch; the static block sets it to true, and SessionEventHelper.onSessionEnd
     * rewrites it at the end of every session.
     */
    private static boolean sEnabled;
    private static final ConsultationModeUnit INSTANCE = new ConsultationModeUnit();

    private ConsultationModeUnit() {
    }

    /** The shared instance; the members of this class are static and reached through it too. */
    public static ConsultationModeUnit getInstance() {
        return INSTANCE;
    }

    /** Records whether session tracking is on; set at every session end. */
    public static void setTrackingEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /** Whether session tracking is on: true until a session end in the China store turns it off. */
    public static boolean isEnabled() {
        return sEnabled;
    }

    /**
     * Plain negation of sEnabled, for callers that read better with the negative form.
     */
    public static boolean isTrackingDisabled() {
        return !sEnabled;
    }

    /**
     * Moves to stage 2 once either the server clock reaches the sunset time or the device clock
     * passes it. The server test includes equality and the device test is strict. Example: server
     * 100, sunset 100, now 99 gives stage 2 through the first test; server 99, sunset 100, now 100
     * leaves the stage unchanged. A later call with earlier times does not lower a stage already
     * set to 2.
     */
    public static void updateMigration(long nowTime, long serverTime, long sunsetTime) {
        //check migration status
        if (serverTime >= sunsetTime) {
            sMigration = 2;
        }
        if (nowTime > sunsetTime) {
            sMigration = 2;
        }

        // Each line goes to three sinks through logEvent: the debug log, the consultation log and
        // the video consultation log.
        logEvent("Test_Log", "serverTime: (" + serverTime + "), sunsetTime: " + sunsetTime + "(" + sunsetTime + "), current time:" + nowTime);
        logEvent("Test_Log", "sMigration: " + sMigration);
    }

    /**
     * Called in a doFinally of activateBrandAtLaunch, so it is set whether the launch-time
     * activation succeeds or fails.
     */
    public static void markFromDeepLink() {
        sFromDeepLink = true;
    }

    public static boolean isDeepLinkMarked() {
        return sFromDeepLink;
    }

    /**
     * Chooses the preview test by server. On the test server the persisted preview flag decides;
     * elsewhere the trial-expiry check does. The label appears only while consultation mode is on,
     * and is hidden with GONE so it takes no layout space.
     */
    public static void updatePreviewText(@NonNull final View topBar) {

        final boolean isPreview = YMKNetworkAPI.isTestServer() ? isPreviewMode() : isTrialExpired();
        topBar.findViewById(R.id.consultation_mode_preview_text).setVisibility(QuickLaunchSettings.isConsultationModeEnabled() && isPreview ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the major and minor version numbers joined as text, for example "5.46.0" gives "5" +
     * 46 = "546". isBuildInBrandSaved rebuilds the same string, so the stored value marks that the
     * stage-1 migration dialog was already shown for this app version.
     */
    private static void saveBuildInBrandId() {
        final VersionUtils.Version version = VersionUtils.parseVersion(AppInfoProvider.getVersionName());
        QuickLaunchSettings.setBuildInBrandId(String.valueOf(version.major) + version.minor);
    }

    /**
     * True only when a non-empty stored value equals the current version's string. After an
     * upgrade from 5.45 to 5.46 the stored "545" no longer matches "546", so promptMigration shows
     * its dialog again once.
     */
    private static boolean isBuildInBrandSaved() {
        final VersionUtils.Version version = VersionUtils.parseVersion(AppInfoProvider.getVersionName());
        final String buildInBrandId = String.valueOf(version.major) + version.minor;
        final String savedBrandId = QuickLaunchSettings.getBuildInBrandId();
        return !TextUtils.isEmpty(savedBrandId) && StringUtils.isEqual(buildInBrandId, savedBrandId);
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchSettings.isFromDeepLink();
    }

    /**
     * The NotAnError throwable makes logErrorEvent record a stack trace with each change, so the
     * log shows which caller set the flag.
     */
    public static void setFromDeepLink(boolean isFromDeepLink) {
        logErrorEvent("Test_Log", "setFromDeepLink " + isFromDeepLink, new NotAnError());
        QuickLaunchSettings.setFromDeepLink(isFromDeepLink);
    }

    public static boolean isActivated() {
        return QuickLaunchSettings.isActivated();
    }

    /**
     * Turning the flag on also stamps the current time, which isTrialExpired uses as the trial
     * start. Turning it off leaves the earlier stamp in place.
     */
    private static void setActivated(boolean isActivated) {
        logEvent("Test_Log", "setActivate " + isActivated);
        QuickLaunchSettings.setActivated(isActivated);
        if (isActivated) {
            QuickLaunchSettings.setActivationTime(System.currentTimeMillis());
        }
    }

    /**
     * cameraMode is read by many BrandConfig getters; SHADE_FINDER makes them return
     * shadeFinderSettings values instead of the brand-wide ones, so set it before reading those
     * getters.
     */
    public static void setCameraMode(CameraMode mode) {
        cameraMode = mode;
    }

    public static boolean isShadeFinderMode() {
        return CameraMode.SHADE_FINDER == cameraMode;
    }

    /**
     * Compares references, not contents. shadeFinderSettings stays the shared default object
     * unless the brand's freeJSON had a non-empty "shadeFinder" value, so this is true only when
     * that value was parsed into a new CameraConfig.
     */
    public static boolean isBrandChanged() {
        return BrandConfig.DEFAULT_SHADE_FINDER_SETTINGS != getCurrentBrandConfig().getShadeFinderSettings();
    }

    /**
     * Trial length in days comes from getLayoutType, which returns the
     * "testIdAfterDaysShowWatermark" custom property. Example: 7 days from activation time T
     * expires once now exceeds T + 604,800,000 ms. Only brands whose isVipEnabled is true (the
     * "isTrialBrandID" property) can expire; for others this is always false.
     */
    private static boolean isTrialExpired() {
        final long duration = TimeUnit.DAYS.toMillis(getCurrentBrandConfig().getLayoutType());
        final long activationTime = QuickLaunchSettings.getActivationTime();
        return getCurrentBrandConfig().isVipEnabled() && System.currentTimeMillis() > (activationTime + duration);
    }

    public static boolean isPreviewMode() {
        return QuickLaunchSettings.isPreviewMode();
    }

    public static void setPreviewMode(boolean isPreviewMode) {
        logErrorEvent("Test_Log", "setPreviewMode " + isPreviewMode, new NotAnError());
        QuickLaunchSettings.setPreviewMode(isPreviewMode);
    }

    /**
     * The answer depends on cameraMode because isSkipEditRoom reads the shade finder settings in
     * SHADE_FINDER mode.
     */
    public static boolean isEnabledByServer() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getCurrentBrandConfig().isSkipEditRoom();
    }

    /**
     * @return true in consultation mode when the brand config has a link
     */
    public static boolean hasServerLink() {
        // getCaptureButtonText returns the brand's "captureButtonDeepLink" value.
        return QuickLaunchSettings.isConsultationModeEnabled() && !TextUtils.isEmpty(getCurrentBrandConfig().getCaptureButtonText());
    }

    /**
     * Recognises two shapes of the capture-button link: a URL whose host equals the host_trylooks
     * string, or an action-host URL whose first path segment equals a_trylooks, ignoring case.
     * pathSegments.get(0) is reached only when isMakeUpAction is true, which requires a non-empty
     * path, so an action URL without a path returns false instead of failing on the index.
     */
    public static boolean isTryLooksLink() {
        final String url = getCurrentBrandConfig().getCaptureButtonText();

        if (QuickLaunchSettings.isConsultationModeEnabled() && !TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            final String host = uri.getHost();
            final List<String> pathSegments = uri.getPathSegments();

            boolean isMakeUpAction = false;
            if (Globals.getAppContext().getString(R.string.action).equals(host)) {
                if (!CollectionUtils.isEmpty(pathSegments)) {
                    isMakeUpAction = true;
                }
            }
            return Globals.getAppContext().getString(R.string.host_trylooks).equals(host) ||
                    (isMakeUpAction && Globals.getAppContext().getString(R.string.a_trylooks).equalsIgnoreCase(pathSegments.get(0)));
        } else {
            return false;
        }
    }

    /**
     * @return true if the brand has been configures with Promotion Label
     */
    public static boolean hasServerBanner() {
        // getPromoLabel returns the brand's "webpageURL" value, so any non-empty web page URL
        // counts as a banner.
        return QuickLaunchSettings.isConsultationModeEnabled() && !TextUtils.isEmpty(getCurrentBrandConfig().getPromoLabel());
    }

    /**
     * Don't show banner if the language setting is set
     *
     * @return true if the brand has a banner and the language is not set
     */
    public static boolean shouldShowBanner() {
        return hasServerBanner() && !hasLanguageSetting();
    }

    /**
     * Reads isFlipCamDisabled, which is the "isDisableFlipCamBtn" custom property, or the shade
     * finder equivalent in SHADE_FINDER mode.
     */
    public static boolean isCollagesEnabled() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getCurrentBrandConfig().isFlipCamDisabled();
    }

    public static boolean isTutorialEnabled() {
        // Reads isBeautifyHidden, which is the "isHideBeautifySetting" custom property, or its
        // shade finder counterpart.
        return QuickLaunchSettings.isConsultationModeEnabled() && getCurrentBrandConfig().isBeautifyHidden();
    }


    /**
     * True in consultation mode whenever the current config's editable flag is false; the default
     * config built by the no-argument constructor has it false.
     */
    public static boolean isPendingRegistration() {
        return QuickLaunchSettings.isConsultationModeEnabled() && !getCurrentBrandConfig().isEditable();
    }

    /**
     * isOnlineEnabled returns the "isEnableAccessibilityUI" custom property.
     */
    public static boolean isBrandSetupEnabled() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getCurrentBrandConfig().isOnlineEnabled();
    }


    /**
     * isShareEnabled returns the "isAlwaysShowBrandWall" custom property.
     */
    public static boolean isGuideEnabled() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getCurrentBrandConfig().isShareEnabled();
    }

    /**
     * patternNames comes from the comma-separated "enableKissTryCategoryItems" property, split
     * without trimming, so the id must match an entry exactly. Example: value "a, b" yields "a"
     * and " b", so "b" is not supported. An empty or missing list makes every id unsupported.
     */
    public static boolean isBrandSupported(String brandId) {
        final List<String> supportedBrandList = getCurrentBrandConfig().getPatternNames();
        return QuickLaunchSettings.isConsultationModeEnabled() && !CollectionUtils.isEmpty(supportedBrandList) && supportedBrandList.contains(brandId);
    }


    /**
     * @return true if the brand's live categories do NOT contain HAIR_COLOR
     */
    public static boolean isHairColorAllowed() {
        // The hidden list starts with HAIR_COLOR among its defaults, so this stays false unless
        // the "showLiveCamCategoryItems" property lists "hair_dye". That removal drops one
        // occurrence only, so a brand that also lists "hair_dye" under "hideLiveCamCategoryItems"
        // keeps it hidden. In SHADE_FINDER mode the shade finder's hidden list is checked instead.
        return QuickLaunchSettings.isConsultationModeEnabled() && !getCurrentBrandConfig().getLiveCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    public static void setBrandName(String brandName) {
        QuickLaunchSettings.setBrandName(brandName);
    }

    public static String getBrandName() {
        return QuickLaunchSettings.getBrandName();
    }

    public static void setCountryCode(String countryCode) {
        QuickLaunchSettings.setCountryCode(countryCode);
    }

    public static String getCountryCode() {
        return QuickLaunchSettings.getCountryCode();
    }

    public static void setLanguage(String countryCode) {
        QuickLaunchSettings.setLanguage(countryCode);
    }

    public static String getLanguage() {
        return QuickLaunchSettings.getLanguage();
    }

    public static void setSessionId(String sessionId) {
        QuickLaunchSettings.setSessionId(sessionId);
    }

    public static String getSessionId() {
        return QuickLaunchSettings.getSessionId();
    }

    public static void setRegion(String region) {
        QuickLaunchSettings.setRegion(region);
    }

    public static String getRegion() {
        return QuickLaunchSettings.getRegion();
    }

    public static void setAccessToken(String accessToken) {
        QuickLaunchSettings.setAccessToken(accessToken);
    }

    public static String getAccessToken() {
        return QuickLaunchSettings.getAccessToken();
    }

    public static String getBrandId() {
        return QuickLaunchSettings.getBrandId();
    }


    public static long getExpiryTime() {
        return QuickLaunchSettings.getExpiryTime();
    }

    /**
     * Returns without showing anything when ActivityUtils.isValid rejects the activity, so a
     * network callback that arrives after the screen has closed does not try to attach a dialog to
     * it.
     */
    public static void showAlreadyEnabledDialog(@NonNull final Activity activity, @Nullable final DialogInterface.OnClickListener listener) {
        if (!ActivityUtils.isValid(activity)) {
            return;
        }
        new w.dialogs.AlertDialog.AlertDialogBuilder(activity).withoutTitle().setMessageResId(R.string.business_error_already_enabled).setPositiveButton(R.string.dialog_Ok, listener).show();

    }

    /**
     * Shows the shared brand-id input dialog pre-filled with the saved id. On OK with a different
     * id, the server is asked whether the id can be used, and only then does activation start with
     * the trial options.
     */
    public static void showBrandIdDialog(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support) {

        final String brandId = getBrandId();
        // Requires both a passing permission check and a FragmentActivity, since the dialog is a
        // support fragment.
        if (!PermissionChecker.check(activity).pass() || !(activity instanceof FragmentActivity)) {
            return;
        }

        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

        // A destroyed manager cannot run transactions, so the dialog is not shown then.
        if (fm == null || fm.isDestroyed()) {
            return;
        }

        // Showing a fragment that is already added throws, and the instance is shared, so a second
        // call while it is open does nothing.
        if (ourBrandIdDialog.isAdded()) {
            return;
        }
        ourBrandIdDialog.setHintResId(R.string.brand_id_enter_hint);
        ourBrandIdDialog.setDefaultText(brandId);
        // Integer.MAX_VALUE lifts the input length limit; brand ids of any length can be entered.
        ourBrandIdDialog.setMaxLength(Integer.MAX_VALUE);
        ourBrandIdDialog.setPositiveTextResId(R.string.dialog_Ok);
        ourBrandIdDialog.setNegativeTextResId(R.string.dialog_Cancel);


        ourBrandIdDialog.setButtonListener(new InputTextDialog.InputTextListener() {
            @Override
            public boolean onPositiveClick(View v, String inputString) {
                // Whitespace anywhere is removed, so " ab c " becomes "abc". An id equal to the
                // saved one sends no request.
                final String brandId = inputString.replaceAll("\\s+", "");
                final String oldBrandId = QuickLaunchSettings.getBrandId();
                if (!TextUtils.equals(brandId, oldBrandId)) {
                    final Activity finalActivity = activity;
                    final BaseFragmentActivity.Support finalSupport = support;
                    // ChangeBrandRequest reports whether the new id is available. Results are
                    // delivered on the main thread because both outcomes show UI.
                    new NetworkRequestFactory.ChangeBrandRequest(oldBrandId, brandId)
                            .request()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(resp -> onBrandCheckResult(finalActivity, finalSupport, brandId, resp),
                                    error -> onBrandCheckError(finalActivity, error));
                }
                return true;
            }

            // An available id starts activation with buildTrialOptions; an unavailable one shows
            // the already-enabled message.
            private void onBrandCheckResult(Activity activity, BaseFragmentActivity.Support support, String brandId, BrandCheckResponse resp) throws Exception {
                if (resp.isAvailable()) {
                    startWithDefaultOptions(activity, support, brandId);
                } else {
                    showAlreadyEnabledDialog(activity, null);
                }
            }

            // Any request error shows the same already-enabled dialog as an unavailable id, so the
            // user sees no separate network message here.
            private void onBrandCheckError(Activity activity, Throwable error) throws Exception {
                showAlreadyEnabledDialog(activity, null);
            }

            @Override
            public boolean onNegativeClick(View v, String inputString) {
                return true;
            }

            @Override
            public boolean onBackgroundClick(View v, String inputString) {
                return false;
            }
        });

        // An earlier fragment with the same tag is removed in the same transaction, and nothing is
        // committed once the state is saved, since committing after onSaveInstanceState throws.
        ourBrandIdDialog.setDismissListener(null);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("HintInputTextDialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        if (!fm.isStateSaved()) {
            fragmentTransaction.addToBackStack(null);
            ourBrandIdDialog.show(fragmentTransaction, "HintInputTextDialog");
        }


    }

    /**
     * Throws instead of returning null in two cases: when this is not a trial package or the
     * brand's isBeautifyEnabled is false, and when the not-yet-expired notice was already shown.
     * Callers must catch RuntimeException. Past expiry it builds a non-cancelable expired dialog
     * with a contact button; before expiry it builds an information dialog that records being
     * shown, so it appears once.
     */
    public static AlertDialog showTrialDialog(@NonNull Activity activity, @Nullable DialogInterface.OnDismissListener listener) {
        if (!PackageUtils.isTrialPackage() || !getCurrentBrandConfig().isBeautifyEnabled()) {
            throw new RuntimeException("Not a trial");
        }

        final long expiryTime = getExpiryTime();

        // Formats the expiry with the device locale's medium date style, the same text used in
        // both dialogs.
        final String expiryDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expiryTime));

        AlertDialog r;
        // Compares the device clock with the stored expiry; a stored 0 counts as expired for any
        // real clock value.
        if (Calendar.getInstance().getTimeInMillis() > expiryTime) {
            r = new w.dialogs.AlertDialog.AlertDialogBuilder(activity).withoutTitle()
                    .setMessage(AppContext.get().getString(
                            R.string.business_trial_expired,
                            expiryDate))
                    .setPositiveButton(R.string.business_dialog_contact_us, (di, i) -> onTrialContactClicked(activity, di, i))
                    .setCancelable(false).setCanceledOnTouchOutside(false)
                    .setOnDismissListener(listener)
                    .create();
        } else {
            if (QuickLaunchSettings.isTrialDialogShown()) {
                throw new RuntimeException("No need to show the dialog");
            }
            final AlertDialog dialog = new w.dialogs.AlertDialog.AlertDialogBuilder(activity)
                    .setTitle(R.string.business_trial_title)
                    .setMessage(
                            AppContext.get().getString(
                                    R.string.business_trial_info,
                                    expiryDate
                            )
                    )
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setOnDismissListener(listener)
                    .create();
            dialog.setOnShowListener(di -> onTrialDialogShown(di));
            r = dialog;

        }


        return r;
    }

    /**
     * Waits for the domain update future on an IO thread, drops the work if the activity goes away
     * (via RxHangUpSingle), and then opens the contact page on the main thread.
     */
    private static void onTrialContactClicked(@NonNull Activity activity, DialogInterface dialogInterface, int i) {
        io.reactivex.Single.fromFuture(YMKNetworkAPI.getUpdateDomainFuture())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(RxHangUpSingle.create(ActivityUtils.hangUpCallback(activity)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxUtils.subscriber(s -> openUrl(activity, s)));
    }

    /**
     * Reads the contact URL from the cached init response; when the response, its business info or
     * the URL is missing, nothing opens and no message is shown.
     */
    private static void openUrl(Activity activity, String s) throws Exception {
        final InitResponse resp = YMKInitDomainHandler.getInitResponse();
        if (resp != null && resp.getBusinessInfo() != null && !TextUtils.isEmpty(resp.getBusinessInfo().contactUsUrl)) {
            IntentHelper.openWebPage(activity, resp.getBusinessInfo().contactUsUrl, false);
        }
    }

    /**
     * Marks the notice as shown, so the next showTrialDialog before expiry throws "No need to show
     * the dialog".
     */
    private static void onTrialDialogShown(DialogInterface dialogInterface) {
        QuickLaunchSettings.setTrialDialogShown();
    }

    /**
     * Default activation flags, chosen by server. On production, flagFour (activated, and the
     * activation call in activateBrandFromNetwork) is on while flagTwo (preview) and testBed are
     * off. On the test server the activation call is skipped and flagTwo and testBed are on.
     * enabled, which becomes the deep-link flag, is false in both cases.
     */
    private static ConsultationConfig buildTrialOptions() {
        final boolean dl0 = !YMKNetworkAPI.isTestServer();

        final boolean dl1 = false;

        final boolean dl2 = YMKNetworkAPI.isTestServer();

        final boolean dl3 = YMKNetworkAPI.isTestServer();


        return new ConsultationConfig.Builder()
                .setFlagFour(dl0)
                .setEnabled(dl1)
                .setFlagTwo(dl2)
                .setTestBed(dl3)
                .build();
    }

    /**
     * Passes an empty brand id to enterConsultationModeWithBrand; that method sends it to
     * requestBrandActivation as is.
     */
    public static io.reactivex.Completable enterConsultationMode(@NonNull Activity activity) {

        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        String buildInBrandID = "";

        return enterConsultationModeWithBrand(activity, buildInBrandID);
    }

    /**
     * Completes at once when consultation mode is already on. Otherwise it runs the activation
     * chain and then saveBrandInfo writes the brand into preferences. Every error is wrapped by
     * catchApiError into BrandActivationFailedException. Nothing runs until the returned
     * Completable is subscribed.
     */
    public static io.reactivex.Completable enterConsultationModeWithBrand(@NonNull Activity activity, String brandId) {
        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        if (QuickLaunchSettings.isConsultationModeEnabled()) {
            Log.debug("Test_Log", "already in Consultation mode");
            return io.reactivex.Completable.complete();
        }
        Log.debug("Test_Log", "start get supported country");
        return requestBrandActivation(activity, brandId, buildTrialOptions())
                .doOnSuccess(r -> saveBrandInfo(r))
                .onErrorResumeNext(e -> catchApiError(e))
                .ignoreElement();
    }

    /**
     * Writes the activated brand and its expiry through applyConsultationData; runs as a
     * doOnSuccess, so a failure there turns into an error of the chain.
     */
    private static void saveBrandInfo(ActivationData r) throws Exception {

        Log.debug("Test_Log", "finish request brand, start clearAndSetConsultationData");
        applyConsultationData(r.brandId, r.timestamp);
    }

    /**
     * Selects which settings BrandConfig getters return: DEFAULT uses the brand-wide values,
     * SHADE_FINDER uses the "shadeFinder" settings.
     */
    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER
    }

    /**
     * Target type for the brand's "extraInfo" JSON, built by JsonMapper in parseExtraInfo; the
     * field starts as an empty map.
     */
    @KeepAnnotation
    static public final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }
    }

    /**
     * One entry of freeJSON "itemList_16x9". Missing keys become "" through optString, and only
     * entries whose itemType is exactly "Collages" feed getLiveCollageGuids.
     */
    private static final class CollageItem {
        @NonNull
        private final String guid;
        @NonNull
        private final String itemType;

        private CollageItem(@NonNull JSONObject r) {
            guid = r.optString("guid");
            itemType = r.optString("itemType");
        }

        /**
         * Check if the item is a collages or not.
         *
         * @return true if the item is a collages.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }

    }

    /**
     * JSON-mapped language and text pair used for localized capture-button labels; the constructor
     * supplies "" for values the JSON omits.
     */
    @KeepAnnotation
    public static final class LocalizedText {

        @NonNull
        private final String lang;
        @NonNull
        private final String text;

        private LocalizedText() {
            lang = "";
            text = "";
        }
    }

    /**
     * Result of DownloadCoordinator.sumDownloadCounts: count is the total item number for the
     * progress bar, items are the download tasks whose own count was positive, in source order.
     */
    private static final class CategoryGroup {
        private final int count;
        private final List<CompletableSource> items;

        private CategoryGroup(int count, @NonNull List<CompletableSource> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    /**
     * JSON-mapped list of GUIDs with a type; buildDownloadComponents turns each non-empty GUID
     * into a download component whose category comes from the type.
     */
    @KeepAnnotation
    public static final class TypedGuidList {
        @NonNull
        private final String type;
        @NonNull
        private final List<String> guidList;

        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }


        public String getType() {
            return type;
        }

        @NonNull
        public List<String> getGuidList() {
            // Returns a read-only view, so callers cannot change the parsed list.
            return Collections.unmodifiableList(guidList);
        }
    }

    /**
     * One entry of freeJSON "itemSetList"; a missing "guid" gives "".
     */
    private static final class GuidItem {
        @NonNull
        private final String guid;

        private GuidItem(@NonNull JSONObject r) {
            guid = r.optString("guid");
        }

        @NonNull
        public String getGuid() {
            return guid;
        }
    }

    /**
     * Result of the activation chain: the brand id and the expiry time passed to
     * applyConsultationData or activateBrandWithDelay. The expiry is 0 when the activation
     * endpoint was skipped.
     */
    private static final class ActivationData {
        private final String brandId;
        private final long timestamp;


        private ActivationData(String brandId, long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }
    }

    /**
     * One "lookHowto" entry of freeJSON; missing keys become "" through optString. deleteOldFiles
     * collects the guids of these entries before brand files are replaced.
     */
    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookPromotion(JSONObject json) {
            guid = json.optString("guid");
            lookButtonType = json.optString("lookButtonType");
            lookButtonLink = json.optString("lookButtonLink");
            promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            promotionButtonLink = json.optString("promotionButtonLink");

        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    /**
     * Activation flags read by applyOptions: enabled sets the deep-link flag, flagFour sets the
     * activated flag and decides whether activateBrandFromNetwork calls the activation endpoint,
     * flagTwo sets preview mode, and testBed picks the server.
     */
    public final static class ConsultationConfig {
        private final boolean enabled;
        private final boolean flagTwo;
        private final boolean testBed;

        private final boolean flagFour;

        private ConsultationConfig(Builder builder) {
            enabled = builder.enabled;
            flagTwo = builder.flagTwo;
            testBed = builder.testBed;
            flagFour = builder.flagFour;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isFlagTwo() {
            return flagTwo;
        }

        /**
         * testBed chooses TEST_BED, otherwise PRODUCTION; NONE is never produced here.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isFlagFour() {
            return flagFour;
        }

        /**
         * Flags not set on the builder stay false.
         */
        public final static class Builder {
            private boolean enabled;
            private boolean flagTwo;
            private boolean testBed;
            private boolean flagFour;

            public Builder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public Builder setFlagTwo(boolean flagTwo) {
                this.flagTwo = flagTwo;
                return this;
            }

            public Builder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setFlagFour(boolean flagFour) {
                this.flagFour = flagFour;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }

            /**
             * Builds exactly the same object as build.
             */
            public ConsultationConfig build2() {
                return new ConsultationConfig(this);
            }

        }

    }

    /**
     * Download progress hooks: DownloadCoordinator counts each onEnter call to move the progress
     * bar and calls onComplete once the queued downloads finish. EMPTY ignores both.
     */
    public interface ConsultationCallback {
        ConsultationCallback EMPTY = new ConsultationCallback() {
            @Override
            public void onEnter() {

            }

            @Override
            public void onComplete() {

            }
        };

        void onEnter();

        void onComplete();
    }


    /**
     * Uses SessionStartEvent's stored start time as the running flag, with 0 meaning stopped.
     * start sends a start event only while stopped and stop sends an end event only while running,
     * so repeated calls send no duplicate events.
     */
    public static final class SessionTimer {
        public static void start() {
            if (SessionStartEvent.getStartTime() == 0) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            if (SessionStartEvent.getStartTime() > 0) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0);
                SessionStartEvent.setStartNanoTime(0);
            }
        }
    }

    /**
     * Ends the analytics session after the brand's tolerance time passes without a face.
     * idleSeconds is read once, when the singleton is first created, so a later brand or
     * camera-mode change does not alter it in the same process.
     */
    public static class NoFaceIdleHelper {
        private final int idleSeconds = getCurrentBrandConfig().getToleranceTime();
        /**
         * Kept in a field so removeCallbacks can cancel the same Runnable instance that was
         * posted.
         */
        private final Runnable idleRunnable = this::onIdleTimeout;
        private boolean running;

        private NoFaceIdleHelper() {
        }

        /**
         * Runs on the handler used by Globals.postDelayed once the countdown ends, and clears
         * running so isEnabled allows a new start.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return NoFaceIdleHelperHolder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * A tolerance of 0 turns the helper off; otherwise it is enabled only while no countdown
         * is pending.
         */
        public boolean isEnabled() {
            return idleSeconds != 0 && !isRunning();
        }

        /**
         * Restarts the countdown: stop removes any pending runnable first, so at most one is
         * queued. Example: a tolerance of 30 posts the timeout 30,000 ms later. A debug toast is
         * shown on each start.
         */
        public void start() {
            new ToastUtils.ToastBuilder().message("NoFaceIdleHelper.start()").longDuration().build().show();
            stop();
            running = true;
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        /**
         * Cancels a pending timeout without ending the session.
         */
        public void stop() {
            running = false;
            Globals.removeCallbacks(idleRunnable);
        }

        /**
         * Class initialization of the holder creates the instance once, on the first getInstance
         * call.
         */
        private static final class NoFaceIdleHelperHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    static {
        // Timestamps formatted with dateFormat use UTC whatever the device zone is.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ourBrandIdDialog = new InputTextDialog();
        sBrandConfigs = new ArrayList<>();
        sEnabled = true;
    }
    /**
     * Cached by fetchLocation and appended as lng and lat by openActionUrl. Once set it is not
     * refreshed, because fetchLocation returns early while it is non-null.
     */
    private static Location lastLocation;

    /**
     * Set by checkBrandSettingUpdate when the server's brand config is newer, reported by
     * isPreviewModeEnabled, and cleared when a DownloadCoordinator run ends by any path.
     */
    private static boolean downloadInProgress = false;
    /**
     * Same pattern as dateFormat, but in the device's default time zone.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Marks errors whose message is meant for the user. showActivationError offers no retry for
     * these. The Throwable constructor uses the network message (not connected or unstable) as its
     * text.
     */
    private final static class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String message) {
            super(message);
        }

        private BrandActivationFailedException(Throwable throwable) {
            super(getNetworkErrorMessage(), throwable);
        }
    }

    /**
     * Wraps any other error so getErrorMessage yields the network message; an error that is
     * already a BrandActivationFailedException passes through unchanged.
     */
    private static SingleSource catchApiError(Throwable throwable) throws Exception {
        Throwable exception = !(throwable instanceof BrandActivationFailedException) ?
                new BrandActivationFailedException(throwable) : throwable;
        return Single.error(exception);
    }


    public static void startConsultation(Activity activity, BaseFragmentActivity.Support fragmentSupport,
                                         String brandId, ConsultationConfig config) {
        startConsultationInternal(activity, fragmentSupport, brandId, config);
    }

    private static void startWithDefaultOptions(Activity activity, BaseFragmentActivity.Support fragmentSupport, String brandId) {
        ConsultationConfig options = buildTrialOptions();
        startConsultationInternal(activity, fragmentSupport, brandId, options);
    }

    /**
     * An empty or "generic" id (any case) skips the network and goes straight to applying generic
     * data and the close-app dialog. Otherwise a busy session covers the request, the subscription
     * is owned by the fragment support, and success or failure is handled on the main thread.
     */
    private static void startConsultationInternal(Activity activity, BaseFragmentActivity.Support fragmentSupport,
                                                  String brandId, ConsultationConfig options) {
        if (TextUtils.isEmpty(brandId) || "generic".equalsIgnoreCase(brandId)) {
            activateBrandWithDelay(activity, fragmentSupport, brandId, 0L);
            return;
        }

        // Refreshes the consultation logger before the request, so this activation is logged from
        // its first step.
        ConsultationLogger.refreshLogger();
        BusySession busySession = fragmentSupport.createDefaultSession();
        // doFinally closes the busy session on success, on error and on disposal alike.
        fragmentSupport.addDisposable(requestBrandActivation(activity, brandId, options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(
                        data -> onActivationSuccess(activity, fragmentSupport, data),
                        error -> showActivationError(activity, fragmentSupport, brandId, error)
                ));
    }

    /**
     * Passes the activation's expiry on, so the brand is applied with the date the server returned
     * (or 0 when activation was skipped).
     */
    private static void onActivationSuccess(Activity activity, BaseFragmentActivity.Support fragmentSupport, ActivationData data) throws Exception {
        activateBrandWithDelay(activity, fragmentSupport, data.brandId, data.timestamp);
    }

    /**
     * Records the failure and shows its message. A retry button is added only for errors that were
     * not already BrandActivationFailedException, so network failures can be retried while server
     * rejections cannot.
     */
    private static void showActivationError(Activity activity, BaseFragmentActivity.Support fragmentSupport,
                                            String brandId, Throwable error) throws Exception {
        QuickLaunchSettings.onActivationFailed();
        ConsultationDialog dialog = new ConsultationDialog(activity, getErrorMessage(error))
                .setOnPositive(ConsultationModeUnit::dismissDialog);

        if (!(error instanceof BrandActivationFailedException)) {
            dialog.setOnNegative((di, i) -> retryActivation(activity, fragmentSupport, brandId, di, i));
        }

        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Retry rebuilds the trial options with buildTrialOptions instead of reusing the config of the
     * first attempt.
     */
    private static void retryActivation(Activity activity, BaseFragmentActivity.Support fragmentSupport,
                                        String brandId, DialogInterface dialogInterface, int i) {
        ConsultationConfig options = buildTrialOptions();
        startConsultationInternal(activity, fragmentSupport, brandId, options);
    }

    public static void resetLanguageSetting() {
        QuickLaunchSettings.resetLanguageSetting();
    }

    public static void resetBrandSetting() {
        QuickLaunchSettings.resetBrandSetting();
    }

    public static boolean hasLanguageSetting() {
        return QuickLaunchSettings.hasLanguageSetting();
    }

    /**
     * With zero or one allowed language it stores that language (or "") and continues at once on
     * the same thread. With two or more it shows a list dialog and continues only after
     * confirmation. The choice is saved only when the permission check passes, but languageReady
     * runs either way so the activation chain can continue.
     */
    private static void chooseLanguage(Activity activity, Runnable languageReady) {
        List<String> additionalLang = getCurrentBrandConfig().getAdditionalLangs();

        if (CollectionUtils.isEmpty(additionalLang) || additionalLang.size() <= 1) {
            String selectedLanguage = !CollectionUtils.isEmpty(additionalLang) ? additionalLang.get(0) : "";
            logEvent("Test_Log", "finish request brand, save selectedLanguage");
            QuickLaunchSettings.setSelectedLanguage(selectedLanguage);
            QuickLaunchSettings.setContentLanguage(selectedLanguage);
            logEvent("Test_Log", "finish request brand, finish save selectedLanguage");
            languageReady.run();
        } else {
            new AlertDialog.AlertDialogBuilder(activity)
                    .asListDialog()
                    .setItems(additionalLang)
                    .setMessage(R.string.consultation_language_setting)
                    .setConfirmButton(R.string.dialog_Ok, new AlertDialog.OnItemConfirmListener() {

                        @Override
                        public void onConfirm(DialogInterface dialog, int which, String s) {
                            if (PermissionChecker.of(activity).pass()) {
                                QuickLaunchSettings.setSelectedLanguage(s);
                                QuickLaunchSettings.setContentLanguage(s);
                            }
                            languageReady.run();
                        }
                    })
                    .show();
        }
    }

    /**
     * Completes at once outside consultation mode or when a location is already cached. Otherwise
     * it waits up to 10 seconds on an IO thread; a timeout or error completes quietly and leaves
     * lastLocation null, so a later call tries again.
     */
    public static Completable fetchLocation() {
        if (!QuickLaunchSettings.isConsultationMode()) {
            return Completable.complete();
        }

        if (lastLocation != null) {
            return Completable.complete();
        }

        return Single.fromFuture(new LocationProvider(AppContext.get()).requestLocation(), 10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(ConsultationModeUnit::setLastLocation)
                .ignoreElement().onErrorComplete();
    }

    private static void setLastLocation(Location location) throws Exception {
        lastLocation = location;
    }

    /**
     * App action URLs go to ActionUrlHelper, and any failure there shows the unsupported-deep-link
     * dialog. Other URLs open in WebViewerExActivity with a brandId parameter and, when a location
     * is cached, lng and lat. Example: "page?x=1" becomes "page?x=1&brandId=B&lng=L&lat=T".
     */
    public static void openActionUrl(Activity activity, String actionUrl, boolean hideActionBar) {
        if (ActionUrlHelper.isActionUrl(actionUrl)) {
            try {
                // startActivityByActionUrl needs an Intent argument; an empty one is passed
                // because no extras are forwarded.
                Intent dummyIntent = new Intent();
                ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, dummyIntent);
                // The caller is set only after the start call returns without throwing, so a
                // failed start leaves the earlier caller.
                StatusManager.getInstance().setCaller("promotionWebViewerActivity");
            } catch (Throwable throwable) {
                Log.error("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ConsultationLogger.logDebugWithError("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, ConsultationModeUnit::dismissUnsupportedDeeplink);
            }
            return;
        }

        Uri.Builder uriBuilder = Uri.parse(actionUrl).buildUpon();
        uriBuilder.appendQueryParameter("brandId", getCurrentBrandConfig().getBrandId());
        if (lastLocation != null) {
            uriBuilder.appendQueryParameter("lng", String.valueOf(lastLocation.getLongitude()))
                    .appendQueryParameter("lat", String.valueOf(lastLocation.getLatitude()));
        }
        Uri redirectUrl = uriBuilder.build();

        final Intent intent = new Intent(activity, WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", redirectUrl.toString());
        intent.putExtra("HideTopBar", hideActionBar);
        activity.startActivity(intent);
        StatusManager.getInstance().setCaller("webViewerExActivity");
    }

    private static void dismissUnsupportedDeeplink(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * User-facing text: the message of a BrandActivationFailedException, otherwise the network
     * message for the current connectivity.
     */
    public static String getErrorMessage(Throwable e) {
        if (e instanceof BrandActivationFailedException) {
            return e.getMessage();
        }
        return getNetworkErrorMessage();
    }

    /**
     * Turns keep-screen-on off, runs prepareBrandSetting on IO, and when it completes, on the main
     * thread, onBrandActivationError shows the non-cancelable close-app dialog whose OK restarts
     * the app with this brand.
     */
    public static void activateBrandWithDelay(Activity activity, BaseFragmentActivity.Support support, String brandId, long expiredDate) {
        WindowUtils.setKeepScreenOn(activity, false);
        Completable delay = prepareBrandSetting(brandId, expiredDate).observeOn(AndroidSchedulers.mainThread());

        delay.subscribe(CompletableObservers.fromAction(() -> onBrandActivationError(activity, brandId)));
    }


    private static void onBrandActivationError(Activity activity, String brandId) throws Exception {
        showCloseAppDialog(activity, brandId);
    }

    /**
     * Offline gives network_not_available; online but failing gives network_unstable.
     */
    public static String getNetworkErrorMessage() {
        return !YMKNetworkAPI.isNetworkConnected() ?
                AppContext.get().getString(R.string.network_not_available) :
                AppContext.get().getString(R.string.network_unstable);
    }

    /**
     * Same preparation as activateBrandWithDelay, but restarts the app directly when it completes,
     * without the close-app dialog.
     */
    public static void activateBrand(Activity activity, String brandId, long expiredDate) {
        Completable delay = prepareBrandSetting(brandId, expiredDate).observeOn(AndroidSchedulers.mainThread());
        delay.subscribe(CompletableObservers.fromAction(() -> restartAppWithBrand(activity, brandId)));
    }

    private static void restartAppWithBrand(Activity activity, String brandId) throws Exception {
        restartApp(activity, brandId);
    }

    /**
     * Saves the deep-link, activated and preview flags, the language and the country code before
     * the preference wipe, clears both preference stores, then either restores them for a real
     * brand or resets to generic defaults. It then stores the brand JSON, the expiry, the applied
     * flag and a 30-day trial end when isBeautifyEnabled, recomputes the feature lock, restores
     * the country code and commits. Example: a beautify brand applied at T gets trial expiry T +
     * 2,592,000,000 ms.
     */
    private static void applyConsultationData(String brandId, long expiredDate) {
        boolean tempDeepLink = isFromDeepLink();
        boolean tempActivation = isActivated();
        boolean tempPreview = isPreviewMode();
        String tempLanguage = QuickLaunchSettings.getSelectedLanguage();
        String tempCountryCode = CountrySettings.getCountryCode();

        // The reads above must come before this wipe; read afterwards they would return defaults.
        PreferenceHelper.clear();
        QuickLaunchPreferenceHelper.clear();

        logEvent("Test_Log", "clearAndSetConsultationData brand id" + brandId);
        // Generic path: activated on, preview off, no deep link, and the language cleared to "".
        if (TextUtils.isEmpty(brandId) || "generic".equalsIgnoreCase(brandId)) {
            setFromDeepLink(false);
            QuickLaunchSettings.reset();
            setActivated(true);
            setPreviewMode(false);

            QuickLaunchSettings.setSelectedLanguage("");
            QuickLaunchSettings.setContentLanguage("");
            logEvent("Test_Log", "clearAndSetConsultationData set preview mode to false");
        } else {
            setFromDeepLink(tempDeepLink);
            setActivated(tempActivation);
            setPreviewMode(tempPreview);

            //restore original language setting
            if (!TextUtils.isEmpty(tempLanguage)) {
                // The saved language is restored only when it was non-empty; otherwise the wiped
                // default remains.
                QuickLaunchSettings.setSelectedLanguage(tempLanguage);
                QuickLaunchSettings.setContentLanguage(tempLanguage);
            }
            logEvent("Test_Log", "clearAndSetConsultationData set preview mode to " + tempPreview + " is from deeplink " + tempDeepLink);
        }

        // getCachedConfig is the JSON kept by the most recent applyBrandSettings; it is written
        // back here because the wipe above removed the stored copy.
        QuickLaunchSettings.setBrandSettings(getCachedConfig());
        QuickLaunchSettings.setExpiredDate(expiredDate);
        QuickLaunchSettings.setBrandApplied(true);

        // sessions live in memory, so the preference wipe above does not change what
        // getCurrentBrandConfig returns here.
        boolean beautifyEnabled = getCurrentBrandConfig().isBeautifyEnabled();
        long mirrorFreeExpired = beautifyEnabled ? System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30) : 0L;
        QuickLaunchSettings.setTrialExpiredTime(mirrorFreeExpired);

        // Must run after the flags are restored, since the feature lock is computed from them.
        updatePreviewMode();
        CountrySettings.setCountryCode(tempCountryCode);

        logEvent("Test_Log", "clearAndSetConsultationData start commit");
        // commit returns false when the write fails; the failure is only logged and the method
        // still returns normally.
        if (!QuickLaunchPreferenceHelper.commit()) {
            logEvent("ConsultationModeUnit", "Consultation brand setting save to preference failed!!");
        }
        logEvent("Test_Log", "clearAndSetConsultationData finish commit");
    }

    /**
     * Order: cancel generic SKU downloads, then apply the brand data and wipe old downloads, then
     * fetch the makeup list from the network. Each step starts only after the previous one
     * completes, and the whole chain runs on IO.
     */
    private static Completable prepareBrandSetting(String brandId, long expiredDate) {
        return SkuManager2.getInstance().cancelGenericSkuDownload()
                .andThen(Completable.fromRunnable(() -> applyBrandDataAndRefresh(brandId, expiredDate)))
                .andThen(refreshMakeupList())
                .subscribeOn(Schedulers.io());
    }

    private static void applyBrandDataAndRefresh(String brandId, long expiredDate) {
        applyConsultationData(brandId, expiredDate);

        CleanHelper.cleanDownloadsAndSku();
    }

    /**
     * Features are locked only in consultation mode with preview on and activated off. Example:
     * test-bed options (preview on, activated off) lock them; production options unlock them.
     */
    public static void updatePreviewMode() {
        boolean isPreviewMode = QuickLaunchSettings.isConsultationMode() && ConsultationModeUnit.isPreviewMode() && !ConsultationModeUnit.isActivated();
        QuickLaunchPreferenceHelper.setFeatureUnlocked(!isPreviewMode);
    }

    /**
     * Not cancelable, so the only way out is OK, which restarts the app with the brand.
     */
    private static void showCloseAppDialog(Activity activity, String brandId) {
        AlertDialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                .asMessageDialog()
                .setMessage(R.string.brand_id_close_app)
                .setPositiveButton(R.string.dialog_Ok, (di, i) -> restartOnDialogOk(activity, brandId, di, i))
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The same not-cancelable dialog; OK runs the caller's listener instead of the restart.
     */
    public static void showCloseAppDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        AlertDialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                .asMessageDialog()
                .setMessage(R.string.brand_id_close_app)
                .setPositiveButton(R.string.dialog_Ok, okListener)
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void restartOnDialogOk(Activity activity, String brandId, DialogInterface dialogInterface, int i) {
        restartApp(activity, brandId);
    }

    /**
     * Finishes every BaseActivity and this one, runs Globals.onBeforeExit, then asks
     * RestartService to relaunch the app. The caller text passed to restart names whether a brand
     * id was given.
     */
    private static void restartApp(Activity activity, String brandId) {
        BaseActivity.finishAll();

        Globals.onBeforeExit();
        activity.finish();

        String caller = (brandId == null || brandId.isEmpty()) ? "Restart without Brand ID" : "Restart with Brand ID: " + brandId;
        RestartService.restart(activity.getApplicationContext(), caller);
    }

    /**
     * Reports downloadInProgress, which checkBrandSettingUpdate sets when the server has a newer
     * brand config.
     */
    public static boolean isPreviewModeEnabled() {
        return downloadInProgress;
    }

    /**
     * Captures the current activated, deep-link, preview and server flags before anything changes,
     * so restoreInternalData can put them back if activation fails. Single.defer makes
     * applyOptions and the requests run at subscription, not when the chain is built. On success
     * it records the activation, then moves to the main thread because chooseLanguage may show a
     * dialog.
     */
    private static Single<ActivationData> requestBrandActivation(Activity activity, String brandId, ConsultationConfig options) {
        ConsultationConfig restoreOption = new ConsultationConfig.Builder()
                .setFlagFour(ConsultationModeUnit.isActivated())
                .setEnabled(ConsultationModeUnit.isFromDeepLink())
                .setFlagTwo(ConsultationModeUnit.isPreviewMode())
                .setTestBed(YMKNetworkAPI.isTestServer())
                .build();

        return Single.defer((Callable) (Callable<SingleSource>) () -> activateBrandFromNetwork(options, brandId))
                .doOnSuccess((Consumer<ActivationData>) ConsultationModeUnit::saveActivationData)
                .doOnError((Consumer<Throwable>) throwable -> restoreInternalData(restoreOption, throwable))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((Function<ActivationData, SingleSource<? extends ActivationData>>) data -> updateLocaleAfterActivation(activity, data));
    }

    /**
     * Skips the activation endpoint when the test config says so or flagFour is off, and then
     * reports expiry 0. Otherwise the activation response's expiry is passed through the
     * brand-settings request.
     */
    private static SingleSource activateBrandFromNetwork(ConsultationConfig options, String brandId) throws Exception {

        applyOptions(options);

        if (TestConfigHelper.getInstance().isBrandActivationSkipped() || !options.isFlagFour()) {
            logEvent("Test_Log", "preprocess internal data before request brand setting");

            return requestBrandSetting(brandId, 0L).map(expiredDate -> createActivationData(brandId, expiredDate));
        } else {
            return requestBrandActivationFromNetwork(brandId)
                    .flatMap((Function) (Function<BrandActivationResponse, SingleSource>) response -> activateWithResponse(brandId, response))
                    .map((Function<Long, ActivationData>) expiredDate -> createActivationDataFromDate(brandId, expiredDate));
        }
    }

    private static ActivationData createActivationData(String brandId, Long expiredDate) throws Exception {
        logEvent("Test_Log", "finish request brand create ActivateData " + brandId);
        return new ActivationData(brandId, expiredDate);
    }

    private static SingleSource activateWithResponse(String brandId, BrandActivationResponse response) throws Exception {
        return requestBrandSetting(brandId, response.getExpiredDate());
    }

    private static ActivationData createActivationDataFromDate(String brandId, Long expiredDate) throws Exception {
        logEvent("Test_Log", "finish request brand create ActivateData " + brandId);
        return new ActivationData(brandId, expiredDate);
    }

    /**
     * Runs only after both the activation and the brand-settings request succeeded.
     */
    private static void saveActivationData(ConsultationModeUnit.ActivationData data) throws Exception {
        QuickLaunchSettings.onActivationSucceeded();
    }

    /**
     * Puts back the flags captured before the attempt; it runs before the error reaches the
     * subscriber.
     */
    private static void restoreInternalData(ConsultationConfig restoreOption, Throwable throwable) throws Exception {
        logEvent("Test_Log", "restore internal data before request brand setting");
        applyOptions(restoreOption);
        logEvent("Test_Log", "finish restore internal data before request brand setting");
    }

    /**
     * A ReplaySubject of size 1 keeps the value, so the Single from firstOrError still gets it
     * when chooseLanguage calls back at once, before anyone subscribes. While the language dialog
     * is waiting for confirmation, the Single does not emit.
     */
    private static SingleSource updateLocaleAfterActivation(Activity activity, ActivationData data) throws Exception {
        // Emits the activation data once a language has been chosen
        Subject<ActivationData> timer = ReplaySubject.createWithSize(1);
        logEvent("Test_Log", "finish request brand, start update locale");
        chooseLanguage(activity, () -> notifyLocaleReady(timer, data));
        return timer.firstOrError();
    }

    private static void notifyLocaleReady(Subject<ActivationData> timer, ActivationData data) {
        logEvent("Test_Log", "finish request brand, notify update locale ready");
        // onNext comes before onComplete; firstOrError would report an error if completion came
        // first.
        timer.onNext(data);
        timer.onComplete();
    }

    /**
     * Sets the three flags from the options, then calls Server.activate, which sets preview mode
     * to whether that server is the test bed and sets activated again; PRODUCTION passes true.
     * FutureHelper.await blocks the subscribing thread until the network domain update finishes.
     */
    private static void applyOptions(ConsultationConfig options) {
        ConsultationModeUnit.setFromDeepLink(options.isEnabled());
        ConsultationModeUnit.setActivated(options.isFlagFour());
        ConsultationModeUnit.setPreviewMode(options.isFlagTwo());
        FutureHelper.await(options.getServer().activate(options.isFlagFour()));
    }

    /**
     * Fetches the brand settings, caches and persists them in validateBrandResponse, and maps the
     * result to the given expiry, so callers get the activation expiry or 0.
     */
    private static Single<Long> requestBrandSetting(String brandId, long expiredDate) {
        logEvent("Test_Log", "start request brand setting using id " + brandId);

        return RequestBuilderHelper.buildBrandRequest(brandId)
                .execute(NetworkSchedulers.get(), Schedulers.io())
                .map((ConsultationModeResponse response) -> validateBrandResponse(brandId, response))
                .map((ConsultationModeResponse response) -> returnExpiredDate(expiredDate, response));
    }

    /**
     * An empty consultation-mode list is treated as not found and raised as
     * BrandActivationFailedException with the NOTFOUND message, so no retry is offered. Otherwise
     * the parsed JSON is also stored in the preferences.
     */
    private static ConsultationModeResponse validateBrandResponse(final String brandId, final ConsultationModeResponse response) throws Exception {
        logEvent("Test_Log", "finish request brand setting using id " + brandId);
        if (!applyBrandSettings(response)) {
            logEvent("Test_Log", "finish request brand setting but failed to set up json cache");
            throw new ConsultationModeUnit.BrandActivationFailedException(BrandActivationResponse.getErrorMessage(YMKNetworkAPI.ResponseStatus.NOTFOUND, 0L, ""));
        } else {
            logEvent("Test_Log", "finish request brand before save json cache " + brandId);
            QuickLaunchSettings.setBrandSettings(getCachedConfig());
            logEvent("Test_Log", "finish request brand after save json cache " + brandId);

            return response;
        }
    }

    private static Long returnExpiredDate(long expiredDate, ConsultationModeResponse response) throws Exception {
        logEvent("Test_Log", "finish request brand return expiredDate " + expiredDate);
        return expiredDate;
    }

    /**
     * Sends the brand id, the device id and the stored access token, and always goes to the
     * network instead of the cache; handleActivationResponse checks the result.
     */
    private static Single<BrandActivationResponse> requestBrandActivationFromNetwork(String brandId) {
        final String deviceId = UMAUniqueID.getUniqueId(Globals.getContext());
        final String accessToken = QuickLaunchPreferenceHelper.getAccessToken();

        logEvent("Test_Log", "start request brand activation from network");
        return handleActivationResponse(new NetworkRequestFactory.BrandActivationFetch(brandId, deviceId, accessToken)
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build());
    }

    /**
     * Fire-and-forget variant with the default cache strategy: nothing waits for the result, but
     * handleActivationResponse still stores the expiry, the blocking flag and the activated flag
     * when it arrives.
     */
    private static void requestBrandActivationDelayed(String brandId) {
        final String deviceId = UMAUniqueID.getUniqueId(Globals.getContext());
        final String accessToken = QuickLaunchPreferenceHelper.getAccessToken();

        logEvent("Test_Log", "start request brand activation delay one");
        handleActivationResponse(new NetworkRequestFactory.BrandActivationFetch(brandId, deviceId, accessToken).build()).subscribe(RxUtils.noOp());
    }

    /** Downloads all of the files of consultation mode. */
    public static Completable downloadFiles(Activity activity, DownloadProgressDialog dialogBuilder, boolean showNotifyDialog) {
        return new DownloadCoordinator(activity, dialogBuilder, showNotifyDialog).downloadSkuAndCustomerLogos();
    }

    /**
     * Refetches the makeup list from the network, bypassing the cache, so the new brand's list
     * replaces the old one.
     */
    private static Completable refreshMakeupList() {
        return new NetworkRequestFactory.MakeupListFetch()
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .toCompletable();
    }

    private static void clearCaches() {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        MakeupItemTreeManager.INSTANCE.clear();
    }


    /**
     * Raw brand JSON last accepted by applyBrandSettings; null until then or after
     * clearBrandSettings. loadSessionsIfNeeded falls back to the stored copy while it is null.
     */
    private static JSONObject cachedConfig;

    /**
     * Two mapping steps: the first checks status and error text, the second marks the brand
     * activated. Any exception in the first step skips saveActivation.
     */
    private static Single<BrandActivationResponse> handleActivationResponse(Single<BrandActivationResponse> single) {
        return single.map(new Function<BrandActivationResponse, BrandActivationResponse>() {
            @Override
            public BrandActivationResponse apply(BrandActivationResponse resp) throws Exception {
                logEvent("Test_Log", "finish request brand activation, start check activation status");
                checkStatus(resp);
                logEvent("Test_Log", "finish request brand activation, start check activation error message");
                checkErrorMessage(resp);
                logEvent("Test_Log", "finish request brand activation success");
                return resp;
            }

            // OK and EXPIRED store the expiry and clear blocking. NOTFOUND, EXCEEDLIMITATION and
            // NOTALLOWED set blocking but do not throw here. Any other status throws
            // StatusErrorException. checkErrorMessage then decides whether the response fails.
            private void checkStatus(BrandActivationResponse resp) {
                switch (resp.getStatus()) {
                    case OK:
                    case EXPIRED:
                        long expiredDate = resp.getExpiredDate();
                        logEvent("Test_Log", "setExpiredDate:" + expiredDate);
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.setExpiredDate(expiredDate);
                        logEvent("Test_Log", "setBlockingActivation:false");
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBlockingActivation(false);
                        break;
                    case NOTFOUND:
                    case EXCEEDLIMITATION:
                    case NOTALLOWED:
                        logEvent("Test_Log", "setBlockingActivation:true");
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBlockingActivation(true);
                        break;
                    default:
                        throw new YMKNetworkAPI.StatusErrorException();
                }
            }

            // A non-empty message from BrandActivationResponse.getErrorMessage for the status,
            // expiry and IP turns the response into a user-facing failure, whichever status
            // produced the message.
            private void checkErrorMessage(BrandActivationResponse resp) {
                String errorMessage = BrandActivationResponse.getErrorMessage(resp.getStatus(), resp.getExpiredDate(), resp.getIp());

                if (!TextUtils.isEmpty(errorMessage)) {
                    throw new BrandActivationFailedException(errorMessage);
                }
            }
        }).map(resp -> saveActivation(resp));
    }

    /**
     * setActivated(true) also stamps the activation time used by isTrialExpired.
     */
    private static BrandActivationResponse saveActivation(BrandActivationResponse resp) throws Exception {
        setActivated(true);
        logEvent("Test_Log", "finish request brand activation success, complete save activate data");
        return resp;
    }

    /**
     * fromCallable defers the preference read until subscription, so the value is current when the
     * zip in handleBrandSetting runs.
     */
    private static SingleSource<Boolean> checkLastDownloadStatus() {
        return Single.fromCallable(ConsultationModeUnit::readLastDownloadStatus);
    }

    private static Boolean readLastDownloadStatus() throws Exception {
        logEvent("Test_Log", "start check last download status");
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isLastDownloadSucceeded();
    }

    /**
     * Fails at once when no brand id is saved. Otherwise it refetches that brand's settings and
     * compares the first returned config's lastModified with the current one; a newer value sets
     * downloadInProgress and leads updateIfNeeded to replace the files. Example: server 200
     * against local 150 gives true; equal values give false. An empty list counts as no update.
     */
    private static Single<Boolean> checkBrandSettingUpdate() {
        logEvent("Test_Log", "start check brand setting for update");
        String savedBrandId = QuickLaunchPreferenceHelper.QuickLaunchSettings.getBrandId();
        if (TextUtils.isEmpty(savedBrandId)) {
            return Single.error(new RuntimeException("Brand Id is empty!"));
        }
        logEvent("Test_Log", "start getBrandSettingsTaskBuilder");
        return RequestBuilderHelper.buildBrandRequest(savedBrandId)
                .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io())
                .map(new Function<ConsultationModeResponse, Pair<Boolean, ConsultationModeResponse>>() {
                    @Override
                    public Pair<Boolean, ConsultationModeResponse> apply(ConsultationModeResponse result) {
                        logEvent("Test_Log", "finish getBrandSettingsTaskBuilder");
                        List<BrandConfig> consultationModes = result.getConsultationModes();
                        if (!CollectionUtils.isEmpty((Collection<?>) consultationModes)) {
                            downloadInProgress = isNewer(consultationModes.get(0).getLastModifiedTime());

                            logEvent("Test_Log", "finish check brand setting update , need update " + downloadInProgress);
                            return Pair.create(downloadInProgress, result);
                        }
                        logEvent("Test_Log", "finish check brand setting update , need update " + false);
                        return Pair.create(false, result);
                    }

                    private boolean isNewer(long timestamp) {
                        return timestamp > getCurrentBrandConfig().getLastModifiedTime();
                    }
                })
                .flatMap(pair -> updateIfNeeded(pair));
    }

    /**
     * On update, the old files are deleted before the new settings are stored, because
     * deleteOldFiles reads the look-how-to guids from the current, still old, config.
     */
    private static SingleSource updateIfNeeded(Pair<Boolean, ConsultationModeResponse> pair) throws Exception {
        Boolean shouldUpdate = Objects.requireNonNull(pair.first);
        ConsultationModeResponse response = pair.second;
        if (shouldUpdate) {
            logEvent("Test_Log", " need update start delete old files");
            return deleteOldFiles()
                    .andThen(Completable.fromRunnable((Runnable) () -> {
                        saveBrandSetting(response);
                    }))
                    .toSingleDefault(true);
        } else {
            logEvent("Test_Log", "don't need update");
            return Single.just(false);
        }
    }

    /**
     * A null response leaves both the cache and the preferences unchanged.
     */
    private static void saveBrandSetting(ConsultationModeResponse response) {
        logEvent("Test_Log", "after delete old files, start save brand setting to json");
        if (response != null) {
            applyBrandSettings(response);
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setBrandSettings(getCachedConfig());
        }
        logEvent("Test_Log", "finish save brand setting to json");
    }

    /**
     * Runs the cleanup steps one after another with concat, in the listed order; a failing step
     * stops the rest. The guid list is taken when this Completable is built, not when it runs.
     */
    private static Completable deleteOldFiles() {
        List<ConsultationModeUnit.LookPromotion> promotionList = getCurrentBrandConfig().getLookHowToList();
        List<String> guids = new ArrayList<>();
        for (ConsultationModeUnit.LookPromotion promotion : promotionList) {
            guids.add(promotion.getGuid());
        }
        logEvent("Test_Log", "create delete file completable");
        return Completable.concat(
                ImmutableList.of(
                        ConsultationBannerUnit.deleteBanners(),
                        com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig.clearAllWebPages(),
                        ConsultationLookHowToUnit.deleteFiles(guids),
                        ConsultationCustomerLogoUnit.deleteCustomerLogos(),
                        ConsultationBrandFiles.downloadCachedPromotionPages(),
                        FilterDownloader.clearFilterCache(),
                        CollageHelper.deleteFiles(),
                        clearCachesCompletable()
                )
        );
    }

    private static Completable clearCachesCompletable() {
        return Completable.fromRunnable((Runnable) () -> {
            clearCaches();
        });
    }

    /**
     * Parsed brand configs held in memory; index 0 is the current brand. Filled by
     * applyBrandSettings, or lazily from the cache or the preferences by loadSessionsIfNeeded.
     */
    private static final List<ConsultationModeUnit.BrandConfig> sessions = new ArrayList<>();

    /**
     * Rejects an empty list without touching the cache. On success it replaces both the JSON cache
     * and the parsed list but does not persist them; callers store getCachedConfig themselves.
     */
    public static boolean applyBrandSettings(ConsultationModeResponse result) {
        if (result.getConsultationModes().isEmpty()) {
            return false;
        }
        cachedConfig = result.getJson();
        setSessions(result.getConsultationModes());
        return true;
    }

    private static void clearBrandSettings() {
        cachedConfig = null;
        setSessions(Collections.emptyList());
    }

    private static JSONObject getCachedConfig() {
        return cachedConfig;
    }

    /**
     * Copies the entries, so later changes to the argument list do not affect sessions.
     */
    private static void setSessions(List<ConsultationModeUnit.BrandConfig> newSessions) {
        sessions.clear();
        sessions.addAll(newSessions);
    }

    /**
     * Fills only an empty list: the in-memory JSON first, then the stored settings. If neither
     * exists the list stays empty and getCurrentBrandConfig falls back to the default. A JSON that
     * parses to no configs also leaves it empty, so parsing is tried again on the next call.
     */
    private static void loadSessionsIfNeeded() {
        if (sessions.isEmpty()) {
            JSONObject cache = getCachedConfig();
            if (cache == null) {
                cache = QuickLaunchPreferenceHelper.QuickLaunchSettings.getBrandSettings();
                if (cache == null) {
                    return;
                }
            }
            setSessions(BrandConfig.parseBrandSettings(cache));
        }
    }

    /**
     * Returns the shared DEFAULT_INSTANCE (empty strings, false flags) when no config is loaded;
     * isDefault tests for that exact instance by reference.
     */
    public static BrandConfig getCurrentBrandConfig() {
        loadSessionsIfNeeded();
        if (sessions.isEmpty()) {
            return BrandConfig.DEFAULT_INSTANCE;
        }
        return sessions.get(0);
    }

    public static boolean isDefault(BrandConfig brandConfig) {
        return (brandConfig == BrandConfig.DEFAULT_INSTANCE);
    }

    /**
     * Adapts the promise-style upload into a ListenableFuture. The brand's photo retention days
     * choose the file type (for example 7 days gives TTL7). A missing file info or a null result
     * fails the future with IllegalStateException; a server error fails it with the code in the
     * message.
     */
    public static ListenableFuture<Uri> uploadFile(String fileName) {
        final SettableFuture<Uri> future = SettableFuture.create();
        com.cyberlink.beautycircle.model.network.NetworkFile.FileInfo file = NetworkFile.createFile(fileName, new FileMetadata());
        if (file == null) {
            future.setException(new IllegalStateException("file is null"));
            return future;
        }
        NetworkFile.upload("", getCurrentBrandConfig().getFileType(), file).then(
                new com.pf.common.utility.PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                    @Override
                    public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult result) {
                        if (result == null) {
                            future.setException(new IllegalStateException("result is null"));
                        } else {
                            Log.debug("ConsultationModeUnit", "uploadFile#success, url:" + result.originalUrl);
                            future.set(result.originalUrl);
                        }
                        return result;
                    }

                    @Override
                    public void onError(int errCode) {
                        super.onError(errCode);
                        Log.e("ConsultationModeUnit", "uploadFile#onError, code: " + errCode);
                        future.setException(new IllegalStateException("has error code" + errCode));
                    }
                }
        );
        return future;
    }

    /**
     * Uploads the file and maps the response URL to a Uri; errors pass to the subscriber.
     */
    public static Single<Uri> uploadPhoto(File file) {
        return new NetworkRequestFactory.FileUploadRequest(file)
                .build()
                .map(response -> toUri(response));
    }

    private static Uri toUri(BrandResponseMapper response) throws Exception {
        return Uri.parse(response.getUrl());
    }

    /**
     * Fails at once when the network config has no QR code endpoint. Otherwise it builds the
     * endpoint from the qrCode base, "?url=" and the URL text, and downloads the image through a
     * validated thumbnail task keyed by the timestamp and "photo_qrcode".
     */
    public static ListenableFuture<Uri> queryAndDownloadPhotoQrCode(long timestamp, Uri url) {
        final SettableFuture<Uri> future = SettableFuture.create();
        if (NetworkManager.misc == null || NetworkManager.misc.qrCode == null) {
            future.setException(new IllegalStateException("misc or misc.qrCode is null"));
            return future;
        }
        URI resourceUri = URI.create(NetworkManager.misc.qrCode + "?url=" + url);
        YMKNetworkAPI.TimedEndpoint timedEndPoint = new YMKNetworkAPI.TimedEndpoint(timestamp, "photo_qrcode", resourceUri);
        new ThumbnailDownloadTasks.ValidatedThumbnailDownloadTask(timedEndPoint).fetch()
                .subscribe(file -> onQrCodeDownloaded(future, file), error -> onQrCodeDownloadFailed(future, error));

        return future;
    }

    /**
     * The future receives the local file path parsed as a Uri.
     */
    private static void onQrCodeDownloaded(SettableFuture<Uri> future, File file) throws Exception {
        Log.debug("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
        future.set(Uri.parse(file.getPath()));
    }

    private static void onQrCodeDownloadFailed(SettableFuture<Uri> future, Throwable error) throws Exception {
        Log.e("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", error);
        future.setException(error);
    }

    /**
     * Only acts while a session is running: it cancels a pending idle timeout first, then sends
     * the end event.
     */
    public static void stopSession() {
        if (SessionStartEvent.getStartTime() > 0) {
            if (NoFaceIdleHelper.getInstance().isRunning()) {
                NoFaceIdleHelper.getInstance().stop();
            }
            SessionTimer.stop();
        }
    }

    /**
     * Requires the brand's uiWebPage flag and a share page file that exists on disk.
     */
    public static boolean hasWebPage() {
        return getCurrentBrandConfig().uiWebPage && com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig.getSharePageFile() != null && com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig.getSharePageFile().exists();
    }

    private static boolean initialized = false;

    public static void setInitialized(boolean initialized) {
        ConsultationModeUnit.initialized = initialized;
    }

    /**
     * True only in consultation mode and after setInitialized(true); checkLocationPermission
     * resets it to false.
     */
    public static boolean isInitialized() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() && initialized;
    }

    /**
     * Resets initialized to false once the permission check passes, then warns when fine location
     * is not granted. It does not request the permission.
     */
    public static void checkLocationPermission(Activity activity) {

        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        setInitialized(false);
        if (!PermissionFlow.hasPermissions(activity, Collections.singleton("android.permission.ACCESS_FINE_LOCATION"))) {
            new AlertDialog.AlertDialogBuilder(activity)
                    .noTitle()
                    .setMessage(R.string.location_permission_fail)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
        }
    }

    /**
     * The session timer runs only for the photo makeup camera in consultation mode; other camera
     * types do not start or stop it.
     */
    public static void startSessionTimer() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.start();
        }
    }

    public static void stopSessionTimer() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.stop();
        }
    }

    /**
     * Opens the brand's action URL, or the home screen when there is none. A failing action URL
     * shows the unsupported-deep-link dialog. Outside consultation mode, or when the permission
     * check fails, it does nothing.
     */
    public static void openBrandAction(Activity activity) {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode()) {
            if (PermissionChecker.check(activity).pass()) {
                if (getCurrentBrandConfig().hasActionUrl()) {
                    try {
                        ActionUrlHelper.startActivityByActionUrl(getCurrentBrandConfig().getActionUrl(), activity, new Intent());
                    } catch (Throwable throwable) {
                        Log.debug(ConsultationModeUnit.class.getSimpleName(), "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                        ConsultationLogger.logDebugWithError(ConsultationModeUnit.class.getSimpleName(), "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                        ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, ConsultationModeUnit::dismissDialog);
                    }
                } else {
                    IntentHelper.startHome(activity);
                }
                return;
            }
        }
    }

    /**
     * Returns true whenever the banner applies, even offline, when a retry dialog is shown
     * instead; false lets the caller continue normally. The promo URL gets umaId and isActive
     * parameters, for example isActive=false before activation. A LauncherActivity is finished
     * after the page opens.
     */
    public static boolean openConsultation(@NonNull Activity activity) {
        if (PermissionChecker.check(activity).pass() && shouldShowBanner()) {
            if (YMKNetworkAPI.isNetworkConnected()) {
                final Uri uri = Uri.parse(getCurrentBrandConfig().getPromoLabel());
                final String url = uri.buildUpon().appendQueryParameter("umaId", UMAUniqueID.getUniqueId(AppContext.getContext())).appendQueryParameter("isActive", Boolean.toString(isActivated())).build().toString();
                openActionUrl(activity, url, true);
                if (activity instanceof LauncherActivity) {
                    activity.finish();
                }
            } else {
                new AlertDialog.AlertDialogBuilder(activity).withoutTitle().setMessage(R.string.network_not_available).setPositiveButton(R.string.more_retry, (d, w) -> retryOpenConsultation(activity, d, w)).show();
            }
            return true;
        }
        return false;
    }

    /**
     * Dismisses the dialog before retrying, so an offline retry shows a fresh dialog instead of
     * stacking a second one.
     */
    private static void retryOpenConsultation(@NonNull Activity activity, @NonNull DialogInterface d, @SuppressWarnings("unused") int w) {
        d.dismiss();
        openConsultation(activity);
    }

    public static boolean isQuickLaunchReady() {
        return QuickLaunchSettings.isEnabled() && initialized;
    }

    /**
     * Depends on cameraMode, since isCompareModeEnabled reads the shade finder settings in that
     * mode.
     */
    public static boolean isBrandActive() {
        return QuickLaunchSettings.isEnabled() && getCurrentBrandConfig().isCompareModeEnabled();
    }

    /**
     * Check the QuickLaunch function is enabled or not.
     */
    public static boolean isBrandReady() {
        return QuickLaunchSettings.isEnabled() && getCurrentBrandConfig().isTryOnEnabled() && !TextUtils.isEmpty(FilterDownloader.getFilterPath());
    }

    /**
     * A launch time of 0 or less means none is set. Example: launch time 1000 and now 1001 give
     * true.
     */
    public static boolean isLaunchTimeReached() {
        return QuickLaunchSettings.getLaunchTime() > 0 && System.currentTimeMillis() > QuickLaunchSettings.getLaunchTime();
    }

    /**
     * Check the QuickLaunch function is launch.
     */
    public static boolean shouldLaunchNow() {
        return isLaunchTimeReached() || QuickLaunchSettings.isLaunchPending();
    }

    /**
     * The user's own brand id wins; the default id is used only when the user id is empty.
     */
    @Nullable
    public static String getPreferredBrandId() {
        String ret = QuickLaunchSettings.getUserBrandId();
        if (TextUtils.isEmpty(ret)) {
            ret = QuickLaunchSettings.getDefaultBrandId();
        }
        return ret;
    }

    /**
     * Writes to three sinks: the debug log, the consultation log and the video consultation log.
     */
    public static void logEvent(String brandMsg, @NonNull String subMsg) {
        Log.debug(brandMsg, subMsg);
        ConsultationLogger.logDebug(brandMsg, subMsg);
        VideoConsultationUtility.log(brandMsg, subMsg);
    }

    /**
     * The video consultation log gets the message and the throwable's text, without a stack trace.
     */
    public static void logErrorEvent(@NonNull String tag, @NonNull String msg, @NonNull Throwable e) {
        Log.debug(tag, msg, e);
        ConsultationLogger.logDebugWithError(tag, msg, e);
        VideoConsultationUtility.log(tag, msg + ":" + e);
    }

    /**
     * Error level, and only to the main log and the consultation log; the video consultation log
     * is not written.
     */
    public static void logError(@NonNull String brandMsg, @NonNull String subMsg, @NonNull Throwable throwable) {
        Log.e(brandMsg, subMsg, throwable);
        ConsultationLogger.logError(brandMsg, subMsg, throwable);
    }

    /**
     * Formats each allowed language through LocaleHelper and LocaleFormatter in the brand's order.
     * With no languages it returns a single SessionIdProvider.get() value instead of an empty
     * collection.
     */
    public static Collection<String> getBrandNames() {
        List<String> additionalLangs = getCurrentBrandConfig().getAdditionalLangs();
        final Collection<String> returnedLangs = Lists.newArrayList();
        for (String lang : additionalLangs) {
               returnedLangs.add(LocaleFormatter.format(LocaleHelper.parse(lang)));
        }

        return CollectionUtils.isEmpty(returnedLangs)
                ? Collections.singleton(SessionIdProvider.get())
                : returnedLangs;
    }

    /**
     * Return the mode name for the palette, or an empty string for a custom SKU.
     */
    public static String getModeLabel(BeautyMode mode, SkuUnit2.PaletteHolder okChiptData) {
        String modeName = "";
        if (!okChiptData.isBuiltin()) {
            final SkuItemLookup.SkuItemInfo item = SkuItemLookup.resolve(mode, okChiptData.getSkuGuid());
            modeName = item.getItemName();
        }
        return modeName;
    }

    /**
     * Return the shade name mapped to the pattern, or an empty string.
     */
    public static String getShadeLabel(SkuUnit2.PatternHolder okChiptData) {
        // The map comes from freeJSON "patternName" entries whose guid and name are both
        // non-empty.
        Map<String, String> map = getCurrentBrandConfig().getPatternNameMap();
        String shadeName = "";
        if (!CollectionUtils.isEmpty(map) && map.containsKey(okChiptData.getId())) {
            shadeName = map.get(okChiptData.getId());
        }
        return shadeName;
    }

    /**
     * A missing local file gives "" instead of an error, so callers must treat an empty result as
     * not uploaded.
     */
    @NonNull
    public static Single<String> uploadImageForAi(@NonNull String localPath) {
        File photo = new File(localPath);
        if (!photo.exists()) {
            Log.debug("ConsultationModeUnit", "UploadForAI localPath file doesn't exist");
            return Single.just("");
        }
        return new NetworkRequestFactory.FileUploadRequest2(photo).send().map(BrandResponseMapper::toResultString);
    }

    /**
     * Skips quietly without a brand id, a language or a network connection, and request errors are
     * swallowed, so the returned Completable does not fail.
     */
    public static Completable sendBrandUsage() {
        String brandId = getBrandId();
        String language = getLanguage();
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(language) || !YMKNetworkAPI.isNetworkConnected()) {
            return Completable.complete();
        }

        NetworkRequestFactory.BrandActivationRequest request = new NetworkRequestFactory.BrandActivationRequest(brandId, language);
        return request.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).send().ignoreElement().onErrorComplete();
    }

    /**
     * Activates the saved brand at launch when it is activated and not yet marked.
     * <ul>
     * <li>If it should launch now, the activation request is sent at once.</li>
     * <li>Otherwise a delayed activation is requested.</li>
     * <li>In other cases, nothing is done.</li>
     * </ul>
     */
    public static Completable activateBrandAtLaunch(@NonNull Activity activity) {
        final String brandId = getBrandId();
        // Runs only for an activated brand with an id, and only until markFromDeepLink sets the
        // in-memory flag, so later calls in the same process complete at once.
        if (TextUtils.isEmpty(brandId) || !isActivated() || isDeepLinkMarked()) {
            return Completable.complete();
        }

        logEvent("Test_Log", "activateBrandAtLaunch");
        // Immediate path: progress is hidden on the main thread on both success and error, the
        // mark is set on IO afterwards, and errors are swallowed.
        if (shouldLaunchNow()) {
            return requestBrandActivationFromNetwork(brandId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError((Throwable e) -> onActivationError(activity, e))
                    .doOnSuccess((Consumer<BrandActivationResponse>) item -> onActivationSuccess(activity, item))
                    .observeOn(Schedulers.io())
                    .doFinally((Action) ConsultationModeUnit::markFromDeepLink)
                    .ignoreElement()
                    .onErrorComplete();
        } else {
            // Delayed path: the request runs without waiting for its result, and the returned
            // Completable only sets the mark on IO.
            requestBrandActivationDelayed(brandId);
            return Completable.fromAction((Action) ConsultationModeUnit::markFromDeepLink)
                    .subscribeOn(Schedulers.io());
        }
    }

    private static void onActivationError(@NonNull Activity activity, Throwable e) throws Exception {
        BaseFragmentActivity.Support.hideProgress(activity);
    }

    private static void onActivationSuccess(@NonNull Activity activity, BrandActivationResponse item) throws Exception {
        BaseFragmentActivity.Support.hideProgress(activity);
    }

    /**
     * Synchronizes the brand configuration.
     */
    public static Completable syncBrandInBackground() {
        // Runs on the main thread through the Completable. It registers a WindowUtils request
        // whose index is the brand's "idleSeconds" value and whose callback is a DialogLauncher
        // for the current config.
        return Completable.fromRunnable((Runnable) ConsultationModeUnit::syncBrandConfig).subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void syncBrandConfig() {
        final BrandConfig brandConfig = getCurrentBrandConfig();
        final WindowUtils.Request listener = new WindowUtils.Request.Builder().setIndex(brandConfig.brandIndex).setCallback(new ConsultationModeUnit.DialogLauncher(brandConfig)).build();
        WindowUtils.execute(listener);
    }

    /**
     * Initialize the Consultation data and settings.
     * @return The CompletableSource instance of the sequence of some init methods.
     */
    public static CompletableSource initConsultation() {
        // The API key update runs first and the periodic tasks are registered after it; an error
        // in the first skips the second.
        return Completable.fromAction((Action) ConsultationModeUnit::resetApiKey)
                .andThen(Completable.fromAction((Action) ConsultationModeUnit::registerPeriodicEvents));
    }

    private static void resetApiKey() throws Exception {
        Log.debug("ConsultationModeUnit", "Api key changed because of enter CM");
        CLFlurryAgentHelper.updateApiKey();
    }

    /**
     * Registers two lifecycle-bound tasks: an analytics flush every getDefaultTimeout (5 minutes,
     * 300,000 ms) and a device status check every N minutes, with N from TestConfigHelper. Each
     * call adds new callbacks, so calling it twice registers both tasks twice.
     */
    private static void registerPeriodicEvents() throws Exception {
        Log.debug("ConsultationModeUnit", "register PeriodicalEventSender");
        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTask.Builder(new PeriodicTask.Task("PeriodicalEventSender", ConsultationModeUnit::flushUmaEvents)
                , getCurrentBrandConfig().getDefaultTimeout(), TimeUnit.MILLISECONDS).build());

        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTask.Builder(new PeriodicTask.Task("PeriodicalDeviceStatusChecking", StatusMonitor::checkDeviceStatus)
                , Integer.valueOf(TestConfigHelper.getInstance().getDeviceCheckInterval())
                , TimeUnit.MINUTES).build());
    }

    /**
     * Sends a heartbeat FLUSH event carrying the access token, waits 500 ms, then flushes queued
     * events. The sleep blocks the task's thread; an interruption is logged and the flush still
     * runs.
     */
    private static void flushUmaEvents() {
        Log.debug("PeriodicalEventSender", "UMA.flush");
        new YMKHeartbeatEvent.HeartbeatEventBuilder(YMKHeartbeatEvent.Operation.FLUSH).setAccessToken(getAccessToken()).send();
        try {
            // Short pause between the heartbeat event and the flush.
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (Throwable throwable) {
            Log.e("ConsultationModeUnit", "PeriodicalEventSender sleep before flush event error", throwable);
        }
        UMA.flush();
    }

    /**
     * Prompt user migrating to new app.
     *
     * @see #checkMigration(Activity, BaseFragmentActivity.Support)
     */
    public static void promptMigration(@NonNull Activity activity) {
        // Nothing is shown once the target app is installed or quick launch is off.
        if (PackageUtils.isTargetAppInstalled() || !QuickLaunchSettings.isEnabled()) {
            return;
        }

        DialogInterface.OnClickListener goToMarket = (dialog, which) -> openStoreListing(activity, dialog, which);
        // Stage 1 shows a non-cancelable dialog once per app version, because
        // onMigrationDialogShown saves the version marker; stage 2 shows a dialog with only the
        // download button on every call.
        switch (sMigration) {
            case 0:
                break;
            case 1:
                if (!isBuildInBrandSaved()) {
                    AlertDialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                            .setTitle(R.string.migration_dialog_title)
                            .setPositiveButton(R.string.common_download_now, goToMarket)
                            .setNegativeButton(R.string.common_next_time, (d, w) -> onDialogClick(d, w))
                            .setMessage(R.string.migration_dialog_message_during)
                            .setCancelable(false)
                            .create();

                    dialog.setOnShowListener(d -> onMigrationDialogShown(d));
                    dialog.show();
                }
                break;
            case 2:
                new AlertDialog.AlertDialogBuilder(activity).withoutTitle()
                        .setPositiveButton(R.string.common_download_now, goToMarket)
                        .setMessage(R.string.migration_dialog_message_after_launcher)
                        .setCancelable(false)
                        .show();
                break;
            default:
                break;
        }
    }

    private static void openStoreListing(@NonNull Activity activity, @NonNull DialogInterface d, @SuppressWarnings("unused") int w) {
        PackageUtils.openMarket(activity, "xxxxxxxxxxxxxx", "", "");
    }

    private static void onMigrationDialogShown(@NonNull DialogInterface d) {
        saveBuildInBrandId();
    }

    /**
     * Ask the user for a brand id, or prompt migration to the new app, depending on the migration stage.
     *
     * @see #promptMigration(Activity)
     */
    public static void checkMigration(@NonNull Activity activity, @NonNull BaseFragmentActivity.Support support) {
        if (PackageUtils.isTargetAppInstalled()) {
            return;
        }

        // Unlike promptMigration, stage 0 asks for a brand id and stages 1 and 2 both show the
        // same during-migration dialog, without the per-version marker.
        switch (sMigration) {
            case 0:
                showBrandIdDialog(activity, support);
                break;
            case 1:
            case 2:
                new AlertDialog.AlertDialogBuilder(activity)
                        .setTitle(R.string.migration_dialog_title)
                        .setPositiveButton(R.string.common_download_now, (d, w) -> openStoreFromDialog(activity, d, w))
                        .setMessage(R.string.migration_dialog_message_during)
                        .show();

                break;
            default:
                break;
        }
    }

    private static void openStoreFromDialog(@NonNull Activity activity, @NonNull DialogInterface d, @SuppressWarnings("unused") int w) {
        PackageUtils.openMarket(activity, "xxxxxxxxxxxxxx", "", "");
    }

    /**
     * Requires a logged-in account with a non-empty uniqueId; without one the Single fails with
     * "BC account not logged in!". With one, it fetches the brand list for that id and writes it
     * as a local HTML page whose links enter each brand on the test bed or on production.
     */
    public static Single<String> getCustomerLogoUrl() {
        if (AccountManager.getUserInfo() != null && !StringUtils.isEmpty(AccountManager.getUserInfo().uniqueId)) {
            return new NetworkRequestFactory.SingleItemRequest(AccountManager.getUserInfo().uniqueId)
                    .send().map(new Function<BrandListResponse, String>() {
                @Override
                public String apply(BrandListResponse result) throws Exception {
                    return writeBrandListPage(result);
                }

                private Uri buildBrandUri(String brandId, boolean production) {
                    return new Uri.Builder().scheme(AppContext.getContext().getString(R.string.appscheme)).authority(AppContext.getContext().getString(R.string.host_consultation)).appendQueryParameter("BrandId", brandId).appendQueryParameter("Server", production ? "production" : "testbed").appendQueryParameter("Activate", "false").appendQueryParameter("requiredAppVer", "5.46.0").build();
                }

                private void writeTableHeader(Writer r) throws IOException {
                    r.append("<tr>\n");
                    r.append("<td style=\"width: 20%;\">\n");
                    r.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Brand Id</span></strong></span></h1>\n");
                    r.append("</td>\n");
                    r.append("<td style=\"width: 40%;\">\n");
                    r.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Description</span></strong></span></h1>\n");
                    r.append("</td>\n");
                    r.append("<td style=\"width: 20%; text-align: center;\">\n");
                    r.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Test Server</span></strong></span></h1>\n");
                    r.append("</td>\n");
                    r.append("<td style=\"width: 20%; text-align: center;\">\n");
                    r.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Production</span></strong></span></h1>\n");
                    r.append("</td>\n");
                    r.append("</tr>\n");
                }

                // Escapes HTML special characters, so "A&B" becomes "A&amp;B" and brand text
                // cannot add markup to the page.
                private String htmlText(Object value) {
                    return TextUtils.htmlEncode(String.valueOf(value));
                }

                // Each of the last two cells shows an Enter link only when the brand exists on
                // that server, otherwise "N/A".
                private void writeBrandRow(Writer r, BrandListResponse.Brand brand) throws IOException {
                    r.append("<tr>\n");
                    r.append("<td style=\"width: 20%;\">\n");
                    r.append(String.format("<h1>%s</h1>", new Object[]{this.htmlText(brand.brandId)}));
                    r.append("</td>\n");
                    r.append("<td style=\"width: 40%;\">\n");
                    r.append(String.format("<h1>%s</h1>", new Object[]{this.htmlText(brand.description)}));
                    r.append("</td>\n");
                    r.append("<td style=\"width: 20%; text-align: center;\">\n");
                    if (brand.testbed) {
                        r.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n", new Object[]{this.buildBrandUri(brand.brandId, false).toString()}));
                    } else {
                        r.append("<h1>N/A</h1>\n");
                    }

                    r.append("</td>\n");
                    r.append("<td style=\"width: 20%; text-align: center;\">\n");
                    if (brand.production) {
                        r.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n", new Object[]{this.buildBrandUri(brand.brandId, true).toString()}));
                    } else {
                        r.append("<h1>N/A</h1>\n");
                    }

                    r.append("</td>\n");
                    r.append("</tr>\n");
                }

                /**
                 * Writes the brand list as an HTML table into the cache folder and returns its file URL,
                 * or an empty string when there are no brands.
                 */
                public String writeBrandListPage(BrandListResponse result) throws Exception {
                    if (result != null && !CollectionUtils.isEmpty(result.getResult())) {
                        File file = new File(AppContext.getContext().getCacheDir().getPath() + File.separator + "cm_secret.html");
                        // The previous page is deleted first, so each call writes the file from
                        // scratch.
                        if (file.exists()) {
                            file.delete();
                        }

                        file.createNewFile();
                        BufferedWriter render = new BufferedWriter(new FileWriter(file));
                        render.append("<!doctype html>\n");
                        render.append("<html>\n");
                        render.append("<head><title></title></head>");
                        render.append("<body>\n");
                        render.append("<table border=\"1\" style=\"border-collapse: collapse; width: 100%;\">\n");
                        render.append("<tbody>\n");
                        List<BrandListResponse.Brand> brands = result.getResult();
                        writeTableHeader(render);

                        for (BrandListResponse.Brand brand : brands) {
                            writeBrandRow(render, brand);
                        }

                        render.append("</tbody>\n");
                        render.append("</table>\n");
                        render.append("</body>\n");
                        render.append("</html>\n");
                        render.close();
                        return "file://" + file.getAbsolutePath();
                    }
                    return "";
                }
            });
        } else {
            return Single.error(new RuntimeException("BC account not logged in!"));
        }
    }

    /**
     * Process-wide camera mode read by BrandConfig getters; starts as DEFAULT and is changed
     * through setCameraMode or DialogLauncher.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    /**
     * hasAiRecommend is true when freeJSON has a non-empty "aiRecommend" value.
     */
    public static boolean isAiRecommendMode() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && getCurrentBrandConfig().hasAiRecommend;
    }

    // Click listener that does nothing.
    private static void onDialogClick(DialogInterface dialog, int which) {}
    // endregion

    // region AiRecommendHelper
    public static class AiRecommendHelper {

        /**
         * Never null in this code: setOptions and resetOptions substitute EMPTY.
         */
        private static AiRecommendMode options = AiRecommendMode.EMPTY;

        public static final List<BeautyMode> supportedModes = ImmutableList.of(
                BeautyMode.EYE_SHADOW,
                BeautyMode.LIP_STICK,
                BeautyMode.BLUSH);

        /**
         * Keys are SKU type XML names such as "eye_shadow". Eyelash and mascara share "eye_lash"
         * and are not in this map; filterCategoriesBySku resolves them through
         * categoryForEyeProduct.
         */
        private static final Map<String, LiveCategory> categoryByXmlName =
                ImmutableMap.<String, LiveCategory>builder()
                        .put(SkuTypeName.EYE_SHADOW.skuTypeXMLName, LiveCategory.EYE_SHADOW)
                        .put(SkuTypeName.EYE_LINE.skuTypeXMLName, LiveCategory.EYE_LINER)
                        .put(SkuTypeName.LIPSTICK.skuTypeXMLName, LiveCategory.LIP_COLOR)
                        .put(SkuTypeName.BLUSH.skuTypeXMLName, LiveCategory.BLUSH)
                        .put(SkuTypeName.EYE_CONTACT.skuTypeXMLName, LiveCategory.EYE_CONTACT)
                        .put(SkuTypeName.SKIN_TONER.skuTypeXMLName, LiveCategory.FOUNDATION)
                        .put(SkuTypeName.EYE_BROW.skuTypeXMLName, LiveCategory.EYE_BROW)
                        .build();

        private static final Gson gson = new GsonBuilder().create();

        /**
         * Narrows categories in place to those with a recommended product; an empty recommendation
         * string leaves them untouched. Example: products of types "lipstick" and "blush" keep
         * only LIP_COLOR and BLUSH. Product types with no mapping add nothing.
         */
        public static void filterCategoriesBySku(Collection<LiveCategory> categories, String recommendations) {
            if (TextUtils.isEmpty(recommendations)) {
                return;
            }

            List<ProductResponse.ResponseProduct> products = parseRecommendations(recommendations).products;

            Collection<LiveCategory> arousedCategories = EnumSet.noneOf(LiveCategory.class);
            for (final ProductResponse.ResponseProduct product : products) {
                final String skuId = product.getType();
                final String skuType = product.getTypeName();

                final LiveCategory category;
                // Eye products are told apart by their display type name ("Eyelashes" or
                // "Mascara"), since both share the XML name "eye_lash".
                if (SkuTypeName.EYE_LASH.matches(skuType) || SkuTypeName.MASCARA.matches(skuType)) {
                    category = categoryForEyeProduct(skuType);
                } else {
                    category = categoryByXmlName.get(skuId);
                }

                if (category != null) {
                    arousedCategories.add(category);
                }
            }
            categories.retainAll(arousedCategories);
        }

        /**
         * Uses the products of the current options, not a passed string. It keeps categories whose
         * product maps to eye shadow, lipstick or blush, and when two or more such categories were
         * found, inserts ALL at the front. Example: lipstick and blush products give [ALL,
         * LIP_COLOR, BLUSH], in the list's own order after ALL.
         */
        public static void filterByBeautyMode(List<LiveCategory> categories){
           List<ProductResponse.ResponseProduct> list = options.getProducts();
            Collection<LiveCategory> arousedCategories = EnumSet.noneOf(LiveCategory.class);
           for (final ProductResponse.ResponseProduct responseProduct:list){
               String skuId = responseProduct.getType();
               LiveCategory catagory = categoryByXmlName.get(skuId);
               BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(skuId);
               if (catagory != null && supportedModes.contains(beautyMode)) {
                   arousedCategories.add(catagory);
               }

           }
            categories.retainAll(arousedCategories);
            if (arousedCategories.size()>1){
                categories.add(0,LiveCategory.ALL);
            }
        }

        /**
         * Stores the raw JSON first, sets options only for brands with AI recommend on, then
         * rebuilds the three recommended sets from scratch. Pattern features record the skuId as a
         * recommended pattern item, others as a recommended item; duplicates are skipped.
         */
        public static void applyRecommendations(String recommendations) {
            if (TextUtils.isEmpty(recommendations)) {
                return;
            }

            QuickLaunchPreferenceHelper.QuickLaunchSettings.setAiRecommendations(recommendations);

            RecommendationData data = parseRecommendations(recommendations);

            if (ConsultationModeUnit.getCurrentBrandConfig().hasAiRecommend) {
                setOptions(new AiRecommendMode(data.products, data.misc, data.photoURL));
            }

            List<ProductResponse.ResponseProduct> recommendedProducts = data.products;

            SkuUnit2.clearRecommendedSkus();
            SkuUnit2.clearRecommendedItems();
            SkuUnit2.clearRecommendedPatternItems();

            for (ProductResponse.ResponseProduct product : recommendedProducts) {
                final String skuGuid = product.getSkuGuid();
                final String skuId = product.getSkuId();
                final String skuType = product.getType();

                if (!TextUtils.isEmpty(skuGuid) && !SkuUnit2.isRecommendedSku(skuGuid)) {
                    SkuUnit2.addRecommendedSku(skuGuid);
                }

                if (!TextUtils.isEmpty(skuType) && !TextUtils.isEmpty(skuId)) {
                    updateSkuState(skuType, skuId);
                }
            }
        }

        public static boolean hasRecommendations() {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()
                    && !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getAiRecommendations());
        }

        /**
         * Reads the stored JSON and, on IO, presets palette, pattern, colors and effect data for
         * the first product of each SKU type; later products of the same type are skipped. When
         * only one of palette or pattern is known, the other comes from the database, or the
         * default guid when none matches. Lipstick and eye shadow also get effect data.
         */
        public static io.reactivex.Completable prefetchRecommendations(final EffectDataRegistry dataRegistry) {
            final String recommendations = QuickLaunchPreferenceHelper.QuickLaunchSettings.getAiRecommendations();
            if (TextUtils.isEmpty(recommendations)) {
                return io.reactivex.Completable.complete();
            }

            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    List<ProductResponse.ResponseProduct> recommendedProducts = parseRecommendations(recommendations).products;

                    Collection<String> appliedSkuTypes = new ArrayList<>();
                    for (ProductResponse.ResponseProduct product : recommendedProducts) {
                        product.getSkuGuid();
                        final String skuId = product.getSkuId();
                        final String skuType = product.getType();

                        // appliedSkuTypes keeps the first product per type, so with two lipstick
                        // products only the first is applied.
                        if (!TextUtils.isEmpty(skuType) && !TextUtils.isEmpty(skuId) && !appliedSkuTypes.contains(skuType)) {
                            appliedSkuTypes.add(skuType);
                            final BeautyMode feature = SkuTemplateUtils.getBeautyMode(skuType);

                            String paletteId = SkuTemplateUtils.getPaletteId(skuType, skuId, "");
                            String patternId = SkuTemplateUtils.getPatternId(skuType, skuId, "");

                            // The palette is preferred: when both ids are empty, neither is set on
                            // the registry, and colors are then looked up with an empty palette
                            // id.
                            if (!TextUtils.isEmpty(paletteId)) {
                                dataRegistry.setPaletteId(feature, paletteId);

                                if (TextUtils.isEmpty(patternId)) {
                                    patternId = getPatternByPalette(paletteId);
                                }
                                dataRegistry.setPatternId(feature, patternId);

                            } else if (!TextUtils.isEmpty(patternId)) {
                                dataRegistry.setPatternId(feature, patternId);

                                if (TextUtils.isEmpty(paletteId)) {
                                    paletteId = getPaletteByPattern(patternId);
                                }
                                dataRegistry.setPaletteId(feature, paletteId);
                            }
                            Log.d("AiRecommendHelper", "paletteId: " + paletteId);
                            Log.d("AiRecommendHelper", "patternId: " + patternId);

                            List<Integer> positions = PanelDataCenter.getColorPositions(patternId, paletteId);
                            List<YMKPrimitiveData.MakeupColor> colors = getColors(paletteId);
                            TemplateConsts.ColorUtils.setPositions(colors, positions, 0);

                            dataRegistry.setColors(feature, colors);

                            // Feature type names are compared with the product type ignoring case.
                            if (BeautyMode.LIP_STICK.getFeatureType().toString().equalsIgnoreCase(skuType)) {

                                ApplyEffectCtrl.PatternEffect patternEffect = new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                                        .setBeautyMode(feature)
                                        .setPaletteId(paletteId)
                                        .setPatternId(patternId)
                                        .build();
                                dataRegistry.setEffectData(feature, PanelDataCenter.getEffectData(patternEffect));
                            }
                            else  if (BeautyMode.EYE_SHADOW.getFeatureType().toString().equalsIgnoreCase(skuType)) {
                                dataRegistry.setEffectData(feature,
                                        EyeShadowPanel2.createEffectData(patternId, paletteId, colors, Collections.emptyList()));
                            }
                            PanelDataCenter.setPattern(feature, patternId);
                            LiveMakeupDataFactory.setSku(feature, SkuManager2.getInstance().getSku(skuId, SkuUnit2.isSkuWhiteListed(skuId)));
                            dataRegistry.commit(feature);
                        }
                    }
                }

                // First pattern linked to the palette in the database, or the default pattern guid
                // when none is found.
                private String getPatternByPalette(final String paletteId) {
                    List<String> patterns = YmkDatabase.ColorQueries.getPatternIds(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext.getDatabase(), paletteId, (YMKPrimitiveData.SourceType) null);
                    Log.d("AiRecommendHelper", "getPatternByPalette paletteId: " + paletteId + " has patternIds: " + !CollectionUtils.isEmpty(patterns));
                    return !CollectionUtils.isEmpty(patterns) ? patterns.get(0) : YMKPrimitiveData.Pattern.DEFAULT.getGuid();
                }

                // First palette linked to the pattern in the database, or the default palette guid
                // when none is found.
                private String getPaletteByPattern(final String patternId) {
                    List<String> palettes = YmkDatabase.ColorQueries.getPaletteIds(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext.getDatabase(), patternId, null);
                    Log.d("AiRecommendHelper", "getPaletteByPattern patternId: " + patternId + " has paletteIds: " + !CollectionUtils.isEmpty(palettes));
                    return !CollectionUtils.isEmpty(palettes) ? palettes.get(0) : YMKPrimitiveData.Palette.DEFAULT.getGuid();
                }

                // Returns an empty list instead of null, so setPositions and setColors always get
                // a list.
                private List<YMKPrimitiveData.MakeupColor> getColors(final String paletteId) {
                    List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId));
                    return !CollectionUtils.isEmpty(colors) ? colors : Collections.<YMKPrimitiveData.MakeupColor>emptyList();
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * One tryout event per supported mode that has an effect, each built and sent on the
         * analytics scheduler; results and errors are ignored.
         */
        public static void sendTryoutEvents(final EffectDataRegistry dataRegistry) {
            for (final BeautyMode beautyMode : ApplyEffectCtrl.SUPPORTED_MODES) {
                if (!dataRegistry.hasEffect(beautyMode)) {
                    continue;
                }

                Single.fromCallable(
                        (Callable<YMKTryoutEvent>) () -> buildTryoutEvent(beautyMode)
                ).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxUtils.ignoreResult());
            }
        }

        /**
         * Fills the event from the live makeup data when there is some, and sets both static event
         * flags to false before sending.
         */
        private static YMKTryoutEvent buildTryoutEvent(final BeautyMode beautyMode) throws Exception {
            final YMKFeatures.EventFeature eventFeature = beautyMode.getEventFeature();
            final YMKTryoutEvent event = new YMKTryoutEvent(eventFeature, YMKTryoutEvent.Page.LIVE_CAM);

            final DataEditCenter.EditCenterListener featureData = getFeatureData(beautyMode);
            if (featureData != null) {
                YMKApplyBaseEvent.fillEventData(eventFeature, featureData, event);
            }

            YMKTryoutEvent.setFlags(false, false);
            event.prepare().send();
            return event;
        }

        /**
         * Modes without live makeup data return null, and buildTryoutEvent then sends the event
         * without filled data.
         */
        private static DataEditCenter.EditCenterListener getFeatureData(BeautyMode feature) {
            switch (feature) {
                case EYE_SHADOW:
                    return LiveMakeupDataFactory.getEyeShadowData();

                case EYE_LINES:
                    return LiveMakeupDataFactory.getEyeLinesData();

                case EYE_LASHES:
                    return LiveMakeupDataFactory.getEyeLashesData();

                case BLUSH:
                    return LiveMakeupDataFactory.getBlushData();

                case LIP_STICK:
                    return LiveMakeupDataFactory.getLipstickData();

                case EYE_BROW:
                    return LiveMakeupDataFactory.getEyeBrowData();

                case EYE_CONTACT:
                    return LiveMakeupDataFactory.getEyeContactData();

                case SKIN_TONER:
                    return LiveMakeupDataFactory.getSkinTonerData();

                case HAIR_DYE:
                    return LiveMakeupDataFactory.getHairDyeData();

                default:
                    return null;
            }
        }

        /**
         * Chooses between EYELASHES and MASCARA by the product kind and which SKU sets are ready.
         * An eyelash product prefers EYELASHES, then MASCARA; any other product gets MASCARA when
         * mascara SKUs are ready; otherwise EYELASHES. Example: a mascara product when only
         * eyelash SKUs are ready maps to EYELASHES.
         */
        private static LiveCategory categoryForEyeProduct(String skuType) {
            final boolean isEyeLash = SkuTypeName.EYE_LASH.matches(skuType);

            final boolean hasEyeLashes = !SkuManager2.getInstance()
                    .getReadySkus(BeautyMode.EYE_LASHES.getFeatureType().toString(),
                    new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();

            final boolean hasMascara = !SkuManager2.getInstance()
                    .getReadySkus(BeautyMode.EYE_LASHES.getFeatureType().toString(),
                    new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();

            if (isEyeLash && hasEyeLashes) {
                return LiveCategory.EYELASHES;
            } else if (isEyeLash && hasMascara) {
                return LiveCategory.MASCARA;
            } else if (hasMascara) {
                return LiveCategory.MASCARA;
            } else {
                return LiveCategory.EYELASHES;
            }
        }

        /**
         * Pattern-based features track the SKU in the recommended pattern set, others in the
         * recommended item set.
         */
        private static void updateSkuState(String skuType, final String skuId) {
            final BeautyMode feature = SkuTemplateUtils.getBeautyMode(skuType);
            if (SkuTemplateUtils.isPatternFeature(feature)) {
                if (!SkuUnit2.isRecommendedPatternItem(skuId)) {
                    SkuUnit2.addRecommendedPatternItem(skuId);
                }
            } else {
                if (!SkuUnit2.isRecommendedItem(skuId)) {
                    SkuUnit2.addRecommendedItem(skuId);
                }
            }
        }

        /**
         * Gson returns null for an empty JSON document, and that case becomes an empty
         * RecommendationData; malformed JSON throws instead.
         */
        private static RecommendationData parseRecommendations(String recommendations) {
            RecommendationData data = gson.fromJson(recommendations, new TypeToken<RecommendationData>() {
            }.getType());
            return (data != null) ? data : new RecommendationData();
        }

        public static AiRecommendMode getOptions() {
            return options;
        }

        public static void setOptions(AiRecommendMode options) {
            if (options == null) {
                AiRecommendHelper.options = AiRecommendMode.EMPTY;
            } else {
                AiRecommendHelper.options = options;
            }
        }

        public static void resetOptions() {
            options = AiRecommendMode.EMPTY;
        }

        /**
         * Gson target for the recommendation JSON; the constructor supplies empty defaults for
         * fields the JSON omits.
         */
        @KeepAnnotation
        private static class RecommendationData {

            private final String photoURL;
            private final List<ProductResponse.ResponseProduct> products;
            private final ProductResponse.ResponseMisc misc;

            private RecommendationData() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new ProductResponse.ResponseMisc();
            }
        }

        /**
         * Pairs each SKU type's XML name with its display name. matches compares the display name,
         * ignoring case. EYE_LASH and MASCARA share "eye_lash", and EYE_BROW and EYE_BROW_3D share
         * "eye_brow", so only the display name tells them apart.
         */
        private enum SkuTypeName {
            BLUSH("blush", "Blush"),
            EARRINGS("earrings", "Earrings"),
            EYE_BROW("eye_brow", "Eyebrows"),
            EYE_CONTACT("eye_contact", "Eye Color"),
            EYE_LASH("eye_lash", "Eyelashes"),
            EYE_LINE("eye_line", "Eye Liner"),
            EYE_SHADOW("eye_shadow", "Eye Shadow"),
            EYE_WEAR("eye_wear", "Eyewear"),
            FACE_CONTOUR("face_contour_pattern", "Face Contour"),
            HAIR_BAND("hair_band", "Headband"),
            HAIR_DYE("hair_dye", "Hair Color"),
            LIPSTICK("lipstick", "Lip Color"),
            MASCARA("eye_lash", "Mascara"),
            NECKLACE("necklace", "Necklace"),
            SKIN_TONER("skin_toner", "Foundation"),
            WIG("wig", "Hair Style"),
            EYE_LID("eye_lid", "EyeLid"),
            FACE_ART("face_art", "FaceArt"),
            MUSTACHE("mustache", "Mustache"),
            EYE_BROW_3D("eye_brow", "Eyebrows 3D");

            private final String skuTypeXMLName;
            private final String skuType;

            SkuTypeName(String skuTypeXMLName, String skuType) {
                this.skuTypeXMLName = skuTypeXMLName;
                this.skuType = skuType;
            }

            boolean matches(String skuType) {
                return this.skuType.equalsIgnoreCase(skuType);
            }


        }

        /**
         * Snapshot of one recommendation. products, misc and photoUrl are fixed, while
         * selectedSkus is a list callers change through getSelectedSkus. EMPTY is one shared
         * object, so its selectedSkus list is shared by every user of EMPTY.
         */
        public static class AiRecommendMode {

            public static AiRecommendHelper.AiRecommendMode EMPTY = new AiRecommendHelper.AiRecommendMode(Collections.emptyList(), new ProductResponse.ResponseMisc(), "");

            private final List<ProductResponse.ResponseProduct> products;
            private final ProductResponse.ResponseMisc misc;
            private final String photoUrl;

            private final List<String> selectedSkus = new ArrayList<>();

            /**
             * Null or empty inputs are replaced by empty values, so the getters do not return
             * null.
             */
            private AiRecommendMode(List<ProductResponse.ResponseProduct> products,
                                    ProductResponse.ResponseMisc miscProperties,
                                    String photoUrl) {
                this.products = CollectionUtils.isEmpty(products)
                        ? Collections.<ProductResponse.ResponseProduct>emptyList()
                        : products;
                this.misc = miscProperties == null ? new ProductResponse.ResponseMisc() : miscProperties;
                this.photoUrl = photoUrl == null ? "" : photoUrl;
            }

            /**
             * Products whose SKUs are not repeated by an earlier product of the same beauty mode.
             */
            public List<ProductResponse.ResponseProduct> getFilteredProducts() {
                if (CollectionUtils.isEmpty(this.products)) {
                    return Collections.emptyList();
                } else {
                    List<ProductResponse.ResponseProduct> filteredProducts = new ArrayList<>();
                    EnumMap<BeautyMode, List<String>> groupedSkuMap = new EnumMap<>(BeautyMode.class);

                    // Example: two lipstick products with skus [a, b] and [b, c] give [a, b] and
                    // [c]; a third lipstick with [a] is dropped. Duplicates are tracked per beauty
                    // mode, so the same sku under blush is kept. Products without a type or skus
                    // are skipped.
                    for (ProductResponse.ResponseProduct product : this.products) {
                        if (product != null && !CollectionUtils.isEmpty(product.getSkus())
                                && !TextUtils.isEmpty(product.getType())) {
                            BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(product.getType());
                            List<String> groupedSkus = groupedSkuMap.get(beautyMode);
                            if (groupedSkus == null) {
                                groupedSkus = new ArrayList<>();
                            }

                            List<String> filteredSkus = new ArrayList<>();

                            for (String currentSku : product.getSkus()) {
                                if (!groupedSkus.contains(currentSku)) {
                                    groupedSkus.add(currentSku);
                                    filteredSkus.add(currentSku);
                                }
                            }

                            if (!filteredSkus.isEmpty()) {
                                groupedSkuMap.put(beautyMode, groupedSkus);
                                filteredProducts.add(new ProductResponse.ResponseProduct(
                                        product.getGuid(),
                                        product.getType(),
                                        product.getName(),
                                        product.getBrand(),
                                        product.getImageUrl(),
                                        product.getPrice(),
                                        product.getActionUrl(),
                                        product.getDescription(),
                                        product.getColor(),
                                        product.getSkuGuid(),
                                        filteredSkus,
                                        product.getExtra()
                                ));
                            }
                        }
                    }

                    return filteredProducts;
                }
            }

            public List<ProductResponse.ResponseProduct> getProducts() {
                return this.products;
            }

            public ProductResponse.ResponseMisc getMisc() {
                return this.misc;
            }

            public String getPhotoUrl() {
                return this.photoUrl;
            }

            public List<String> getSelectedSkus() {
                return this.selectedSkus;
            }
        }

    }

    /**
     * WindowUtils callback that sends the current activity to the brand's configured link,
     * brandTitle, which comes from "idleReturnLink". shouldHandle skips activities that already
     * show that destination, and canNavigate lets a promotion viewer close itself instead of
     * relaunching.
     */
    private static class DialogLauncher implements WindowUtils.ActivityCallback {
        // The plain makeup camera action, optionally followed by "/" or "/?".
        private static final Pattern actionPattern = Pattern.compile("^ymk://action_makeupcam(?:(/\\??))?$");

        final ConsultationModeUnit.BrandConfig brandConfig;

        DialogLauncher(ConsultationModeUnit.BrandConfig brandConfig) {
            this.brandConfig = brandConfig;
        }

        @Override
        public void onActivity(Activity activity) {

            if (!this.shouldHandle(activity)) {
                return;
            }

            // Input is turned off before navigating and turned back on only in the branch that
            // stays on the current activity.
            WindowUtils.setInteractive(activity, false);
            boolean shouldFinish = false;
            String brandActionString = this.brandConfig.brandTitle;

            if (brandActionString.contains("ymk://action_trymakeupcamlooks")
                    && activity instanceof CameraActivity) {
                brandActionString = "ymk://action_makeupcam/look";
            }

            Uri uri = Uri.parse(brandActionString);
            Intent intent = new Intent("android.intent.action.VIEW", ActionUrlHelper.resolveActionUri(uri));
            // Launcher links open on the ADD tab.
            if (brandActionString.contains("ymk://launcher")) {
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            // Look links reset the camera mode to DEFAULT, so brand getters stop reading shade
            // finder settings.
            if (brandActionString.contains("ymk://action_trymakeupcamlooks")
                    || brandActionString.contains("ymk://action_makeupcam/look")) {
                ConsultationModeUnit.setCameraMode(CameraMode.DEFAULT);
            }

            // In the camera, the current screen is finished when switching between the hair camera
            // and the plain makeup camera in either direction.
            if (activity instanceof CameraActivity) {
                if (actionPattern.matcher(this.brandConfig.brandTitle).matches()
                        && CameraCtrl.isHairCam(activity.getIntent())) {
                    shouldFinish = true;
                }

                if (this.brandConfig.brandTitle.contains("ymk://action/haircam")
                        && !CameraCtrl.isHairCam(activity.getIntent())) {
                    shouldFinish = true;
                }
            }

            if (!canNavigate(activity, brandActionString)) {
                dismissPromotionViewer(activity);
                WindowUtils.setInteractive(activity, true);
                WindowUtils.reset(activity);
            } else {
                if (activity instanceof EditViewActivity) {
                    ConsultationModeUnit.stopSession();
                }

                removeOverlayViews();
                // NEW_TASK with CLEAR_TASK makes the target the only activity in a fresh task, so
                // the back stack is dropped.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (ConsultationModeUnit.isShadeFinderMode()) {
                    ShadeFinderUtils.reset();
                }

                activity.startActivity(intent);
                if (shouldFinish) {
                    activity.finish();
                }
            }
        }

        /**
         * Returns false when the activity already shows the link's destination: the launcher
         * fragment for launcher links, the looks category for look links, a non-hair camera for
         * the plain makeup-cam link, and the hair camera for the haircam link. Any other case is
         * handled.
         */
        private boolean shouldHandle(Activity activity) {
            String action = this.brandConfig.brandTitle;

            if (action.contains("ymk://launcher")) {
                return !(activity instanceof LauncherActivity)
                        || !((LauncherActivity) activity).isLauncherFragmentShown();
            } else if (!action.contains("ymk://action_makeupcam/look")
                    && !action.contains("ymk://action_trymakeupcamlooks")) {
                if (actionPattern.matcher(action).matches()
                        && activity instanceof CameraActivity) {
                    return CameraCtrl.isHairCam(activity.getIntent());
                } else if (action.contains("ymk://action/haircam")
                        && activity instanceof CameraActivity) {
                    return !CameraCtrl.isHairCam(activity.getIntent());
                } else {
                    return true;
                }
            } else {
                return !(activity instanceof CameraActivity)
                        || !((CameraActivity) activity).isLooksCategory();
            }
        }

        private static void removeOverlayViews() {
            ViewEngine.getInstance().releaseImage(-10L);
            ViewEngine.getInstance().releaseImage(-11L);
        }

        /**
         * Returns false only when all three hold: the activity is a promotion viewer, the current
         * brand has an action URL, and the link is the launcher.
         */
        private static boolean canNavigate(Activity activity, String uri) {
            // Reads the current brand config from getCurrentBrandConfig(), not the one this launcher was
            // built with.
            return !(activity instanceof PromotionWebViewerActivity)
                    || !ConsultationModeUnit.getCurrentBrandConfig().hasActionUrl()
                    || !uri.contains("ymk://launcher");
        }

        private static void dismissPromotionViewer(Activity activity) {
            if (activity instanceof PromotionWebViewerActivity) {
                ((PromotionWebViewerActivity) activity).closeViewer();
            }

        }
    }

    /**
     * Parsed form of one "brandList" entry. Final fields come straight from JSON keys, and the
     * others are filled by parseCustomProperties, parseFreeJson and parseExtraInfo at the end of
     * the constructor. Many getters read the static cameraMode and return shadeFinderSettings
     * values in SHADE_FINDER mode. Several getters return a field whose JSON key differs from the
     * getter name, so check the constructor mapping before changing one.
     */
    public static class BrandConfig {
        /**
         * Maps category names used in the hide and show lists to live categories; unknown names
         * are ignored.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> liveCategoryMap = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder().put("eye_shadow", LiveCategoryCtrl.LiveCategory.EYE_SHADOW).put("eyelashes", LiveCategoryCtrl.LiveCategory.EYELASHES).put("mascara", LiveCategoryCtrl.LiveCategory.MASCARA).put("eye_line", LiveCategoryCtrl.LiveCategory.EYE_LINER).put("look", LiveCategoryCtrl.LiveCategory.LOOKS).put("lipstick", LiveCategoryCtrl.LiveCategory.LIP_COLOR).put("blush", LiveCategoryCtrl.LiveCategory.BLUSH).put("eye_contact", LiveCategoryCtrl.LiveCategory.EYE_CONTACT).put("skin_toner", LiveCategoryCtrl.LiveCategory.FOUNDATION).put("eye_brow", LiveCategoryCtrl.LiveCategory.EYE_BROW).put("contour", LiveCategoryCtrl.LiveCategory.CONTOUR).put("highlight", LiveCategoryCtrl.LiveCategory.HIGHLIGHT).put("hair_dye", LiveCategoryCtrl.LiveCategory.HAIR_COLOR).build();
        /**
         * Maps share target labels from "shareTo" to share action types; parseShareTargets uses
         * every value when the array is missing or empty.
         */
        private static final Map<String, ShareActionProvider.ShareActionType> shareActionTypeMap = ImmutableMap.<String, ShareActionProvider.ShareActionType>builder().put("BeautyCircle", ShareActionProvider.ShareActionType.BEAUTY_CIRCLE).put("Facebook", ShareActionProvider.ShareActionType.FACEBOOK).put("Whatsapp", ShareActionProvider.ShareActionType.WHATS_APP).put("Instagram", ShareActionProvider.ShareActionType.INSTAGRAM).put("Instagram stories", ShareActionProvider.ShareActionType.INSTAGRAM_STORIES).put("Email", ShareActionProvider.ShareActionType.EMAIL).put("WeChat", ShareActionProvider.ShareActionType.WECHAT).put("WeChat moments", ShareActionProvider.ShareActionType.WECHAT_MOMENT).put("Line", ShareActionProvider.ShareActionType.LINE).put("U", ShareActionProvider.ShareActionType.U).put("Twitter", ShareActionProvider.ShareActionType.TWITTER).put("Message", ShareActionProvider.ShareActionType.MESSAGES).put("Weibo", ShareActionProvider.ShareActionType.WEIBO).build();

        /**
         * The only alias is "eye_lash", mapped to EYELASHES; matches go into
         * matchedLiveCategories.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> categoryAliases = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();
        private static final ShadeFinderConfig DEFAULT_LIVE_CONFIG = new ShadeFinderConfig();
        /**
         * Hidden for every brand unless the "showLiveCamCategoryItems" property removes them.
         */
        private static final List<LiveCategoryCtrl.LiveCategory> defaultLiveCategories = ImmutableList.of(LiveCategoryCtrl.LiveCategory.EYE_BROW, LiveCategoryCtrl.LiveCategory.CONTOUR, LiveCategoryCtrl.LiveCategory.HIGHLIGHT, LiveCategoryCtrl.LiveCategory.HAIR_COLOR);

        private int patternNameCount;

        /**
         * Seconds without a face before NoFaceIdleHelper ends the session; 0 turns that helper
         * off.
         */
        private int toleranceTime;

        private int photoOnSrvDays;

        /**
         * Trial length in days, returned by getLayoutType and used by isTrialExpired.
         */
        private int testIdAfterDaysShowWatermark;

        private String defaultFaceType = "Portrait";

        private boolean isEnableAiRecommend;

        private boolean isEnableExtraOption;

        private String virtualTryonFilterURL;

        private int favoriteCount;

        private boolean isEnableFacialRecognition;

        private boolean isTrialBrandID;

        private boolean isHideBeautifySetting;

        private boolean isEnableColorChips;

        private boolean isPatternNameMapEnabled;

        private boolean isDisableFlipCamBtn;

        private Rect printBorderArea = new Rect();

        private String parameterOfECLink = "";

        private String shareBaseUrl = "";

        private boolean isSortEnabled = true;

        private int advancedStyleLevel = 0;

        private int landscapeThreshold = -1000;

        private int layoutType = -1000;

        private String vipLink = "";
        private String timestampText = "";
        private String allGuidsSource = "";

        private List<String> baseGuids = Collections.emptyList();

        private List<ConsultationModeUnit.CollageItem> collageItems = Collections.emptyList();
        private List<ConsultationModeUnit.GuidItem> guidItems = Collections.emptyList();

        private int compressionQuality = 70;

        private List<String> coBrandingIds = new ArrayList<>();

        private List<String> editableGuids = Collections.emptyList();

        private int additionalLangCount = 2;

        private String compareModeToken = "";

        private List<String> compareModeBottomGuids = Collections.emptyList();
        /**
         * Starts as the shared default object; isBrandChanged relies on this reference staying the
         * same unless freeJSON supplies "shadeFinder".
         */
        private CameraConfig shadeFinderSettings = BrandConfig.DEFAULT_SHADE_FINDER_SETTINGS;

        private ShadeFinderConfig shadeFinderConfig = DEFAULT_LIVE_CONFIG;

        private String captionText = "";

        private List<ConsultationModeUnit.LookPromotion> lookPromotions = new ArrayList<>();

        private Map<String, String> patternNameLookup = Collections.emptyMap();

        private List<Long> timestampList = Collections.emptyList();

        private List<String> makeupItemGUIDs = Collections.emptyList();
        private ButtonLabel customCameraButton = new ButtonLabel();
        private CompareModeConfig compareModeConfig = new CompareModeConfig();
        /**
         * Must be declared before DEFAULT_INSTANCE: static fields start in textual order, and the
         * instance initializer of shadeFinderSettings would read null if this line came later.
         */
        private static final CameraConfig DEFAULT_SHADE_FINDER_SETTINGS = new CameraConfig();
        private static final BrandConfig DEFAULT_INSTANCE = new BrandConfig();

        private String purQrStoreInfoUrl = "";
        private int beautifyCameraTimer;
        private boolean skinSmoothEnabled;
        private int faceReshapeLevel = -1000;
        private int eyeEnlargerLevel = -1000;
        private String ymkOrientation = "";
        private int skinSmoothLevel;
        private String expiredPageUrl = "";
        private List<String> enableProductNameTwoRow = Collections.emptyList();
        private List<String> removeAutoApplyCategories = Collections.emptyList();
        private int brandWallStyle = 2;
        private String eyebrowUiMode = "";
        private List<String> kissTryCategoryItems = Collections.emptyList();
        private int printWidth;
        private int printHeight;
        private String chooseGuideUrl = "";
        private String itemPurchaseRedirect = "";
        private List<String> collagesList = Collections.emptyList();
        private boolean hasAiRecommend;
        private RecommendConfig aiRecommend = new RecommendConfig();
        private List<Long> brandWallCmsIds = Collections.emptyList();
        private boolean hideSkinAge;
        private boolean tryOnEnabled;
        private List<String> suggestedLooks = Collections.emptyList();
        private boolean onlineEnabled;
        private boolean shareEnabled;
        private List<String> favoriteGuids = Collections.emptyList();
        private List<String> patternNames = Collections.emptyList();
        private int sortOrder;
        private String advancedStyle = "";
        private int layoutIndex;
        private String templateId = "";
        private String redirectBaseUrl = "";
        private String promoLink = "";
        private boolean editable;
        private boolean autoRefresh;

        /**
         * Filled by parseHiddenCategories with alias matches and returned by getAllLiveCategories
         * in DEFAULT mode.
         */
        private final List<LiveCategoryCtrl.LiveCategory> matchedLiveCategories = new ArrayList<>();

        private final String brandId;

        private final String actionUrl;

        private final String helpText;

        /**
         * Holds the "idleReturnLink" value; DialogLauncher navigates to it.
         */
        private final String brandTitle;

        /**
         * Holds the "idleSeconds" value; syncBrandConfig passes it as the WindowUtils request
         * index.
         */
        private final int brandIndex;

        private final boolean qrcode;

        private final boolean showLookButton;

        private final boolean showECLink;

        private final boolean detailPage;

        private final boolean enablePrintFunction;

        private final boolean luxury;
        private boolean hairColorCamIsShowIcon;
        private String sharedCollageResultOrientation = "Portrait";
        private final List<SkuRecord> customerList;
        private final String description;
        private final boolean skipEditRoom;
        private final boolean enterCollagePage;
        private final boolean hasShareTo;
        private final List<ShareActionProvider.ShareActionType> shareActionTypes;
        private final String version;
        private final String mailSubject;
        private final String mailContent;
        private final boolean hideLiveCamCategory;
        /**
         * A mutable list, so the "showLiveCamCategoryItems" property can remove entries after it
         * is built.
         */
        private final List<LiveCategoryCtrl.LiveCategory> hiddenCategories;
        private final String shopInfoURL;
        private final String webpageURL;
        private final boolean showColorNumber;
        private final String captureButtonDeepLink;
        private final boolean uiWebPage;
        private final String uiWebPageZipURL;
        private final String coBrandingLogoURL;
        private final String sharedCollageResult;
        private final long lastModified;
        private final boolean detailButtonInMakeupCam;
        /**
         * Holds the "allowLangs" values, returned by getAdditionalLangs.
         */
        private final List<String> otherItems;
        private boolean isEnableStoreFilter;
        private boolean isEnableAccessibilityUI;
        private boolean isAlwaysShowBrandWall;
        private final long flushDelayInterval;
        private final String webPageForGetPhotoURL;
        private final String s3Region;
        private final String aiUserUploadURL;
        private boolean isUseCamera2API;
        private boolean testing;

        /**
         * Values for DEFAULT_INSTANCE: every string is empty, every flag false and every list
         * empty.
         */
        private BrandConfig() {
            brandId = "";
            actionUrl = "";
            detailPage = false;
            showLookButton = false;
            showECLink = false;
            luxury = false;
            helpText = "";
            enablePrintFunction = false;
            brandIndex = 0;
            brandTitle = "";
            qrcode = false;
            customerList = Collections.emptyList();
            description = "";
            skipEditRoom = false;
            enterCollagePage = false;
            hasShareTo = false;
            shareActionTypes = Collections.emptyList();
            version = "";
            mailSubject = "";
            mailContent = "";
            hideLiveCamCategory = false;
            hiddenCategories = Collections.emptyList();
            shopInfoURL = "";
            webpageURL = "";
            showColorNumber = false;
            captureButtonDeepLink = "";
            uiWebPage = false;
            uiWebPageZipURL = "";
            coBrandingLogoURL = "";
            sharedCollageResult = "";
            lastModified = 0L;
            detailButtonInMakeupCam = false;
            otherItems = Collections.emptyList();
            isEnableStoreFilter = false;
            isEnableAccessibilityUI = false;
            isAlwaysShowBrandWall = false;
            flushDelayInterval = 0L;
            webPageForGetPhotoURL = "";
            s3Region = "";
            aiUserUploadURL = "";
            makeupItemGUIDs = Collections.emptyList();
            customCameraButton = new ButtonLabel();
            compareModeConfig = new CompareModeConfig();
            isUseCamera2API = false;
        }

        /**
         * Missing keys become "", false or 0 through the opt methods. parseCustomProperties must
         * run after parseHiddenCategories, because "showLiveCamCategoryItems" removes entries from
         * hiddenCategories.
         */
        private BrandConfig(JSONObject jObject) {
            brandId = jObject.optString("brandId");
            actionUrl = jObject.optString("url");
            detailPage = jObject.optBoolean("detailPage");
            showLookButton = jObject.optBoolean("showPerfect");
            showECLink = jObject.optBoolean("showECLink");
            luxury = jObject.optBoolean("luxury");
            helpText = jObject.optString("makeupCamDeepLink");
            enablePrintFunction = jObject.optBoolean("enablePrintFunction");
            brandIndex = jObject.optInt("idleSeconds");
            brandTitle = jObject.optString("idleReturnLink");
            qrcode = jObject.optBoolean("qrcode");
            customerList = parseCustomerList(jObject);
            description = jObject.optString("waterMark");
            skipEditRoom = jObject.optBoolean("skipEditRoom");
            enterCollagePage = jObject.optBoolean("enterCollagePage");
            JSONArray jShareTo = jObject.optJSONArray("shareTo");
            hasShareTo = isNonEmptyArray(jShareTo);
            shareActionTypes = parseShareTargets(jShareTo);
            version = jObject.optString("version");
            mailSubject = jObject.optString("mailSubject");
            mailContent = jObject.optString("mailContent");
            hideLiveCamCategory = jObject.optBoolean("hideLiveCamCategory");
            hiddenCategories = parseHiddenCategories(jObject);
            shopInfoURL = jObject.optString("shopInfoURL");
            webpageURL = jObject.optString("webpageURL");
            showColorNumber = jObject.optBoolean("showColorNumber");
            captureButtonDeepLink = jObject.optString("captureButtonDeepLink");
            uiWebPage = jObject.optBoolean("uiWebPage");
            uiWebPageZipURL = jObject.optString("uiWebPageZipURL");
            coBrandingLogoURL = jObject.optString("coBrandingLogoURL");
            sharedCollageResult = jObject.optString("sharedCollageResult");
            // checkBrandSettingUpdate compares this value with the server's to decide whether to
            // replace brand files.
            lastModified = jObject.optLong("lastModified");
            detailButtonInMakeupCam = jObject.optBoolean("detailButtonInMakeupCam", false);
            otherItems = parseAllowLangs(jObject);
            testing = jObject.optBoolean("testing", false);
            flushDelayInterval = jObject.optLong("flushDelayInterval");
            webPageForGetPhotoURL = jObject.optString("webPageForGetPhotoURL");
            s3Region = jObject.optString("s3Region");
            aiUserUploadURL = jObject.optString("aiUserUploadURL");
            makeupItemGUIDs = parseMakeupItemGuids(jObject.optJSONArray("makeupItemGUIDs"));
            parseCustomProperties(jObject);
            compareModeConfig = CompareModeConfig.parseCustomProperties(jObject);
            parseFreeJson(jObject);
            parseExtraInfo(jObject);
        }

        /**
         * Each record uses customerId as its id and imgURL as its name. Without a "customerList"
         * array the result is empty.
         */
        private static List<SkuRecord> parseCustomerList(JSONObject jObject) {
            List<SkuRecord> result = new ArrayList<>();
            try {
                JSONArray customerList = jObject.getJSONArray("customerList");
                for (int i = 0; i < customerList.length(); i++) {
                    JSONObject customer = (JSONObject) customerList.get(i);
                    SkuRecord sku = new SkuRecord.SkuRecordBuilder()
                            .withId(customer.optLong("customerId"))
                            .withName(customer.optString("imgURL"))
                            .build();
                    result.add(sku);
                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseCustomerList exception", ex);
            }
            return result;
        }

        private static boolean isNonEmptyArray(JSONArray jArray) {
            return jArray != null && jArray.length() > 0;
        }

        /**
         * Unknown labels are dropped. An absent or empty array turns on every known target, while
         * ["Unknown"] gives an empty list, so the two cases differ.
         */
        private static List<ShareActionProvider.ShareActionType> parseShareTargets(JSONArray jShareTo) {
            List<ShareActionProvider.ShareActionType> shareTypes = new ArrayList<>();
            try {
                int shareToCount = jShareTo != null ? jShareTo.length() : 0;
                for (int i = 0; i < shareToCount; i++) {
                    String shareTo = jShareTo.getString(i);
                    ShareActionProvider.ShareActionType targetType = shareActionTypeMap.get(shareTo);
                    if (targetType != null) {
                        shareTypes.add(targetType);

                    }
                }
                if (shareToCount == 0) {
                    shareTypes.addAll(shareActionTypeMap.values());

                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseShareTo exception", ex);
            }
            return shareTypes;
        }

        /**
         * Starts from the four default hidden categories and appends each named one, keeping
         * duplicates; "eye_lash" also adds EYELASHES to matchedLiveCategories. It is an instance
         * method because it writes that field.
         */
        private List<LiveCategoryCtrl.LiveCategory> parseHiddenCategories(JSONObject jObject) {
            JSONArray jHiddenCategories = jObject.optJSONArray("hideLiveCamCategoryItems");
            List<LiveCategoryCtrl.LiveCategory> categoryList = new ArrayList<>(defaultLiveCategories);
            try {
                int count = jHiddenCategories != null ? jHiddenCategories.length() : 0;
                for (int i = 0; i < count; i++) {
                    String category = jHiddenCategories.getString(i);
                    if (!TextUtils.isEmpty(category)) {
                        LiveCategoryCtrl.LiveCategory kissCanPreview = categoryAliases.get(category);
                        if (kissCanPreview != null) {
                            matchedLiveCategories.add(kissCanPreview);

                        }
                    }

                    LiveCategoryCtrl.LiveCategory liveCategory = liveCategoryMap.get(category);
                    if (liveCategory != null) {
                        categoryList.add(liveCategory);

                    }
                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseHideLiveCamCategoryItems exception", ex);
            }
            return categoryList;
        }

        /**
         * A missing array fails inside the try and yields an empty list.
         */
        private static List<String> parseMakeupItemGuids(JSONArray jArray) {
            List<String> guidList = new ArrayList<>();
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    guidList.add(jArray.optString(i));
                }
            } catch (Throwable ex) {
                Log.e("ConsultationModeUnit", "parseMakeupItemGUIDs exception", ex);
            }
            return guidList;
        }

        /**
         * A malformed entry stops processing of the remaining entries because of the break.
         */
        private void parseCustomProperties(JSONObject jObject) {
            JSONArray jProperties = jObject.optJSONArray("customProperties");
            int propertyCount = jProperties != null ? jProperties.length() : 0;
            for (int i = 0; i < propertyCount; i++) {
                try {
                    JSONObject jProperty = jProperties.getJSONObject(i);
                    applyCustomProperty(jProperty);
                } catch (JSONException ex) {
                    Log.e("ConsultationModeUnit", "parseCustomProperties exception", ex);
                    break;
                }
            }
        }

        /**
         * Later entries with the same name overwrite earlier ones. Comma-separated values are
         * split without trimming.
         */
        private void applyCustomProperty(JSONObject jProperty) {
            String name = jProperty.optString("name");
            if (TextUtils.isEmpty(name)) {
                return;
            }
            switch (name) {
                case "toleranceTime":
                    toleranceTime = jProperty.optInt("value");
                    break;
                case "sharedCollageResultOrientation":
                    // "Portrait" is used when the property has no value.
                    sharedCollageResultOrientation = jProperty.optString("value", "Portrait");
                    break;
                case "printBorderArea":
                    printBorderArea = parsePrintBorderArea(jProperty.optString("value"));
                    break;
                case "photoOnSrvDays":
                    photoOnSrvDays = jProperty.optInt("value");
                    break;
                case "parameterOfECLink":
                    parameterOfECLink = jProperty.optString("value");
                    break;
                case "isDisableFlipCamBtn":
                    isDisableFlipCamBtn = jProperty.optBoolean("value");
                    break;
                case "purQRwithStoreInfoURL":
                    purQrStoreInfoUrl = jProperty.optString("value");
                    break;
                case "printSize":
                    // Example: "4x6" sets width 4 and height 6.
                    parsePrintSize(jProperty.optString("value"));
                    break;
                case "isHideBeautifySetting":
                    isHideBeautifySetting = jProperty.optBoolean("value");
                    break;
                case "beautifySettingCameraTimer":
                    beautifyCameraTimer = parseCameraTimer(jProperty.optString("value"));
                    break;
                case "beautifySettingIsEnableSkinSmooth":
                    skinSmoothEnabled = jProperty.optBoolean("value");
                    break;
                case "beautifySettingFaceReShape":
                    faceReshapeLevel = jProperty.optInt("value", -1000);
                    break;
                case "beautifySettingEyeEnlarger":
                    eyeEnlargerLevel = jProperty.optInt("value", -1000);
                    break;
                case "ymkOrientation":
                    ymkOrientation = jProperty.optString("value");
                    break;
                case "testIdAfterDaysShowWatermark":
                    testIdAfterDaysShowWatermark = jProperty.optInt("value");
                    break;
                case "beautifySettingSkinSmootherIntensity":
                    skinSmoothLevel = jProperty.optInt("value");
                    break;
                case "hairColorCamIsShowIcon":
                    hairColorCamIsShowIcon = jProperty.optBoolean("value");
                    break;
                case "isEnableColorChips":
                    isEnableColorChips = jProperty.optBoolean("value");
                    break;
                case "expiredPageURL":
                    expiredPageUrl = jProperty.optString("value");
                    break;
                case "isEnableStoreFilter":
                    isEnableStoreFilter = jProperty.optBoolean("value");
                    break;
                case "enableProductNameTwoRow":
                    // "".split(",") returns [""], so an empty value gives a list holding one empty
                    // string, not an empty list.
                    enableProductNameTwoRow = Arrays.asList(jProperty.optString("value").split(","));
                    break;
                case "isEnableAccessibilityUI":
                    isEnableAccessibilityUI = jProperty.optBoolean("value");
                    break;
                case "isAlwaysShowBrandWall":
                    isAlwaysShowBrandWall = jProperty.optBoolean("value");
                    break;
                case "removeAutoApplyByCategory":
                    removeAutoApplyCategories = Arrays.asList(jProperty.optString("value").split(","));
                    break;
                case "brandWallStyle":
                    brandWallStyle = jProperty.optInt("value", 2);
                    break;
                case "uiModeForEyebrowMakeupCam":
                    eyebrowUiMode = jProperty.optString("value");
                    break;
                case "enableKissTryCategoryItems":
                    patternNames = Arrays.asList(jProperty.optString("value").split(","));
                    break;
                case "isTrialBrandID":
                    isTrialBrandID = jProperty.optBoolean("value");
                    break;
                case "showLiveCamCategoryItems":
                    try {
                        // Removes each named category once from hiddenCategories. Example:
                        // "hair_dye,eye_brow" unhides HAIR_COLOR and EYE_BROW.
                        List<String> categoryNames = Arrays.asList(jProperty.optString("value").split(","));
                        if (CollectionUtils.isEmpty(categoryNames)) {
                            break;
                        }
                        for (int i = 0; i < categoryNames.size(); i++) {
                            String category = categoryNames.get(i);
                            LiveCategoryCtrl.LiveCategory liveCategory = liveCategoryMap.get(category);
                            if (liveCategory != null) {
                                hiddenCategories.remove(liveCategory);

                            }
                        }
                    } catch (Throwable ex) {
                        Log.w("ConsultationModeUnit", "" + ex);
                    }
                    break;
                case "isEnableFacialRecognition":
                    isEnableFacialRecognition = jProperty.optBoolean("value");
                    break;
                case "virtualTryonFilterURL":
                    virtualTryonFilterURL = jProperty.optString("value");
                    break;
                case "isUseCamera2API":
                    isUseCamera2API = jProperty.optBoolean("value");
                    break;
                default:
                    break;
            }
        }

        /**
         * Needs exactly two parts split on x or X, for example "1200X1800" gives 1200 by 1800;
         * "1200" or "1x2x3" leave the earlier values.
         */
        private void parsePrintSize(String printSizeValue) {
            if (TextUtils.isEmpty(printSizeValue)) {
                return;
            }
            String[] components = printSizeValue.split("[xX]");
            if (components.length == 2) {
                printWidth = NumberUtils.toInteger(components[0].trim());
                printHeight = NumberUtils.toInteger(components[1].trim());
            }
        }

        /**
         * Strips non-digits, so "10s" gives 10. "off", an empty value or a number outside
         * CameraCtrl.SUPPORTED_TIMERS gives 0.
         */
        private static int parseCameraTimer(String timerValue) {
            if (TextUtils.isEmpty(timerValue) || "off".equalsIgnoreCase(timerValue)) {
                return 0;
            }
            int timerSeconds = NumberUtils.toInt(timerValue.replaceAll("\\D+", ""), 0);
            return !CameraCtrl.SUPPORTED_TIMERS.contains(timerSeconds) ? 0 : timerSeconds;
        }

        // Values are listed as top,bottom,right,left.
        private static Rect parsePrintBorderArea(String borderValue) {
            // Missing trailing values stay 0 and values past the fourth are ignored.
            if (TextUtils.isEmpty(borderValue)) {
                return new Rect();
            }
            Integer[] parsedValues = new Integer[4];
            Arrays.fill(parsedValues, 0);
            List<String> components = Arrays.asList(borderValue.split(","));
            int componentCount = components.size() <= 4 ? components.size() : 4;
            for (int i = 0; i < componentCount; i++) {
                String component = components.get(i).trim();
                parsedValues[i] = NumberUtils.toInteger(component);
            }
            // Example: "10,20,30,40" gives top 10, bottom 20, right 30 and left 40, so Rect(40,
            // 10, 30, 20).
            return new Rect(parsedValues[3], parsedValues[0], parsedValues[2], parsedValues[1]);
        }

        /**
         * A missing "freeJSON" object skips every field below, leaving their defaults.
         */
        private void parseFreeJson(JSONObject jObject) {
            try {
                JSONObject freeJson = jObject.getJSONObject("freeJSON");
                lookPromotions = parseLookHowTo(freeJson);
                chooseGuideUrl = freeJson.optString("chooseGuideWebpageURL");
                itemPurchaseRedirect = freeJson.optString("itemPurchaseRedirect");
                collagesList = parseCollages(freeJson);
                collageItems = parseLiveItems(freeJson);
                guidItems = parseItemSets(freeJson);
                String aiRecommendJson = freeJson.optString("aiRecommend");
                hasAiRecommend = !TextUtils.isEmpty(aiRecommendJson);
                // Without an "aiRecommend" value a fresh RecommendConfig with empty defaults is
                // used.
                aiRecommend = !hasAiRecommend ? new RecommendConfig() : JsonMapper.DEFAULT.fromJson(aiRecommendJson, RecommendConfig.class);
                patternNameLookup = parsePatternNames(freeJson);
                parseSkinCare(freeJson);
                parseBrandWall(freeJson);
                String customButtonJson = freeJson.optString("customCameraBtn");
                customCameraButton = TextUtils.isEmpty(customButtonJson) ? new ButtonLabel() : JsonMapper.DEFAULT.fromJson(customButtonJson, ButtonLabel.class);
                String shadeFinderJson = freeJson.optString("shadeFinder");
                // Keeps the shared default object when "shadeFinder" is empty, which
                // isBrandChanged relies on.
                shadeFinderSettings = TextUtils.isEmpty(shadeFinderJson) ? DEFAULT_SHADE_FINDER_SETTINGS : JsonMapper.DEFAULT.fromJson(shadeFinderJson, CameraConfig.class);
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseFreeJson exception", ex);
            }
        }

        private void parseExtraInfo(JSONObject jObject) {
            String extraInfoJson = jObject.optString("extraInfo");
            shadeFinderConfig = TextUtils.isEmpty(extraInfoJson) ? new ShadeFinderConfig() : JsonMapper.DEFAULT.fromJson(extraInfoJson, ShadeFinderConfig.class);
        }

        /**
         * A missing "brandWall" object or "cmsIdList" array fails inside the try and leaves
         * brandWallCmsIds empty.
         */
        private void parseBrandWall(JSONObject jObject) {
            try {
                List<Long> cmsIds = new ArrayList<>();
                JSONObject jBrandWall = jObject.optJSONObject("brandWall");
                JSONArray jCmsIds = jBrandWall.optJSONArray("cmsIdList");
                for (int i = 0; i < jCmsIds.length(); i++) {
                    cmsIds.add(jCmsIds.optLong(i));
                }
                brandWallCmsIds = cmsIds;
            } catch (Throwable ex) {
                Log.e("ConsultationModeUnit", "parseBrandWall exception", ex);
            }
        }

        /**
         * Without a "skinCare" object hideSkinAge stays false.
         */
        private void parseSkinCare(JSONObject jObject) {
            try {
                JSONObject jSkinCare = jObject.getJSONObject("skinCare");
                hideSkinAge = jSkinCare.optBoolean("isHideSkinAge");
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseSkinCare exception", ex);
            }
        }

        /**
         * Empty ids are skipped and the order is kept.
         */
        private static List<String> parseCollages(JSONObject freeJson) {
            List<String> collages = new ArrayList<>();
            JSONArray jCollagesList = freeJson.optJSONArray("collagesList");
            if (jCollagesList != null) {
                for (int i = 0; i < jCollagesList.length(); i++) {
                    String collagesUUID = jCollagesList.optString(i);
                    if (!TextUtils.isEmpty(collagesUUID)) {
                        collages.add(collagesUUID);

                    }
                }
            }
            return collages;
        }

        /**
         * All or nothing: one bad entry makes the whole result empty.
         */
        private static List<GuidItem> parseItemSets(JSONObject jObject) {
            JSONArray jItemSetList = jObject.optJSONArray("itemSetList");
            if (jItemSetList == null) {
                return Collections.emptyList();
            } else {
                List<GuidItem> result = new ArrayList<>();
                for (int i = 0; i < jItemSetList.length(); i++) {
                    GuidItem item;
                    try {
                        item = new GuidItem(jItemSetList.getJSONObject(i));
                        result.add(item);
                    } catch (Throwable ex) {
                        return Collections.emptyList();
                    }
                }
                return result;
            }
        }

        private static final Map<String, LiveCategoryCtrl.LiveCategory> LIVE_CATEGORY_BY_NAME =
                ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                        .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES).build();
        private static final BrandConfig DEFAULT_CONFIG = new BrandConfig();

        /**
         * All or nothing like parseItemSets: one bad entry makes the whole result empty.
         */
        private static List<CollageItem> parseLiveItems(JSONObject jsonObject) {
            JSONArray jsonArray = jsonObject.optJSONArray("itemList_16x9");
            if (jsonArray == null) {
                return Collections.emptyList();
            }

            List<CollageItem> list = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    list.add(new CollageItem(jsonArray.getJSONObject(i)));
                }
            } catch (Throwable e) {
                return Collections.emptyList();
            }
            return list;
        }

        /**
         * Entries without both guid and name are skipped; a repeated guid keeps the last name.
         */
        private static Map<String, String> parsePatternNames(JSONObject jsonObject) {
            JSONArray jsonArray = jsonObject.optJSONArray("patternName");

            Map<String, String> map = new HashMap<>();
            if (jsonArray == null) {
                return map;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String patternId = obj.optString("guid");
                String name = obj.optString("name");

                if (TextUtils.isEmpty(patternId) || TextUtils.isEmpty(name)) {
                    continue;
                }
                map.put(patternId, name);
            }
            return map;
        }

        /**
         * A missing "lookHowto" array gives an empty list.
         */
        private static List<LookPromotion> parseLookHowTo(JSONObject jsonObject) {
            List<LookPromotion> list = new ArrayList<>();
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("lookHowto");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    list.add(new LookPromotion(object));
                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseLookHowTo exception", ex);
            }
            return list;
        }

        /**
         * Empty entries are skipped and the order is kept.
         */
        private static List<String> parseAllowLangs(JSONObject jsonObject) {
            List<String> allowLangList = new ArrayList<>();

            JSONArray jsonArray = jsonObject.optJSONArray("allowLangs");
            if (jsonArray == null) {
                return allowLangList;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                String lang = jsonArray.optString(i);
                if (TextUtils.isEmpty(lang)) {
                    continue;
                }
                allowLangList.add(lang);
            }

            return allowLangList;
        }

        /**
         * Null input gives an empty list. Any failure, including one inside a config's
         * constructor, stops parsing and returns the configs built so far.
         */
        public static List<BrandConfig> parseBrandSettings(JSONObject jsonObject) {
            List<BrandConfig> list = new ArrayList<>();
            if (jsonObject == null) {
                return list;
            }

            try {
                JSONArray jsonArray = jsonObject.getJSONArray("brandList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    list.add(new BrandConfig(object));
                }
            } catch (Throwable ex) {
                Log.e("ConsultationModeUnit", "parseBrandSetting exception", ex);
            }
            return list;
        }

        public String getBrandId() {
            return brandId;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        /**
         * True for any non-empty URL, without checking its form; hasValidActionUrl checks the
         * form.
         */
        public boolean hasActionUrl() {
            return !TextUtils.isEmpty(getActionUrl());
        }

        public boolean hasValidActionUrl() {
            return ActionUrlHelper.isActionUrl(getActionUrl()) ||
                    ActionUrlHelper.isExternalUrl(getActionUrl());
        }

        public boolean isDetailPage() {
            return detailPage;
        }

        public boolean isShowLookButton() {
            return showLookButton;
        }

        public boolean isShowECLink() {
            return showECLink;
        }

        public String getHelpText() {
            return helpText;
        }

        public boolean isEnablePrintFunction() {
            return enablePrintFunction;
        }

        public boolean isQrcode() {
            return qrcode;
        }

        public List<SkuRecord> getCustomerList() {
            return customerList;
        }

        /** The customer ids of the brand wall ("brandWall" / "cmsIdList"), in the order to show them. */
        public List<Long> getBrandWallCmsIds() {
            return brandWallCmsIds;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Like the other mode-dependent getters below, SHADE_FINDER mode reads the shade finder
         * settings instead of the brand-wide value.
         */
        public boolean isSkipEditRoom() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.skipEditRoom;
                default:
                    return skipEditRoom;
            }
        }

        public boolean isEnterCollagePage() {
            return enterCollagePage;
        }

        public boolean hasShareTo() {
            return hasShareTo;
        }

        public List<ShareActionProvider.ShareActionType> getShareActionTypes() {
            return shareActionTypes;
        }

        public String getMailSubject() {
            return mailSubject;
        }

        public String getMailContent() {
            return mailContent;
        }

        public boolean isHideLiveCamCategory() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.hideLiveCamCategory;
                default:
                    return hideLiveCamCategory;
            }
        }

        public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getHiddenLiveCategories();
                default:
                    return hiddenCategories;
            }
        }

        public List<LiveCategoryCtrl.LiveCategory> getAllLiveCategories() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getHiddenLiveCategoryAliases();
                default:
                    return matchedLiveCategories;
            }
        }

        /**
         * Returns the "webpageURL" value.
         */
        public String getPromoLabel() {
            return webpageURL;
        }

        public String getMailSubjectText() {
            return mailSubject;
        }

        public String getMailContentText() {
            return mailContent;
        }

        public String getCaptionText() {
            return captionText;
        }

        public boolean isShowColorNumber() {
            return showColorNumber;
        }

        /**
         * Returns the "captureButtonDeepLink" value.
         */
        public String getCaptureButtonText() {
            return captureButtonDeepLink;
        }

        public int getToleranceTime() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.toleranceTime;
                default:
                    return toleranceTime;
            }
        }

        public Rect getPrintBorderArea() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    // In SHADE_FINDER mode the border string is parsed on every call.
                    return parsePrintBorderArea(this.shadeFinderSettings.printBorderArea);
                default:
                    return printBorderArea;
            }
        }

        public String getS3Region() {
            return s3Region;
        }

        public int getPhotoOnSrvDays() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getPhotoDays();
                default:
                    return photoOnSrvDays;
            }
        }

        /**
         * Only 1, 3, 7 and 30 days map to timed types; any other count, including 0, uses Share.
         */
        public NetworkFile.FileType getFileType() {
            switch (getPhotoOnSrvDays()) {
                case 1:
                    return NetworkFile.FileType.TTL1;
                case 3:
                    return NetworkFile.FileType.TTL3;
                case 7:
                    return NetworkFile.FileType.TTL7;
                case 30:
                    return NetworkFile.FileType.TTL30;
                default:
                    return NetworkFile.FileType.Share;
            }
        }

        /**
         * Replaces every {storeID}, in any letter case, with the current language value. Example:
         * "s={STOREID}" with language L gives "s=L".
         */
        public String getParameterOfECLink() {
            Pattern p = Pattern.compile("\\{storeID\\}", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(parameterOfECLink);
            return m.replaceAll(ConsultationModeUnit.getLanguage());
        }

        public String getShareLink() {
            return purQrStoreInfoUrl;
        }

        public int getImageWidth() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getPrintWidth();
                default:
                    return printWidth;
            }
        }

        public int getImageHeight() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getPrintHeight();
                default:
                    return printHeight;
            }
        }

        /**
         * Both print sides must be positive.
         */
        public boolean hasImageSize() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getPrintWidth() > 0 &&
                            this.shadeFinderSettings.getPrintHeight() > 0;
                default:
                    return printWidth > 0 &&
                            printHeight > 0;
            }
        }

        public boolean isFlipCamDisabled() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.isDisableFlipCamBtn;
                default:
                    return isDisableFlipCamBtn;
            }
        }

        public boolean isBeautifyHidden() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.isHideBeautifySetting;
                default:
                    return isHideBeautifySetting;
            }
        }

        public boolean isSkinSmoothEnabled() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingIsEnableSkinSmooth;
                default:
                    return skinSmoothEnabled;
            }
        }

        public int getSkinSmoothLevel() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingSkinSmootherIntensity;
                default:
                    return skinSmoothLevel;
            }

        }

        public int getFaceReshapeLevel() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingFaceReShape;
                default:
                    return faceReshapeLevel;
            }
        }

        public int getEyeEnlargerLevel() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingEyeEnlarger;
                default:
                    return eyeEnlargerLevel;
            }
        }

        public List<LookPromotion> getLookHowToList() {
            return this.lookPromotions;
        }

        public int getSkinSmootherIntensity() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingSkinSmootherIntensity;
                default:
                    return skinSmoothLevel;
            }
        }

        public boolean isTryOnEnabled() {
            return tryOnEnabled;
        }

        public List<String> getSuggestedLooks() {
            return suggestedLooks;
        }

        /**
         * Returns the "isEnableAccessibilityUI" property.
         */
        public boolean isOnlineEnabled() {
            return isEnableAccessibilityUI;
        }

        /**
         * Returns the "isAlwaysShowBrandWall" property.
         */
        public boolean isShareEnabled() {
            return isAlwaysShowBrandWall;
        }

        public List<String> getFavoriteGuids() {
            return favoriteGuids;
        }

        public List<String> getCompareLookGuids() {
            return compareModeConfig.categories;
        }

        public List<String> getPatternNames() {
            return patternNames;
        }

        /**
         * Returns the "isTrialBrandID" property, the same value as isVipEnabled.
         */
        public boolean isBeautifyEnabled() {
            return isTrialBrandID;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public boolean isAdvancedStyle() {
            return !TextUtils.isEmpty(advancedStyle) && "Advanced".equals(advancedStyle);
        }

        public boolean isLandscape() {
            return !TextUtils.isEmpty(ymkOrientation) && "Landscape".equals(ymkOrientation);
        }

        /**
         * Returns the "testIdAfterDaysShowWatermark" property.
         */
        public int getLayoutType() {
            return testIdAfterDaysShowWatermark;
        }

        public String getCoBrandingLogoUrl() {
            return coBrandingLogoURL;
        }

        public int getBrandWallStyle() {
            return brandWallStyle;
        }

        public int getLayoutIndex() {
            return layoutIndex;
        }

        public boolean isVipEnabled() {
            return isTrialBrandID;
        }

        /**
         * 1 for "Landscape", otherwise 0.
         */
        public int getOrientationIndex() {
            return isLandscape() ? 1 : 0;
        }

        public String getTemplateId() {
            return templateId;
        }

        public long getLastModifiedTime() {
            return lastModified;
        }

        /**
         * Base guids first, then live collage guids, in a new immutable list.
         */
        public List<String> getAllGuids() {
            return ImmutableList.<String>builder().addAll(getBaseGuids()).addAll(getLiveCollageGuids()).build();
        }

        public List<String> getBaseGuids() {
            return baseGuids;
        }

        /**
         * The collage ids listed in "collagesList" of "freeJSON", in order and without empty ids.
         */
        public List<String> getCollageIds() {
            return collagesList;
        }

        /**
         * The "itemPurchaseRedirect" URL of "freeJSON", or "" when the brand has none.
         */
        public String getConsultationUrl() {
            return itemPurchaseRedirect;
        }

        public List<String> getLiveCollageGuids() {
            List<String> result = new ArrayList<>();
            for (final CollageItem item : collageItems) {
                if (item.isCollage()) {
                    result.add(item.guid);
                }
            }
            return result;
        }

        public List<Long> getTimestamps() {
            return Collections.unmodifiableList(timestampList);
        }

        /**
         * Five minutes in milliseconds: 5 * 60 * 1000 = 300,000.
         */
        public long getDefaultTimeout() {
            final long mins = 5;
            return mins * 60 * 1000;
        }

        /**
         * Needs both a redirect base and a brand id. Example: base B, brand 7, language en and
         * name N give "B/7/en/N".
         */
        public void openWebViewer(final Activity activity) {
            if (TextUtils.isEmpty(redirectBaseUrl)
                    || TextUtils.isEmpty(brandId)) {
                return;
            }
            final String redirectUrl = redirectBaseUrl + "/" + brandId + "/" + ConsultationModeUnit.getLanguage() + "/"
                    + ConsultationModeUnit.getBrandName();

            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", redirectUrl);
            intent.putExtra("HideTopBar", true);
            activity.startActivity(intent);
            StatusManager.getInstance().setPageName("webViewerExActivity");
        }

        public String getPromoImageUrl() {
            return uiWebPageZipURL;
        }

        public String getPromoLink() {
            return promoLink;
        }

        public String getTemplateMetadata() {
            return virtualTryonFilterURL;
        }

        /**
         * An empty sharedCollageResult allows all three options; otherwise each is allowed only
         * when its word appears in the text. Example: "photoOnly,ProductDetail" allows photo-only
         * and product detail but not the co-branding logo.
         */
        public boolean isPhotoOnlyAllowed() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinderSettings.sharedCollageResult)
                            || shadeFinderSettings.sharedCollageResult.contains("photoOnly");
                default:
                    return TextUtils.isEmpty(sharedCollageResult)
                            || sharedCollageResult.contains("photoOnly");
            }
        }

        public boolean isCoBrandingAllowed() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinderSettings.sharedCollageResult)
                            || (shadeFinderSettings.sharedCollageResult.contains("CoBrandingLogo"));
                default:
                    return TextUtils.isEmpty(sharedCollageResult)
                            || (sharedCollageResult.contains("CoBrandingLogo"));
            }
        }

        public boolean isProductDetailAllowed() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinderSettings.sharedCollageResult)
                            || (shadeFinderSettings.sharedCollageResult.contains("ProductDetail"));
                default:
                    return TextUtils.isEmpty(sharedCollageResult)
                            || (sharedCollageResult.contains("ProductDetail"));
            }
        }

        /**
         * Compares ignoring case, unlike isLandscape, which needs an exact "Landscape".
         */
        public boolean isPortrait() {
            return "Portrait".equalsIgnoreCase(ymkOrientation);
        }

        public boolean isEditable() {
            return editable;
        }

        public List<String> getAdditionalLangs() {
            return otherItems;
        }

        public boolean isCompareModeEnabled() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.isEnableCompareMode;
                default:
                    return compareModeConfig.enabled;
            }
        }

        /**
         * In DEFAULT mode anything but "up" counts as bottom; in SHADE_FINDER mode only "down"
         * does.
         */
        public boolean isCompareModeBottom() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return CompareModeConfig.LOCATION_DOWN.equals(this.shadeFinderSettings.compareModeLocation);
                default:
                    return !compareModeConfig.isLocationUp();
            }
        }

        public String getCompareModeText() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.compareModeText;
                default:
                    return compareModeConfig.getText();
            }
        }

        public String getSearchKeyword() {
            return expiredPageUrl;
        }

        public Map<String, String> getPatternNameMap() {
            return patternNameLookup;
        }

        public List<String> getMakeupItemGuids() {
            return Collections.unmodifiableList(makeupItemGUIDs);
        }

        public ShadeFinderConfig getLiveConfig() {
            return shadeFinderConfig;
        }

        public boolean isEnableFacialRecognition() {
            return isEnableFacialRecognition;
        }

        public boolean isAutoRefresh() {
            return autoRefresh;
        }

        public RecommendConfig getProductCatalog() {
            return aiRecommend;
        }

        /**
         * One download component per non-empty guid in the AI recommend patterns, with its
         * category from the list's type.
         */
        public List<TemplateUtils.DownloadComponent> buildDownloadComponents() {
            List<TemplateUtils.DownloadComponent> components = new ArrayList<>();
            for (TypedGuidList typed : getProductCatalog().getPatterns()) {
                for (String guid : typed.getGuidList()) {
                    if (TextUtils.isEmpty(guid)) {
                        continue;
                    }
                    components.add(
                            new TemplateUtils.DownloadComponent(
                                    guid,
                                    TemplateUtils.DownloadComponent.Type.ID_SYSTEM,
                                    TemplateConsts.getCategory(typed.getType()),
                                    YMKPrimitiveData.SourceType.DOWNLOAD));
                }
            }
            return components;
        }

        public List<String> getGuidItemIds() {
            List<String> guidItemIds = new ArrayList<>();
            for (GuidItem guidItem : guidItems) {
                guidItemIds.add(guidItem.getGuid());
            }
            return guidItemIds;
        }

        public CameraConfig getShadeFinderSettings() {
            return shadeFinderSettings;
        }

        public boolean isUseCamera2API() {
            return isUseCamera2API;
        }

    }

    /**
     * Analytics session callback. At session start it asks for a location when allowed and sends a
     * session-begin event with it or a failure reason; at session end it turns tracking off in the
     * China store and on elsewhere.
     */
    public static class SessionEventHelper implements SessionCallback {

        /**
         * Replaced with a new requester at each session start.
         */
        private LocationRequester locator;

        @Override
        public void onSessionBegin(String location, String referrer) {
            requestLocation();
        }

        @Override
        public void onSessionEnd(String location, String referrer) {
            ConsultationModeUnit.setTrackingEnabled(!StoreProvider.CURRENT.isChina());
        }

        private void requestLocation() {
            if (this.shouldRequestLocation()) {
                this.locator = new LocationRequester(AppContext.get());
                // Wait at most 10 seconds for a location; a timeout is reported like an error.
                Single.fromFuture(locator.getLocation(), 10L, TimeUnit.SECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe((io.reactivex.functions.Consumer<Location>) location -> {
                            onLocationReceived(location);
                        }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
                            onLocationError(throwable);
                        });
            }
        }

        private void onLocationError(Throwable throwable) throws Exception {
            this.sendSessionEvent(null);
        }

        private void onLocationReceived(Location location) throws Exception {
            this.sendSessionEvent(location);
        }

        /**
         * Needs the stored location opt-in and both location permissions.
         */
        private boolean shouldRequestLocation() {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isLocationAllowed() && hasLocationPermissions();
        }

        /**
         * Any failure, not only a timeout, is reported as REQUEST_TIMEOUT.
         */
        private void sendSessionEvent(Location location) {
            if (location != null) {
                (new YMKSessionBegin(location)).send();
            } else {
                (new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT)).send();
            }

            Log.d("ConsultationModeUnit", "SessionEventHelper sendEventIfPass " + (location != null ? location.toString() : "location is null"));
        }

        /**
         * Runtime permissions exist from API 23 (M); earlier versions get true. Both fine and
         * coarse location are required: the loop returns false at the first permission not granted
         * and true once all are checked.
         */
        static boolean hasLocationPermissions() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ImmutableList permissions = ImmutableList.of(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION");
                Iterator iterator = permissions.iterator();

                while (true) {
                    String permission;
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        permission = (String) iterator.next();
                    } while (Globals.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Compare-mode options read from customProperties; invalid area or location values fall back
     * to "right" and "down".
     */
    public static final class CompareModeConfig {
        public static String AREA_LEFT = "left";
        public static String AREA_RIGHT = "right";
        public static String DEFAULT_AREA = AREA_RIGHT;
        public static String LOCATION_UP = "up";
        public static String LOCATION_DOWN = "down";
        public static String DEFAULT_LOCATION = LOCATION_DOWN;

        private boolean enabled;
        private String effectArea = DEFAULT_AREA;
        private String text = "";
        private String location = DEFAULT_LOCATION;
        private List<String> categories = Collections.emptyList();

        private CompareModeConfig() {}

        String getText() {
            return text;
        }

        boolean isLocationUp() {
            return LOCATION_UP.equals(location);
        }

        /**
         * A malformed entry stops parsing and keeps what was read. Example: a
         * "compareMode_Location" of "middle" becomes "down".
         */
        static CompareModeConfig parseCustomProperties(JSONObject brandJson) {
            final CompareModeConfig configs = new CompareModeConfig();
            try {
                final JSONArray customProperties = brandJson.optJSONArray("customProperties");
                int length = customProperties != null ? customProperties.length() : 0;
                for (int i = 0; i < length; i++) {
                    JSONObject object = customProperties.getJSONObject(i);
                    String name = object.optString("name");
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    switch (name) {
                        case "isEnableCompareMode":
                            configs.enabled = object.optBoolean("value");
                            break;
                        case "compareMode_EffectArea":
                            configs.effectArea = object.optString("value");
                            if (!AREA_LEFT.equals(configs.effectArea) && !AREA_RIGHT.equals(configs.effectArea)) {
                                configs.effectArea = DEFAULT_AREA;
                            }
                            break;
                        case "compareMode_Location":
                            configs.location = object.optString("value");
                            if (!LOCATION_UP.equals(configs.location) && !LOCATION_DOWN.equals(configs.location)) {
                                configs.location = DEFAULT_LOCATION;
                            }
                            break;
                        case "compareMode_Text":
                            configs.text = object.optString("value");
                            if (TextUtils.isEmpty(configs.text)) {
                                configs.text = "";
                            }
                            break;
                        case "turnOnComparedModeCategory":
                            configs.categories = Arrays.asList(object.optString("value").split(","));
                            break;
                        default:
                    }
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseCustomProperties exception", e);
            }
            return configs;
        }
    }

    private static final class SourceGroup {
        private final int index;
        private final List<CompletableSource> sources;

        private SourceGroup(int index, List<CompletableSource> sources) {
            this.index = index;
            this.sources = Objects.requireNonNull(sources);
        }
    }

    /**
     * Builder-made set of four flags; getServer maps useTestBed to TEST_BED, otherwise PRODUCTION.
     */
    public static final class InitOptions {
        private final boolean consultationEnabled;
        private final boolean forceReload;
        private final boolean useTestBed;
        private final boolean debugMode;

        private InitOptions(Builder builder) {
            consultationEnabled = builder.consultationEnabled;
            forceReload = builder.forceReload;
            useTestBed = builder.useTestBed;
            debugMode = builder.debugMode;
        }

        private boolean isConsultationEnabled() {
            return consultationEnabled;
        }

        private boolean isForceReload() {
            return forceReload;
        }

        private Server getServer() {
            return useTestBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isDebugMode() {
            return debugMode;
        }

        public static final class Builder {
            private boolean consultationEnabled;
            private boolean forceReload;
            private boolean useTestBed;
            private boolean debugMode;

            public Builder consultationEnabled(boolean value) {
                consultationEnabled = value;
                return this;
            }

            public Builder forceReload(boolean value) {
                forceReload = value;
                return this;
            }

            public Builder useTestBed(boolean value) {
                useTestBed = value;
                return this;
            }

            public Builder debugMode(boolean value) {
                debugMode = value;
                return this;
            }

            public InitOptions build() {
                return new InitOptions(this);
            }
        }
    }

    private static final class TimestampedKey {
        private final String key;
        private final long time;

        private TimestampedKey(String key, long time) {
            this.key = key;
            this.time = time;
        }
    }

    /**
     * JsonMapper target for freeJSON "aiRecommend"; the constructor supplies empty defaults.
     */
    @KeepAnnotation
    public static final class RecommendConfig {
        private final List<TypedGuidList> patternList = Collections.emptyList();

        private final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;

        public RecommendConfig() {
            captureBtnStyle = "";
            captureBtnText = Collections.emptyList();
        }

        public List<TypedGuidList> getPatterns() {
            return Collections.unmodifiableList(this.patternList);
        }

        /**
         * Needs the "text" style and a non-empty label, and getCaptureButtonText already falls
         * back to a resource string, so only the style check can fail in practice.
         */
        public boolean isTextCaptureButton() {
            return "text".equals(this.captureBtnStyle) && !TextUtils.isEmpty(getCaptureButtonText());
        }

        /**
         * Picks the first entry whose lang equals the session locale's language and whose text is
         * non-empty; otherwise it returns the built-in resource string.
         */
        public String getCaptureButtonText() {
            String lang = SessionIdProvider.getLanguageCode();
            if (!CollectionUtils.isEmpty((Collection) this.captureBtnText)) {
                Locale locale = LocaleHelper.parseLocale(lang);
                for (LocalizedText localizedText : this.captureBtnText) {
                    if (localizedText != null && TextUtils.equals(locale.getLanguage(), localizedText.lang) && !TextUtils.isEmpty(localizedText.text)) {
                        return localizedText.text;
                    }
                }
            }
            return DimensionUtils.getString(R.string.ai_recommend_see_product_details);
        }
    }

    /**
     * JsonMapper target for "customCameraBtn"; textBtn stays the EMPTY_TEXT placeholder unless the
     * JSON supplies a value.
     */
    @KeepAnnotation
    public static final class ButtonLabel {

        @KeepAnnotation
        static final class LocalizedLabel {
            private final String lang;
            private final String text;

            private LocalizedLabel() {
                lang = "";
                text = "";
            }
        }

        @KeepAnnotation
        static final class LabelText {
            private final List<LocalizedLabel> textList = Collections.emptyList();
            private final String bgColor;
            private final String textColor;

            private LabelText() {
                bgColor = "";
                textColor = "";
            }

            /**
             * Returns the first entry whose language matches, even when its text is empty, and ""
             * when none matches.
             */
            private String getText(String lang) {
                if (!CollectionUtils.isEmpty(textList)) {
                    Locale locale = LocaleHelper.parseLocale(lang);
                    for (LocalizedLabel localizedLabel : textList) {
                        if (localizedLabel != null && TextUtils.equals(locale.getLanguage(), localizedLabel.lang)) {
                            return localizedLabel.text;
                        }
                    }
                }
                return "";
            }
        }

        // Placeholder that marks a button without configured text.
        private static final LabelText EMPTY_TEXT = new ButtonLabel.LabelText();
        private final LabelText textBtn = ButtonLabel.EMPTY_TEXT;

        private ButtonLabel() {}

        /**
         * Needs a parsed label whose text for the current language is non-empty.
         */
        public boolean hasText() {
            return textBtn != null && textBtn != EMPTY_TEXT && !TextUtils.isEmpty(getLabel());
        }

        /**
         * An empty or unparseable color gives 0, which is fully transparent.
         */
        public int getTextColor() {
            return parseColorOrDefault(textBtn.textColor, 0);
        }

        public int getBgColor() {
            return parseColorOrDefault(textBtn.bgColor, 0);
        }

        public String getLabel() {
            String lang = SessionIdProvider.getLanguageCode();
            return textBtn.getText(lang);
        }

        /**
         * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws for anything
         * else; the exception is caught and the default returned.
         */
        private int parseColorOrDefault(String value, int defValue) {
            try {
                return Color.parseColor(value);
            } catch (final Throwable ignore) {
                return defValue;
            }
        }
    }

    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        private ItemInfo(JSONObject object) {
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    /**
     * Shade finder settings parsed from freeJSON "shadeFinder"; BrandConfig getters read them in
     * SHADE_FINDER mode. String-typed values are parsed again on each call.
     */
    @KeepAnnotation
    public static final class CameraConfig {
        public final boolean isEnableSurveyForm;
        public final String enableSurveyForm;
        public final boolean isEnableDetectSkinToneInLiveCam;

        public final boolean isDisableCaptureBtnWOMakeupEffect;
        public final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;
        public final boolean isDisableFlipCamBtn;
        public final boolean isHideBeautifySetting;
        private final String beautifySettingCameraTimer;
        public final boolean beautifySettingIsEnableSkinSmooth;
        public final int beautifySettingFaceReShape;
        public final int beautifySettingEyeEnlarger;
        public final int beautifySettingSkinSmootherIntensity;

        public final boolean hideLiveCamCategory;
        private final List<String> hideLiveCamCategoryItems;

        public final boolean isHideEffectPanelBtn;
        public final boolean isRemoveCategoryName;
        public final boolean skipEditRoom;

        public final int toleranceTime;


        public final boolean isEnableCompareMode;
        @SerializedName("compareMode_EffectArea")
        public final String compareModeEffectArea;
        public final boolean isEnableCompareModeDefault;
        @SerializedName("compareMode_Location")
        public final String compareModeLocation;
        @SerializedName("compareMode_Text")
        public final String compareModeText;
        public final boolean isHideFlashLightBtn;
        public final String sharedCollageResult;

        public final String getPhotoTitle;
        public final String getPhotoBody;
        private final List<Object> getPhotoEmail;
        private final String printSize;
        public final String printBorderArea;
        private final String photoOnSrvDays;

        private final List<Object> customApplyLook;

        public CameraConfig() {
            isEnableSurveyForm = false;
            enableSurveyForm = "";
            isEnableDetectSkinToneInLiveCam = false;
            isDisableCaptureBtnWOMakeupEffect = false;
            captureBtnStyle = "";
            captureBtnText = Collections.emptyList();
            isDisableFlipCamBtn = false;
            isHideBeautifySetting = false;
            beautifySettingCameraTimer = "";
            beautifySettingIsEnableSkinSmooth = false;
            beautifySettingFaceReShape = 0;
            beautifySettingEyeEnlarger = 0;
            beautifySettingSkinSmootherIntensity = 0;
            hideLiveCamCategory = false;
            hideLiveCamCategoryItems = Collections.emptyList();
            isHideEffectPanelBtn = false;
            isRemoveCategoryName = false;
            skipEditRoom = false;
            toleranceTime = 0;
            isEnableCompareMode = false;
            compareModeEffectArea = CompareModeConfig.DEFAULT_AREA;
            isEnableCompareModeDefault = false;
            compareModeLocation = CompareModeConfig.DEFAULT_LOCATION;
            compareModeText = "";
            isHideFlashLightBtn = false;
            sharedCollageResult = "";
            getPhotoTitle = "";
            getPhotoBody = "";
            getPhotoEmail = Collections.emptyList();
            printSize = "";
            printBorderArea = "";
            photoOnSrvDays = "0";
            customApplyLook = Collections.emptyList();
        }

        /**
         * Non-numeric text gives 0: "7" gives 7, "7d" gives 0.
         */
        public int getPhotoDays() {
            try {
                return Integer.parseInt(photoOnSrvDays);
            } catch (final NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Same x/X split as BrandConfig.parsePrintSize: "4x6" gives 4 here and 6 from
         * getPrintHeight; anything not in two parts gives 0.
         */
        public int getPrintWidth() {
            if (TextUtils.isEmpty(printSize)) {
                return 0;
            }
            final String[] strings = printSize.split("[xX]");
            if (strings.length != 2) {
                return 0;
            }
            return NumberUtils.parseInt(strings[0].trim());
        }

        public int getPrintHeight() {
            if (TextUtils.isEmpty(printSize)) {
                return 0;
            }
            final String[] strings = printSize.split("[xX]");
            if (strings.length != 2) {
                return 0;
            }
            return NumberUtils.parseInt(strings[1].trim());
        }

        // Only timer values the camera supports are accepted; anything else turns the timer off.
        private int getCameraTimer() {
            if (!TextUtils.isEmpty(beautifySettingCameraTimer) && !"off".equalsIgnoreCase(beautifySettingCameraTimer)) {
                int timer = NumberUtils.parseIntOrDefault(beautifySettingCameraTimer.replaceAll("\\D+", ""), 0);
                return !CameraCtrl.SUPPORTED_TIMERS.contains(Integer.valueOf(timer)) ? 0 : timer;
            } else {
                return 0;
            }
        }

        /**
         * Same rule as BrandConfig.parseHiddenCategories: the four defaults plus each listed
         * category, with duplicates kept.
         */
        private List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategories() {
            List<LiveCategoryCtrl.LiveCategory> liveCategoryList = new ArrayList<>(BrandConfig.defaultLiveCategories);
            int size = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < size; i++) {
                String item = this.hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(item)) {
                    LiveCategoryCtrl.LiveCategory category = BrandConfig.liveCategoryMap.get(item);
                    if (category != null) {
                        liveCategoryList.add(category);
                    }
                }
            }
            return liveCategoryList;
        }

        /**
         * Only names found in categoryAliases are returned, so only "eye_lash" can appear, as
         * EYELASHES.
         */
        private List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategoryAliases() {
            List<LiveCategoryCtrl.LiveCategory> liveCategoryList = new ArrayList<>();
            int size = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < size; i++) {
                String item = this.hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(item)) {
                    LiveCategoryCtrl.LiveCategory category = BrandConfig.categoryAliases.get(item);
                    if (category != null) {
                        liveCategoryList.add(category);
                    }
                }
            }
            return liveCategoryList;
        }
    }

    /**
     * Same five optString fields as LookPromotion, read from one JSON object; missing keys become
     * "".
     */
    public static class LookButtonInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookButtonInfo(JSONObject object) {
            guid = object.optString("guid");
            lookButtonType = object.optString("lookButtonType");
            lookButtonLink = object.optString("lookButtonLink");
            promotionButtonThumbnail = object.optString("promotionButtonThumbnail");
            promotionButtonLink = object.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    /**
     * Server choice applied by applyOptions. The base activate logs, sets the activated flag and
     * refreshes the network domain. Each constant first sets preview mode to whether it is the
     * test bed, and PRODUCTION passes true to the base method whatever argument it gets, so
     * PRODUCTION.activate(false) still leaves activated on and preview off.
     */
    public enum Server {
        PRODUCTION("production") {
            @Override
            public ListenableFuture<String> activate(final boolean active) {
                setPreviewMode(isTestServer());
                return super.activate(true);
            }

            @Override
            public boolean isTestServer() {
                return false;
            }

            @Override
            public boolean isSandbox() {
                return false;
            }
        },
        TEST_BED("testbed") {
            @Override
            public ListenableFuture<String> activate(final boolean active) {
                setPreviewMode(isTestServer());
                return super.activate(active);
            }

            @Override
            public boolean isTestServer() {
                return true;
            }

            @Override
            public boolean isSandbox() {
                return true;
            }
        },
        NONE("") {
            @Override
            public ListenableFuture<String> activate(final boolean active) {
                setPreviewMode(isTestServer());
                return super.activate(active);
            }
        };
        final String name;

        Server(final String name) {
            this.name = name;
        }

        /**
         * Exact, case-sensitive name match; anything else, "Production" included, gives NONE.
         */
        public static Server fromName(final String name) {
            for (final Server server : Server.values()) {
                if (server.name.equals(name)) {
                    return server;
                }
            }

            return NONE;
        }

        public ListenableFuture<String> activate(final boolean active) {
            logEvent("Test_Log", "set up server to " + name + " activate is " + active);
            setActivated(active);
            return YMKNetworkAPI.updateUriDomain();
        }

        public boolean isTestServer() {
            return YMKNetworkAPI.isTestServer();
        }

        public boolean isSandbox() {
            return YMKNetworkAPI.isTestServer();
        }
    }

    /**
     * Runs one download pass for the current brand: an optional update check, then either
     * initializing the SKU cache from an earlier download or counting every asset kind, setting
     * the progress maximum and downloading the kinds with work, one after another.
     */
    private static final class DownloadCoordinator {
        private final ConsultationSkuDownloader skuDownloader = new ConsultationSkuDownloader();
        private final ConsultationLookUnit collageDownloader = new ConsultationLookUnit();

        /**
         * Counts onEnter calls, one per downloaded item, and shows the running count on the
         * progress dialog.
         */
        private final ConsultationCallback listener = new ConsultationCallback() {
            private int count;

            @Override
            public void onEnter() {
                ++count;
                runOnUiThreadIfAllowed(this::updateProgress);
            }

            private void updateProgress() {
                progressDialog.updateProgress(count);
            }

            @Override
            public void onComplete() {
            }
        };

        private final boolean shouldCheckUpdate;
        private final Activity activity;
        private final DownloadProgressDialog progressDialog;

        private DownloadCoordinator(Activity activity, final DownloadProgressDialog dialog, final boolean shouldCheckUpdate) {
            this.activity = Objects.requireNonNull(activity);
            this.progressDialog = Objects.requireNonNull(dialog);
            this.shouldCheckUpdate = shouldCheckUpdate;
        }

        /**
         * The consultation flag is read at subscription on IO, and nothing is downloaded when it
         * is off. A finished run marks the download complete and records the first request;
         * downloadInProgress is cleared however the run ends.
         */
        private io.reactivex.Completable downloadSkuAndCustomerLogos() {
            return io.reactivex.Observable.fromCallable((Callable<Boolean>) DownloadCoordinator::isConsultationEnabled)
                    .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                        @Override
                        public CompletableSource apply(final Boolean activated) {
                            if (!activated) {
                                logEvent("Test_Log", "consultation didn't enable abort downloadSkuAndCustomerLogos");
                                return io.reactivex.Completable.complete();
                            }

                            logEvent("Test_Log", "need check update before download " + shouldCheckUpdate);
                            final String brandId = getBrandId();
                            final String language = getLanguage();
                            // Queues the brand's store SKU guids before downloading, when both
                            // brand id and language are known.
                            if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(language)) {
                                SkuManager2.getInstance()
                                        .addPendingGuid(SkuMetadataManager.loadBrandStoreSetting(brandId, language));
                            }

                            return shouldCheckUpdate
                                    ? checkBrandThenContinue()
                                    : downloadOrInitCache(false);
                        }

                        private CompletableSource checkBrandThenContinue() {
                            return checkBrandSetting()
                                    .flatMapCompletable(this::continueAfterBrandCheck);
                        }

                        private CompletableSource continueAfterBrandCheck(final Boolean brandChanged) throws Exception {
                            logEvent("Test_Log", "finish check setting, sku and collage for update, start download sku and others");
                            return downloadOrInitCache(brandChanged);
                        }

                        // An earlier complete download is reused unless the brand changed.
                        // Otherwise the finished flag is cleared first, so an interrupted run is
                        // done again next time.
                        private CompletableSource downloadOrInitCache(final boolean brandChanged) {

                            final boolean hasCacheBefore = QuickLaunchPreferenceHelper.QuickLaunchSettings.isDownloadFinished();
                            if (!brandChanged && hasCacheBefore) {
                                logEvent("Test_Log", "no need to download, begin init sku local cache");
                                return ConsultationSkuDownloader.prepareSkuDownload();
                            }

                            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearDownloadFinished();
                            logEvent("Test_Log", "start get download counts");
                            return fetchDownloadCounts();
                        }
                    }, true)
                    .doOnComplete(DownloadCoordinator::finishDownload)
                    .doFinally(DownloadCoordinator::resetDownloadFlag)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        private static Boolean isConsultationEnabled() throws Exception {
            logEvent("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled();
        }

        private static void finishDownload() throws Exception {
            logEvent("Test_Log", "download complete, set finish");
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setDownloadFinished();

            final boolean hasRequestBefore = QuickLaunchPreferenceHelper.QuickLaunchSettings.hasRequestedBefore();
            if (!hasRequestBefore) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setRequestedBefore();
            }
        }

        private static void resetDownloadFlag() throws Exception {
            downloadInProgress = false;
        }

        /**
         * Zips every count source, sets the progress maximum on the main thread, then runs the
         * selected downloads on IO.
         */
        private CompletableSource fetchDownloadCounts() {
            return Single.zip(createCountSources(), combineDownloadResults())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::updateProgressTotal)
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMapCompletable(this::startDownloads);
        }

        private CategoryGroup updateProgressTotal(final CategoryGroup group) throws Exception {
            logEvent("Test_Log", "set total counts to progress dialog");
            progressDialog.setMax(group.count);
            return group;
        }

        private CompletableSource startDownloads(final CategoryGroup group) throws Exception {
            // defer creates the concat only at subscription, so no download starts before the
            // maximum is set.
            return io.reactivex.Completable.defer((Callable<CompletableSource>) () -> runDownloads(group));
        }

        private CompletableSource runDownloads(final CategoryGroup group) throws Exception {
            return io.reactivex.Completable.concat(group.items)
                    .doOnComplete(this::notifyDownloadComplete);
        }

        private void notifyDownloadComplete() throws Exception {
            logEvent("Test_Log", "complete download completable");
            listener.onComplete();
        }

        /**
         * Offline gives false (no change), and errors in the check also count as no change. A
         * changed brand clears the finished flag; otherwise the collage, SKU and last-download
         * checks decide.
         */
        private Single<Boolean> checkBrandSetting() {
            if (!YMKNetworkAPI.isNetworkConnected()) {
                logEvent("Test_Log", "no network, skip brand setting checking");
                return Single.just(false);
            }

            return ConsultationSkuDownloader.prepareSkuDownload()
                    .andThen(checkBrandSettingUpdate())
                    .onErrorReturn(DownloadCoordinator::ignoreBrandCheckError)
                    .flatMap((Function<Boolean, SingleSource<? extends Boolean>>) this::handleBrandSetting);
        }

        private static Boolean ignoreBrandCheckError(Throwable ignored) throws Exception {
            return false;
        }

        private SingleSource handleBrandSetting(Boolean succeed) throws Exception {
            logEvent("Test_Log", "finish check brand setting for update");
            if (succeed) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.clearDownloadFinished();
                return Single.just(true);
            }

            logEvent("Test_Log", "setting didn't change, start check collage and sku");
            return Single.zip(
                    CollageHelper.checkCollageUpdates(),
                    skuDownloader.needsSkuDownload(),
                    checkLastDownloadStatus(),
                    DownloadCoordinator::combineUpdateStatus
            ).flatMap((Function) ((Function<Boolean, SingleSource>) DownloadCoordinator::handleUpdateStatus));
        }

        /**
         * Arguments arrive in zip order: the collage update check, needsSkuDownload, and whether
         * the last download succeeded. True when collages changed, SKUs need downloading or the
         * last download failed. Example: false, false, true gives false.
         */
        private static Boolean combineUpdateStatus(final Boolean collageChanged,
                                                   final Boolean localEmpty,
                                                   final Boolean skuChanged) throws Exception {
            logEvent("Test_Log", "finish check sku and collage update status");
            return collageChanged || localEmpty || !skuChanged;
        }

        /**
         * A needed update deletes the old files before reporting true, so the next download starts
         * from a clean state.
         */
        private static SingleSource handleUpdateStatus(Boolean setOrCollageChanged) throws Exception {
            logEvent("Test_Log", "finish check setting, sku and collage for update");
            if (setOrCollageChanged) {
                logEvent("Test_Log", "need update sku ot collages, delete old files");
                return deleteOldFiles()
                        .andThen(Single.just(true));
            }

            return Single.just(setOrCollageChanged);
        }

        private Function<Object[], CategoryGroup> combineDownloadResults() {
            return this::sumDownloadCounts;
        }

        // Keeps only the download tasks whose count is positive, in the order of the count sources.
        private CategoryGroup sumDownloadCounts(Object[] array) throws Exception {
            int total = 0;
            int index = 0;
            final List<CompletableSource> downloadTasks = createDownloadTasks();
            final List<CompletableSource> needDownloadTasks = new ArrayList<>();
            // Example: counts [3, 0, 2, 0, ...] give a total of 5 and keep the first and third
            // tasks. The count list and the task list must keep the same order.
            for (Object object : array) {
                final Integer count = (Integer) object;
                total += count;
                if (count > 0) {
                    needDownloadTasks.add(downloadTasks.get(index));
                }
                ++index;
            }

            logEvent("Test_Log", "finish get download counts, total " + total);
            return new CategoryGroup(total, needDownloadTasks);
        }

        /**
         * Same eleven kinds in the same order as createCountSources; position i of one matches
         * position i of the other.
         */
        private List<CompletableSource> createDownloadTasks() {
            return ImmutableList.of(skuDownloader.downloadSkus(activity, listener),
                    ConsultationCustomerLogoUnit.downloadCustomerLogos(listener),
                    BrandWatermarkHelper.downloadWatermark(listener),
                    com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig.downloadWebPages(listener),
                    CollageHelper.downloadCollagePage(listener),
                    ConsultationLookHowToUnit.download(listener),
                    ConsultationBannerUnit.downloadBanners(listener),
                    CoBrandingLogoHelper.downloadCoBrandingLogo(listener),
                    ConsultationBrandFiles.downloadPromotionPage(listener),
                    FilterDownloader.downloadLiveFrame(listener),
                    collageDownloader.downloadLooks(activity, listener));
        }

        private List<Single<Integer>> createCountSources() {
            return ImmutableList.of(skuDownloader.countSkuDownloads(),
                    ConsultationCustomerLogoUnit.countCustomerLogos(),
                    BrandWatermarkHelper.countWatermarks(),
                    com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig.countWebPageDownloads(),
                    CollageHelper.countCollageDownloads(),
                    ConsultationLookHowToUnit.getDownloadCount(),
                    ConsultationBannerUnit.countBanners(),
                    CoBrandingLogoHelper.countLogoDownloads(),
                    ConsultationBrandFiles.countPromotionPageDownloads(),
                    FilterDownloader.countFilters(),
                    collageDownloader.countLookDownloads());
        }

        /**
         * Progress updates are posted to the UI thread only while the activity passes the
         * permission check; otherwise they are dropped.
         */
        private void runOnUiThreadIfAllowed(final Runnable runnable) {
            if (PermissionChecker.of(activity).pass()) {
                activity.runOnUiThread(runnable);
            }
        }
    }

}
