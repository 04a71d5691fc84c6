package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.uma.UMAUniqueID;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CleanHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.RxUtils;
import com.pf.common.restart.RestartService;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {
    private static volatile int sessionState = 1;
    private static Location lastLocation;
    private static boolean downloadInProgress;
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Immutable snapshot of the four flags, built only through Builder. Any flag the builder never
     * sets stays false.
     */
    public final static class ConsultationConfig {
        private final boolean enabled;
        private final boolean previewMode;
        private final boolean testBed;
        private final boolean activated;

        private ConsultationConfig(Builder builder) {
            this.enabled = builder.enabled;
            this.previewMode = builder.previewMode;
            this.testBed = builder.testBed;
            this.activated = builder.activated;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isPreviewMode() {
            return previewMode;
        }

        /**
         * The testBed flag only picks the server. TEST_BED when set, otherwise PRODUCTION.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isActivated() {
            return activated;
        }

        public static final class Builder {
            private boolean enabled;
            private boolean previewMode;
            private boolean testBed;
            private boolean activated;

            public Builder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public Builder setPreviewMode(boolean previewMode) {
                this.previewMode = previewMode;
                return this;
            }

            public Builder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setActivated(boolean activated) {
                this.activated = activated;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    /**
     * The timestamp carries the expired date handed on to activateBrandWithDelay, or 0 on the path
     * without activation.
     */
    private final static class ActivationData {
        private final String brandId;
        private final long timestamp;

        private ActivationData(String brandId, long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }
    }

    /**
     * The error dialog offers retry only for throwables that are not of this type. The wrapping
     * constructor reads the network message when it is built, so the text matches connectivity at
     * failure time.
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
     * Throwables that are already BrandActivationFailedException pass through unchanged, so they
     * are never wrapped twice.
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
     * An empty or "generic" brand id (any letter case) skips the network activation. It goes
     * straight to brand setup with an expired date of 0.
     */
    private static void startConsultationInternal(Activity activity, BaseFragmentActivity.Support fragmentSupport,
                                                  String brandId, ConsultationConfig options) {
        if (TextUtils.isEmpty(brandId) || "generic".equalsIgnoreCase(brandId)) {
            activateBrandWithDelay(activity, fragmentSupport, brandId, 0L);
            return;
        }

        ConsultationLogger.refreshLogger();
        // The busy session is opened before the request. Its close is handed to the chain below,
        // and nothing else here closes it.
        BusySession busySession = fragmentSupport.openBusySession();
        fragmentSupport.addDisposable(requestBrandActivation(activity, brandId, options)
                .b(Schedulers.b())
                .a(AndroidSchedulers.mainThread())
                .b(busySession::close)
                .subscribe(
                        data -> onActivationSuccess(activity, fragmentSupport, data),
                        error -> showActivationError(activity, fragmentSupport, brandId, error)
                ));
    }

    private static void onActivationSuccess(Activity activity, BaseFragmentActivity.Support fragmentSupport, ActivationData data) throws Exception {
        activateBrandWithDelay(activity, fragmentSupport, data.brandId, data.timestamp);
    }

    /**
     * The failure is recorded in QuickLaunchSettings before the dialog is built. Errors already
     * turned into BrandActivationFailedException get only a close action. Any other throwable also
     * gets retry.
     */
    private static void showActivationError(Activity activity, BaseFragmentActivity.Support fragmentSupport,
                                            String brandId, Throwable error) throws Exception {
        QuickLaunchSettings.onActivationFailed();
        ConsultationDialog dialog = new ConsultationDialog(activity, getErrorMessage(error))
                .setCloseListener(ConsultationModeUnit::dismissDialog);

        if (!(error instanceof BrandActivationFailedException)) {
            dialog.setRetryListener((di, i) -> retryActivation(activity, fragmentSupport, brandId, di, i));
        }

        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Retry always starts over with buildTrialOptions(), not with the config of the first attempt.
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
     * With zero or one extra language, no dialog is shown. The single entry is stored, or "" for
     * an empty or null list. languageReady must run on every branch, because the activation Single
     * waits on it.
     */
    private static void chooseLanguage(Activity activity, Runnable languageReady) {
        List<String> additionalLang = getBrandConfig().getAdditionalLangs();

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
                            // The choice is stored only when the permission check passes.
                            // languageReady still runs either way, so activation always continues.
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
     * Completes at once outside consultation mode or once a location is cached. Otherwise it waits
     * at most 10 seconds for the provider. No shown code clears lastLocation, so it is fetched
     * only once.
     */
    public static Completable fetchLocation() {
        if (!QuickLaunchSettings.isConsultationMode()) {
            return Completable.b();
        }

        if (lastLocation != null) {
            return Completable.b();
        }

        return Single.fromFuture(new LocationProvider(AppContext.get()).requestLocation(), 10L, TimeUnit.SECONDS)
                .b(Schedulers.b())
                .c(ConsultationModeUnit::setLastLocation)
                .e().f();
    }

    private static void setLastLocation(Location location) throws Exception {
        lastLocation = location;
    }

    /**
     * Action URLs are started through ActionUrlHelper. Any other URL opens in WebViewerExActivity
     * with brand and location query parameters.
     */
    public static void openActionUrl(Activity activity, String actionUrl, boolean hideActionBar) {
        if (ActionUrlHelper.isActionUrl(actionUrl)) {
            try {
                Intent dummyIntent = new Intent();
                ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, dummyIntent);
                StatusManager.getInstance().setCaller("promotionWebViewerActivity");
            } catch (Throwable throwable) {
                Log.error("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ConsultationLogger.logDebugWithError("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ActionUrlHelper.showUnsupportedDeeplinkDialog(activity, R.string.Message_Dialog_unsupported_deeplink, ConsultationModeUnit::dismissUnsupportedDeeplink);
            }
            return;
        }

        // Example: a URL with query a=1 becomes a=1&brandId=<id>, then &lng=<lng>&lat=<lat> when a
        // location is cached.
        Uri.Builder uriBuilder = Uri.parse(actionUrl).buildUpon();
        uriBuilder.appendQueryParameter("brandId", getBrandConfig().getBrandId());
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
     * Only BrandActivationFailedException messages reach the user. Everything else is shown as a
     * connectivity message.
     */
    public static String getErrorMessage(Throwable e) {
        if (e instanceof BrandActivationFailedException) {
            return e.getMessage();
        }
        return getNetworkErrorMessage();
    }

    /**
     * Keep-screen-on is turned off first. After the brand is prepared, the handler shows the
     * close-app dialog. Despite its name, onBrandActivationError does nothing but that.
     */
    public static void activateBrandWithDelay(Activity activity, BaseFragmentActivity.Support support, String brandId, long expiredDate) {
        WindowUtils.setKeepScreenOn(activity, false);
        Completable delay = prepareBrandSetting(brandId, expiredDate).a(AndroidSchedulers.mainThread());

        delay.subscribe(CompletableObservers.fromAction(() -> onBrandActivationError(activity, brandId)));
    }


    private static void onBrandActivationError(Activity activity, String brandId) throws Exception {
        showCloseAppDialog(activity, brandId);
    }

    public static String getNetworkErrorMessage() {
        return !YMKNetworkAPI.isNetworkConnected() ?
                AppContext.get().getString(R.string.network_not_available) :
                AppContext.get().getString(R.string.network_unstable);
    }

    /**
     * Unlike activateBrandWithDelay, this restarts with no dialog and leaves keep-screen-on
     * unchanged.
     */
    public static void activateBrand(Activity activity, String brandId, long expiredDate) {
        Completable delay = prepareBrandSetting(brandId, expiredDate).a(AndroidSchedulers.mainThread());
        delay.subscribe(CompletableObservers.fromAction(() -> restartAppWithBrand(activity, brandId)));
    }

    private static void restartAppWithBrand(Activity activity, String brandId) throws Exception {
        restartApp(activity, brandId);
    }

    /**
     * Deep-link, activation, preview, language and country are read before the two clear() calls,
     * which would otherwise wipe them. All writes go into QuickLaunchPreferenceHelper and persist
     * only at commit().
     */
    private static void applyConsultationData(String brandId, long expiredDate) {
        boolean tempDeepLink = isFromDeepLink();
        boolean tempActivation = isActivated();
        boolean tempPreview = isPreviewMode();
        String tempLanguage = QuickLaunchSettings.getSelectedLanguage();
        String tempCountryCode = CountrySettings.getCountryCode();

        PreferenceHelper.clear();
        QuickLaunchPreferenceHelper.clear();

        logEvent("Test_Log", "clearAndSetConsultationData brand id" + brandId);
        // Generic or empty brand: session data is reset, the brand counts as activated, preview is
        // off, and the languages are blanked.
        if (TextUtils.isEmpty(brandId) || "generic".equalsIgnoreCase(brandId)) {
            setFromDeepLink(false);
            ConsultationModeUnit.resetSessionData();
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
                QuickLaunchSettings.setSelectedLanguage(tempLanguage);
                QuickLaunchSettings.setContentLanguage(tempLanguage);
            }
            logEvent("Test_Log", "clearAndSetConsultationData set preview mode to " + tempPreview + " is from deeplink " + tempDeepLink);
        }

        QuickLaunchSettings.setBrandSettingJson(buildSettingsJson());
        QuickLaunchSettings.setExpiredDate(expiredDate);
        QuickLaunchSettings.setBrandApplied(true);

        boolean beautifyEnabled = getBrandConfig().isBeautifyEnabled();
        // Example: with beautify enabled, now + 30 × 86,400,000 = now + 2,592,000,000 ms.
        // Otherwise 0.
        long mirrorFreeExpired = beautifyEnabled ? System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30) : 0L;
        QuickLaunchSettings.setTrialExpiredTime(mirrorFreeExpired);

        // Must come after the flags are restored, since it reads them to set the feature lock.
        updatePreviewMode();
        CountrySettings.setCountryCode(tempCountryCode);

        logEvent("Test_Log", "clearAndSetConsultationData start commit");
        // A failed commit is only logged. Callers still proceed as if the brand were saved.
        if (!QuickLaunchPreferenceHelper.commit()) {
            logEvent("ConsultationModeUnit", "Consultation brand setting save to preference failed!!");
        }
        logEvent("Test_Log", "clearAndSetConsultationData finish commit");
    }

    /**
     * Steps are listed in this order: SKU download and cache cleanup, brand data, then
     * networkCompletable(). The brand data is written only inside the Runnable, not when this
     * method is called.
     */
    private static Completable prepareBrandSetting(String brandId, long expiredDate) {
        return SkuManager2.getInstance().cleanSkuDownloadAndCache()
                .b(Completable.fromRunnable(() -> applyBrandDataAndRefresh(brandId, expiredDate)))
                .b(networkCompletable())
                .b(Schedulers.b());
    }

    private static void applyBrandDataAndRefresh(String brandId, long expiredDate) {
        applyConsultationData(brandId, expiredDate);

        // Runs after the new preferences are applied, so the cleanup sees the new brand state.
        CleanHelper.cleanDownloadsAndSku();
    }

    /**
     * Features are locked only in consultation mode with preview on and activation off. Example:
     * preview=true, activated=false locks. Setting activated=true unlocks.
     */
    public static void updatePreviewMode() {
        boolean isPreviewMode = QuickLaunchSettings.isConsultationMode() && ConsultationModeUnit.isPreviewMode() && !ConsultationModeUnit.isActivated();
        QuickLaunchPreferenceHelper.setFeatureUnlocked(!isPreviewMode);
    }

    /**
     * Not cancelable, so the only way out is OK, which restarts the app.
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

    private static void restartOnDialogOk(Activity activity, String brandId, DialogInterface dialogInterface, int i) {
        restartApp(activity, brandId);
    }

    /**
     * All BaseActivity instances are finished and Globals released before the restart service is
     * called. A null or empty brand id is labelled "Restart without Brand ID".
     */
    private static void restartApp(Activity activity, String brandId) {
        BaseActivity.finishAll();

        Globals.release();
        activity.finish();

        String caller = (brandId == null || brandId.isEmpty()) ? "Restart without Brand ID" : "Restart with Brand ID: " + brandId;
        RestartService.restart(activity.getApplicationContext(), caller);
    }

    public static boolean isPreviewModeEnabled() {
        return downloadInProgress;
    }

    /**
     * The current flags are captured before activateBrandFromNetwork applies the new options. On
     * failure, restoreInternalData puts them back. The "enabled" slot holds the from-deep-link
     * flag, matching applyOptions.
     */
    private static Single<ActivationData> requestBrandActivation(Activity activity, String brandId, ConsultationConfig options) {
        ConsultationConfig restoreOption = new ConsultationConfig.Builder()
                .setActivated(ConsultationModeUnit.isActivated())
                .setEnabled(ConsultationModeUnit.isFromDeepLink())
                .setPreviewMode(ConsultationModeUnit.isPreviewMode())
                .setTestBed(YMKNetworkAPI.isTestServer())
                .build();

        return Single.a((Callable) (Callable<SingleSource>) () -> activateBrandFromNetwork(options, brandId))
                .c((Consumer<ActivationData>) ConsultationModeUnit::saveActivationData)
                .d((Consumer<Throwable>) throwable -> restoreInternalData(restoreOption, throwable))
                .a(AndroidSchedulers.mainThread())
                .a((Function<ActivationData, SingleSource<? extends ActivationData>>) data -> updateLocaleAfterActivation(activity, data));
    }

    /**
     * The options, including the server, are applied before any request so the request uses the
     * chosen server. Unactivated options, or a test config that skips activation, fetch only the
     * brand setting, with an expired date of 0. Otherwise the activation response's expired date
     * is passed on to the brand setting request.
     */
    private static SingleSource activateBrandFromNetwork(ConsultationConfig options, String brandId) throws Exception {

        applyOptions(options);

        if (TestConfigHelper.getInstance().isBrandActivationSkipped() || !options.isActivated()) {
            logEvent("Test_Log", "preprocess internal data before request brand setting");

            return requestBrandSetting(brandId, 0L).e(expiredDate -> createActivationData(brandId, expiredDate));
        } else {
            return requestBrandActivationFromNetwork(brandId)
                    .a((Function) (Function<BrandActivationResponse, SingleSource>) response -> activateWithResponse(brandId, response))
                    .e((Function<Long, ActivationData>) expiredDate -> createActivationDataFromDate(brandId, expiredDate));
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

    private static void saveActivationData(ConsultationModeUnit.ActivationData data) throws Exception {
        QuickLaunchSettings.onActivationSucceeded();
    }

    private static void restoreInternalData(ConsultationConfig restoreOption, Throwable throwable) throws Exception {
        logEvent("Test_Log", "restore internal data before request brand setting");
        applyOptions(restoreOption);
        logEvent("Test_Log", "finish restore internal data before request brand setting");
    }

    /**
     * A ReplaySubject keeps the value it received. chooseLanguage may call back synchronously,
     * before the returned source is subscribed, and the data is still delivered.
     */
    private static SingleSource updateLocaleAfterActivation(Activity activity, ActivationData data) throws Exception {
        // Emits the activation data once a language has been chosen
        Subject<ActivationData> timer = ReplaySubject.d(1);
        logEvent("Test_Log", "finish request brand, start update locale");
        chooseLanguage(activity, () -> notifyLocaleReady(timer, data));
        return timer.j();
    }

    private static void notifyLocaleReady(Subject<ActivationData> timer, ActivationData data) {
        logEvent("Test_Log", "finish request brand, notify update locale ready");
        timer.onNext(data);
        timer.a();
    }

    /**
     * isEnabled() is stored as the from-deep-link flag. The server activation is awaited before
     * returning, so requests issued afterwards use the chosen server.
     */
    private static void applyOptions(ConsultationConfig options) {
        ConsultationModeUnit.setFromDeepLink(options.isEnabled());
        ConsultationModeUnit.setActivated(options.isActivated());
        ConsultationModeUnit.setPreviewMode(options.isPreviewMode());
        FutureHelper.await(options.getServer().activate(options.isActivated()));
    }

    /**
     * The expiredDate passed in is returned unchanged. The response is only validated and cached,
     * never read for a date.
     */
    private static Single<Long> requestBrandSetting(String brandId, long expiredDate) {
        logEvent("Test_Log", "start request brand setting using id " + brandId);

        return RequestBuilderHelper.buildBrandRequest(brandId)
                .send(NetworkSchedulers.get(), Schedulers.b())
                .e((ConsultationModeResponse response) -> validateBrandResponse(brandId, response))
                .e((ConsultationModeResponse response) -> returnExpiredDate(expiredDate, response));
    }

    /**
     * If the JSON cache cannot be set up, this throws BrandActivationFailedException with the
     * NOTFOUND message. The user then sees that text with no retry. On success the settings JSON
     * is saved before the response is returned.
     */
    private static ConsultationModeResponse validateBrandResponse(final String brandId, final ConsultationModeResponse response) throws Exception {
        logEvent("Test_Log", "finish request brand setting using id " + brandId);
        if (!setupJsonCache(response)) {
            logEvent("Test_Log", "finish request brand setting but failed to set up json cache");
            throw new ConsultationModeUnit.BrandActivationFailedException(BrandActivationResponse.errorMessage(YMKNetworkAPI.ResponseStatus.NOTFOUND, 0L, ""));
        } else {
            logEvent("Test_Log", "finish request brand before save json cache " + brandId);
            QuickLaunchSettings.setBrandSettingJson(buildSettingsJson());
            logEvent("Test_Log", "finish request brand after save json cache " + brandId);

            return response;
        }
    }

    private static Long returnExpiredDate(long expiredDate, ConsultationModeResponse response) throws Exception {
        logEvent("Test_Log", "finish request brand return expiredDate " + expiredDate);
        return expiredDate;
    }

    /**
     * ALWAYS_NETWORK here, since the expired date from this response drives activation.
     */
    private static Single<BrandActivationResponse> requestBrandActivationFromNetwork(String brandId) {
        final String deviceId = UMAUniqueID.getUniqueId(Globals.getContext());
        final String accessToken = QuickLaunchPreferenceHelper.getAccessToken();

        logEvent("Test_Log", "start request brand activation from network");
        return executeActivationRequest(new NetworkRequestFactory.BrandActivationRequest(brandId, deviceId, accessToken)
                .setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build());
    }

    /**
     * Unlike requestBrandActivationFromNetwork, no cache strategy is set, and nothing here waits
     * on or uses the result.
     */
    private static void requestBrandActivationDelayed(String brandId) {
        final String deviceId = UMAUniqueID.getUniqueId(Globals.getContext());
        final String accessToken = QuickLaunchPreferenceHelper.getAccessToken();

        logEvent("Test_Log", "start request brand activation delay one");
        executeActivationRequest(new NetworkRequestFactory.BrandActivationRequest(brandId, deviceId, accessToken).build()).a(RxUtils.noOp());
    }

    /**
     * A start time of 0 means no session is running. Repeated start() calls send one start event.
     * stop() sends an end event only after a start, then zeroes both times so the next start()
     * counts again.
     */
    public static final class SessionTimer {
        public static void start() {
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    /**
     * Defaults are an empty type and an empty list. getGuidList returns a read-only view, so
     * callers cannot change the stored list.
     */
    @KeepAnnotation
    public final static class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

    @KeepAnnotation
    public final static class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {

        }
    }
}
