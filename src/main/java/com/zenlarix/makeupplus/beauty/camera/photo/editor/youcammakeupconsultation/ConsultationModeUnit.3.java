package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.ThumbnailDownloadTasks;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.CacheProviders;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.e_2;
import io.reactivex.functions.Function;
import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /** Downloads all of the files of consultation mode. */
    public static Completable downloadFiles(Activity activity, DownloadProgressDialog dialogBuilder, boolean showNotifyDialog) {
        return new DownloadCoordinator(activity, dialogBuilder, showNotifyDialog).start();
    }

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

    private static volatile int sessionState = 1;


    private static JSONObject cachedConfig;

    public static class LookPromotion {

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * optString gives an empty string, not null, for a missing key, so every field is
         * non-null.
         */
        LookPromotion(JSONObject object) {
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
     * Singleton created on the first getInstance call. idleSeconds is read from the brand config
     * current at that moment and is not read again.
     */
    public static class NoFaceIdleHelper {
        private final int idleSeconds;
        private final Runnable idleRunnable;
        private boolean running;

        private NoFaceIdleHelper() {
            idleSeconds = ConsultationModeUnit.getCurrentBrandConfig().getToleranceTime();
            idleRunnable = () -> onIdleTimeout();
        }

        private void onIdleTimeout() {
            SessionTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return NoFaceIdleHelper.Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * A tolerance time of zero disables the idle timeout. Also false while a countdown is
         * already pending.
         */
        public boolean isEnabled() {
            return idleSeconds != 0 && (!isRunning());
        }

        /**
         * Cancels any pending countdown first, so at most one idle callback is queued. If stop is
         * not called within idleSeconds, the session timer is stopped.
         */
        public void start() {
            new ToastUtils.Builder().text("NoFaceIdleHelper.start()").shortDuration().build().show();
            stop();
            running = true;
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(idleRunnable);
        }

        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();

        }

    }

    private static final class CategoryGroup {

        private final int count;

        private final List<e_2> items;

        private CategoryGroup(int count, List<e_2> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }

    }

    /**
     * getServer chooses TEST_BED when testBed is set and PRODUCTION otherwise.
     */
    public static final class ConsultationConfig {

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

        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isFlagFour() {
            return flagFour;
        }

        public static final class Builder {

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

        }

    }

    private static final class ActivationData {

        private final String brandId;

        private final long timestamp;

        private ActivationData(String brandId, long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }

    }

    /**
     * Thrown when we failed to activate the brand.
     */
    private static final class BrandActivationFailedException extends RuntimeException {

        private BrandActivationFailedException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Uses the generic network error message as the detail and keeps the original failure as
         * the cause.
         */
        private BrandActivationFailedException(Throwable throwable) {
            super(getNetworkErrorMessage(), throwable);
        }

    }

    /**
     * Runs only after the activation request succeeds. The status is saved first, then any
     * response with a non-empty error message is rejected, and only then is the brand marked
     * activated, so a failing response never reaches saveActivation.
     */
    private static Single<BrandActivationResponse> handleActivationResponse(Single<BrandActivationResponse> single) {
        return single.e(new Function<BrandActivationResponse, BrandActivationResponse>() {
            @Override
            public BrandActivationResponse apply(BrandActivationResponse resp) throws Exception {
                logDebug("Test_Log", "finish request brand activation, start check activation status");
                checkStatus(resp);
                logDebug("Test_Log", "finish request brand activation, start check activation error message");
                checkErrorMessage(resp);
                logDebug("Test_Log", "finish request brand activation success");
                return resp;
            }

            private void checkStatus(BrandActivationResponse resp) {
                // OK and EXPIRED both save the expiry date and clear the blocking flag. NOTFOUND,
                // EXCEEDLIMITATION and NOTALLOWED set the blocking flag. Any other status throws
                // StatusErrorException, so a new status value must be handled here or it fails the
                // whole chain.
                switch (resp.getStatus()) {
                    case OK:
                    case EXPIRED:
                        long expiredDate = resp.getExpiredDate();
                        logDebug("Test_Log", "setExpiredDate:" + expiredDate);
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.setExpiredDate(expiredDate);
                        logDebug("Test_Log", "setBlockingActivation:false");
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBlockingActivation(false);
                        break;
                    case NOTFOUND:
                    case EXCEEDLIMITATION:
                    case NOTALLOWED:
                        logDebug("Test_Log", "setBlockingActivation:true");
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBlockingActivation(true);
                        break;
                    default:
                        throw new YMKNetworkAPI.StatusErrorException();
                }
            }

            // Runs after checkStatus, so the blocking flag and expiry date are already saved in
            // the preferences even when this throws.
            private void checkErrorMessage(BrandActivationResponse resp) {
                String errorMessage = BrandActivationResponse.getErrorMessage(resp.getStatus(), resp.getExpiredDate(), resp.getMessage());

                if (!TextUtils.isEmpty(errorMessage)) {
                    throw new BrandActivationFailedException(errorMessage);
                }
            }
        }).e(resp -> saveActivation(resp));
    }

    private static BrandActivationResponse saveActivation(BrandActivationResponse resp) throws Exception {
        setActivated(true);
        logDebug("Test_Log", "finish request brand activation success, complete save activate data");
        return resp;
    }

    private static SingleSource<Boolean> checkLastDownloadStatus() {
        return Single.c(ConsultationModeUnit::readLastDownloadStatus);
    }

    private static Boolean readLastDownloadStatus() throws Exception {
        logDebug("Test_Log", "start check last download status");
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isLastDownloadSucceeded();
    }

    /**
     * Fails at once when no brand id is saved. Otherwise it fetches the brand settings and decides
     * from the first consultation mode whether a refresh is needed.
     */
    private static Single<Boolean> checkBrandSettingUpdate() {
        logDebug("Test_Log", "start check brand setting for update");
        String savedBrandId = QuickLaunchPreferenceHelper.QuickLaunchSettings.getBrandId();
        if (TextUtils.isEmpty(savedBrandId)) {
            return Single.b(new RuntimeException("Brand Id is empty!"));
        }
        logDebug("Test_Log", "start getBrandSettingsTaskBuilder");
        return RequestBuilderHelper.buildBrandRequest(savedBrandId)
                .build(NetworkSchedulers.network(), io.reactivex.f.a_2.b())
                .e(new Function<ConsultationModeResponse, Pair<Boolean, ConsultationModeResponse>>() {
                    @Override
                    public Pair<Boolean, ConsultationModeResponse> apply(ConsultationModeResponse result) {
                        logDebug("Test_Log", "finish getBrandSettingsTaskBuilder");
                        List<BrandConfig> consultationModes = result.getConsultationModes();
                        if (!CollectionUtils.isEmpty((Collection<?>) consultationModes)) {
                            // Only the first consultation mode's timestamp is compared. The result
                            // is also stored in downloadInProgress, which the empty-list path
                            // below leaves unchanged.
                            downloadInProgress = isNewer(consultationModes.get(0).getTimestamp());

                            logDebug("Test_Log", "finish check brand setting update , need update " + downloadInProgress);
                            return Pair.create(downloadInProgress, result);
                        }
                        logDebug("Test_Log", "finish check brand setting update , need update " + false);
                        return Pair.create(false, result);
                    }

                    // Only a strictly newer timestamp counts. An equal one means no update. With
                    // no saved settings, the comparison is against the default config's timestamp.
                    private boolean isNewer(long timestamp) {
                        return timestamp > getCurrentBrandConfig().getTimestamp();
                    }
                })
                .a(pair -> updateIfNeeded(pair));
    }

    /**
     * pair.first must be non-null or requireNonNull throws. On an update, the old files are
     * deleted before the new settings are saved, and the result is true. Otherwise the result is
     * false and nothing on disk or in memory changes.
     */
    private static SingleSource updateIfNeeded(Pair<Boolean, ConsultationModeResponse> pair) throws Exception {
        Boolean shouldUpdate = Objects.requireNonNull(pair.first);
        ConsultationModeResponse response = pair.second;
        if (shouldUpdate) {
            logDebug("Test_Log", " need update start delete old files");
            return deleteOldFiles()
                    .b(Completable.a((Runnable) () -> {
                        saveBrandSetting(response);
                    }))
                    .a(true);
        } else {
            logDebug("Test_Log", "don't need update");
            return Single.b(false);
        }
    }

    /**
     * applyBrandSettings runs first so getCachedConfig returns the new JSON when it is saved. If
     * the response has no consultation modes, the cache is left unchanged and the previous config
     * is written back. A null response skips saving but still logs completion.
     */
    private static void saveBrandSetting(ConsultationModeResponse response) {
        logDebug("Test_Log", "after delete old files, start save brand setting to json");
        if (response != null) {
            applyBrandSettings(response);
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setBrandSettings(getCachedConfig());
        }
        logDebug("Test_Log", "finish save brand setting to json");
    }

    /**
     * The GUIDs come from the current config while it is still the old one. This makes the
     * outgoing brand's look how-to files the ones deleted, so it must run before saveBrandSetting
     * replaces the config.
     */
    private static Completable deleteOldFiles() {
        List<ConsultationModeUnit.LookPromotion> promotionList = getCurrentBrandConfig().getLookHowToList();
        List<String> guids = new ArrayList<>();
        for (ConsultationModeUnit.LookPromotion promotion : promotionList) {
            guids.add(promotion.getGuid());
        }
        logDebug("Test_Log", "create delete file completable");
        return Completable.b(
                ImmutableList.of(
                        ConsultationBannerUnit.deleteFiles(),
                        ConsultationWebPageUnit.deleteFiles(),
                        ConsultationLookHowToUnit.deleteFiles(guids),
                        ConsultationCustomerLogoUnit.deleteFiles(),
                        ConsultationBrandFiles.deleteFiles(),
                        ConsultationFilterUnit.deleteFiles(),
                        ConsultationCollageUnit.deleteFiles(),
                        clearCachesCompletable()
                )
        );
    }

    private static Completable clearCachesCompletable() {
        return Completable.a((Runnable) () -> {
            clearCaches();
        });
    }

    private static final List<ConsultationModeUnit.BrandConfig> sessions = new ArrayList<>();

    private static boolean downloadInProgress = false;

    /**
     * With no consultation modes, returns false and leaves both the cached JSON and the sessions
     * untouched. Otherwise it replaces both together so they describe the same settings.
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
     * Clears the list and then copies into it, so the list keeps its own copy of the elements.
     * Passing sessions itself would leave it empty.
     */
    private static void setSessions(List<ConsultationModeUnit.BrandConfig> newSessions) {
        sessions.clear();
        sessions.addAll(newSessions);
    }

    /**
     * Loads in this order: the in-memory JSON, then the saved preferences. If neither exists,
     * sessions stays empty. This only runs while sessions is empty, so a parse that yields no
     * configs is retried on every call.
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
     * Never returns null. With no sessions it returns BrandConfig.DEFAULT_INSTANCE, which
     * isDefault detects.
     */
    public static BrandConfig getCurrentBrandConfig() {
        loadSessionsIfNeeded();
        if (sessions.isEmpty()) {
            return BrandConfig.DEFAULT_INSTANCE;
        }
        return sessions.get(0);
    }

    /**
     * Compares by identity, so a parsed config with the same values as the default is not treated
     * as default.
     */
    public static boolean isDefault(BrandConfig brandConfig) {
        return (brandConfig == BrandConfig.DEFAULT_INSTANCE);
    }

    /**
     * If the file cannot be created, returns a future that has already failed. Otherwise the
     * future completes from the upload callbacks: with originalUrl on success, or an
     * IllegalStateException for a null result or an error code.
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

    public static Single<Uri> uploadPhoto(File file) {
        return new NetworkRequestFactory.FileUploadRequest(file)
                .build()
                .e(response -> toUri(response));
    }

    private static Uri toUri(BrandResponseMapper response) throws Exception {
        return Uri.parse(response.getUrl());
    }

    /**
     * Fails the future at once when the QR endpoint is not configured. The photo URI's text is
     * appended as-is after "?url=". URI.create throws IllegalArgumentException if the combined
     * string is not a valid URI.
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
                .a(file -> onQrCodeDownloaded(future, file), error -> onQrCodeDownloadFailed(future, error));

        return future;
    }

    private static void onQrCodeDownloaded(SettableFuture<Uri> future, File file) throws Exception {
        Log.debug("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
        // The future receives the local file path wrapped as a Uri, not a remote URL.
        future.set(Uri.parse(file.getPath()));
    }

    private static void onQrCodeDownloadFailed(SettableFuture<Uri> future, Throwable error) throws Exception {
        Log.e("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", error);
        future.setException(error);
    }

    /**
     * Does nothing when no session has started. Stopping the idle helper removes its pending
     * callback before the session ends.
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
     * Needs both the config flag and the downloaded web page file on disk.
     */
    public static boolean hasWebPage() {
        return getCurrentBrandConfig().uiWebPage && ConsultationWebPageUnit.getWebPageFile() != null && ConsultationWebPageUnit.getWebPageFile().exists();
    }

    private static boolean initialized = false;

    public static void setInitialized(boolean initialized) {
        ConsultationModeUnit.initialized = initialized;
    }

    /**
     * True only when the preference says consultation mode and setInitialized(true) has been
     * called since the process started.
     */
    public static boolean isInitialized() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() && initialized;
    }

    /**
     * Does nothing unless the permission check passes. Otherwise it resets initialized to false
     * and, when fine location is not granted, shows a dialog with no follow-up action.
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
     * A start time of 0 means no session is open. start is ignored while a session is open and
     * stop is ignored when none is, so repeated calls send at most one start and one end event per
     * session. The wall-clock and nano start times are set and reset together.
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
     * Acts only in consultation mode and when the permission check passes. With no action URL it
     * opens the main activity. If launching the action URL throws, the error is logged and the
     * unsupported-deeplink dialog is shown.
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
                    IntentHelper.startMainActivity((Context)activity);
                }
                return;
            }
        }
    }

    private static void dismissDialog(DialogInterface dialog, int button) {
        dialog.dismiss();
    }
}
