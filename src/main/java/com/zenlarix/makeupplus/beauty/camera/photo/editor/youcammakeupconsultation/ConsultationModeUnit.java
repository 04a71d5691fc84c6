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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.app.AppInfoProvider;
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

import io.reactivex.e_2;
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

public class ConsultationModeUnit {

    public static final DateFormat dateFormat;

    /**
     * Starts at 1 and is only raised to 2 by updateMigration. It is volatile so a change is seen
     * across threads.
     */
    private static volatile int sMigration = 1;
    private static CameraMode sCameraMode = CameraMode.DEFAULT;
    private static final InputTextDialog ourBrandIdDialog;
    private static final List<BrandConfig> sBrandConfigs;
    private static boolean sFromDeepLink = false;
    private static Location gotLocation = null;
    private static boolean isBrandDownloading = false;
    private static JSONObject cachedBrandInfoJson = null;
    private static boolean sEnabled;

    /**
     * Moves the state to 2 once the server time reaches the sunset time (inclusive) or the local
     * time passes it (exclusive). Nothing here ever sets it back to 1.
     */
    public static void updateMigration(long nowTime, long serverTime, long sunsetTime) {
        //check migration status
        if (serverTime >= sunsetTime) {
            sMigration = 2;
        }
        if (nowTime > sunsetTime) {
            sMigration = 2;
        }

        logEvent("Test_Log", "serverTime: (" + serverTime + "), sunsetTime: " + sunsetTime + "(" + sunsetTime + "), current time:" + nowTime);
        logEvent("Test_Log", "sMigration: " + sMigration);
    }

    public static void markFromDeepLink() {
        sFromDeepLink = true;
    }

    public static boolean isDeepLinkMarked() {
        return sFromDeepLink;
    }

    public static void updatePreviewText(@NonNull final View topBar) {

        // On the test server the stored preview flag decides; elsewhere the trial expiry check
        // decides.
        final boolean isPreview = YMKNetworkAPI.isTestServer() ? isPreviewMode() : isTrialExpired();
        topBar.findViewById(R.id.consultation_mode_preview_text).setVisibility(QuickLaunchSettings.isConsultationModeEnabled() && isPreview ? View.VISIBLE : View.GONE);
    }

    private static void saveBuildInBrandId() {
        final VersionUtils.Version version = VersionUtils.parse(AppInfoProvider.getVersionName());
        // Major and minor are joined with no separator, e.g. version 5.12 is stored as "512".
        // isBuildInBrandSaved must build the id the same way to match.
        QuickLaunchSettings.setBuildInBrandId(String.valueOf(version.major) + version.minor);
    }

    private static boolean isBuildInBrandSaved() {
        final VersionUtils.Version version = VersionUtils.parse(AppInfoProvider.getVersionName());
        final String buildInBrandId = String.valueOf(version.major) + version.minor;
        final String savedBrandId = QuickLaunchSettings.getBuildInBrandId();
        // An empty stored id never counts as saved, even if the version would also give an empty
        // id.
        return !TextUtils.isEmpty(savedBrandId) && StringUtils.isEqual(buildInBrandId, savedBrandId);
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchSettings.isFromDeepLink();
    }

    public static void setFromDeepLink(boolean isFromDeepLink) {
        logErrorEvent("Test_Log", "setFromDeepLink " + isFromDeepLink, new NotAnError());
        QuickLaunchSettings.setFromDeepLink(isFromDeepLink);
    }

    public static boolean isActivated() {
        return QuickLaunchSettings.isActivated();
    }

    private static void setActivated(boolean isActivated) {
        logEvent("Test_Log", "setActivate " + isActivated);
        QuickLaunchSettings.setActivated(isActivated);
        if (isActivated) {
            // Only switching on records a new activation time. Switching off keeps the old one,
            // which isTrialExpired goes on reading.
            QuickLaunchSettings.setActivationTime(System.currentTimeMillis());
        }
    }

    public static void setCameraMode(CameraMode mode) {
        sCameraMode = mode;
    }

    public static boolean isShadeFinderMode() {
        return CameraMode.SHADE_FINDER == sCameraMode;
    }

    public static boolean isBrandChanged() {
        // This compares references, not contents, so a config equal in value to the default but
        // held in another instance still counts as changed.
        boolean r = BrandConfig.DEFAULT_SHADE_FINDER_CONFIG != getBrandConfig().getShadeFinderConfig();
        return r;
    }

    private static boolean isTrialExpired() {
        // The layout type is read as a number of days, e.g. 7 gives 604,800,000 ms after
        // activation. A brand without VIP enabled never expires.
        final long duration = TimeUnit.DAYS.toMillis(getBrandConfig().getLayoutType());
        final long activationTime = QuickLaunchSettings.getActivationTime();
        return getBrandConfig().isVipEnabled() && System.currentTimeMillis() > (activationTime + duration);
    }

    public static boolean isPreviewMode() {
        return QuickLaunchSettings.isPreviewMode();
    }

    public static void setPreviewMode(boolean isPreviewMode) {
        logErrorEvent("Test_Log", "setPreviewMode " + isPreviewMode, new NotAnError());
        QuickLaunchSettings.setPreviewMode(isPreviewMode);
    }

    public static boolean isEnabledByServer() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getBrandConfig().isSkipEditRoom();
    }

    /**
     * @return true in consultation mode when the brand config has a link
     */
    public static boolean hasServerLink() {
        // The button text is treated as the link, so an empty text means no link.
        return QuickLaunchSettings.isConsultationModeEnabled() && !TextUtils.isEmpty(getBrandConfig().getButtonText());
    }

    public static boolean isTryLooksLink() {
        final String url = getBrandConfig().getButtonText();

        if (QuickLaunchSettings.isConsultationModeEnabled() && !TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            final String host = uri.getHost();
            final List<String> pathSegments = uri.getPathSegments();

            boolean isMakeUpAction = false;
            // A link counts as a try-looks action when its host is the try-looks host, or when its
            // host is the action host and its first path segment matches the try-looks name
            // ignoring case.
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
        return QuickLaunchSettings.isConsultationModeEnabled() && !TextUtils.isEmpty(getBrandConfig().getPromoLabel());
    }

    /**
     * Don't show banner if the language setting is set
     *
     * @return true if the brand has a banner and the language is not set
     */
    public static boolean shouldShowBanner() {
        // The banner is hidden whenever a language setting exists, even when the brand has a
        // promotion label.
        return hasServerBanner() && !hasLanguageSetting();
    }

    public static boolean isCollagesEnabled() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getBrandConfig().isFlipCamDisabled();
    }

    public static boolean isTutorialEnabled() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getBrandConfig().isBeautifyHidden();
    }


    public static boolean isPendingRegistration() {
        return QuickLaunchSettings.isConsultationModeEnabled() && !getBrandConfig().isEditable();
    }

    public static boolean isBrandSetupEnabled() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getBrandConfig().isOnlineEnabled();
    }


    public static boolean isGuideEnabled() {
        return QuickLaunchSettings.isConsultationModeEnabled() && getBrandConfig().isShareEnabled();
    }

    public static boolean isBrandSupported(String brandId) {
        final List<String> supportedBrandList = getBrandConfig().getPatternNames();
        // A null or empty supported list always gives false.
        return QuickLaunchSettings.isConsultationModeEnabled() && !CollectionUtils.isEmpty(supportedBrandList) && supportedBrandList.contains(brandId);
    }


    /**
     * @return true if the brand's live categories do NOT contain HAIR_COLOR
     */
    public static boolean isHairColorAllowed() {
        return QuickLaunchSettings.isConsultationModeEnabled() && !getBrandConfig().getLiveCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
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

    public static void showAlreadyEnabledDialog(@NonNull final Activity activity, @Nullable final DialogInterface.OnClickListener listener) {
        if (!ActivityUtils.isValid(activity)) {
            return;
        }
        new w.dialogs.AlertDialog.AlertDialogBuilder(activity).withoutTitle().setMessageResId(R.string.business_error_already_enabled).setPositiveButton(R.string.dialog_Ok, listener).show();

    }

    public static void showBrandIdDialog(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support) {

        final String brandId = getBrandId();
        // Returns silently when the permission check fails or the activity cannot supply a support
        // FragmentManager.
        if (!PermissionChecker.check(activity).pass() || !(activity instanceof FragmentActivity)) {
            return;
        }

        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

        if (fm == null || fm.isDestroyed()) {
            return;
        }

        // One InputTextDialog instance is shared by every caller, so a second call while it is
        // still attached does nothing rather than stacking another dialog.
        if (ourBrandIdDialog.isAdded()) {
            return;
        }
        ourBrandIdDialog.setHintResId(R.string.brand_id_enter_hint);
        ourBrandIdDialog.setDefaultText(brandId);
        ourBrandIdDialog.setMaxLength(Integer.MAX_VALUE);
        ourBrandIdDialog.setPositiveTextResId(R.string.dialog_Ok);
        ourBrandIdDialog.setNegativeTextResId(R.string.dialog_Cancel);


        ourBrandIdDialog.setButtonListener(new InputTextDialog.InputTextListener() {
            @Override
            public boolean onPositiveClick(View v, String inputString) {
                // All whitespace is removed, not just trimmed, so " ab c " becomes "abc". When the
                // result equals the stored brand id, no request is sent.
                final String brandId = inputString.replaceAll("\\s+", "");
                final String oldBrandId = QuickLaunchSettings.getBrandId();
                if (!TextUtils.equals(brandId, oldBrandId)) {
                    final Activity finalActivity = activity;
                    final BaseFragmentActivity.Support finalSupport = support;
                    new NetworkRequestFactory.ChangeBrandRequest(oldBrandId, brandId)
                            .request()
                            .a(io.reactivex.a.b.a_2.a())
                            .a(resp -> onBrandCheckResult(finalActivity, finalSupport, brandId, resp),
                                    error -> onBrandCheckError(finalActivity, error));
                }
                return true;
            }

            // An available brand restarts with default options. Both an unavailable brand and a
            // network error show the same "already enabled" dialog.
            private void onBrandCheckResult(Activity activity, BaseFragmentActivity.Support support, String brandId, BrandCheckResponse resp) throws Exception {
                if (resp.isAvailable()) {
                    startWithDefaultOptions(activity, support, brandId);
                } else {
                    showAlreadyEnabledDialog(activity, null);
                }
            }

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

        ourBrandIdDialog.setDismissListener(null);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Any dialog left under the same tag is removed first.
        Fragment prev = fm.findFragmentByTag("HintInputTextDialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // Showing a fragment after its manager has saved state throws IllegalStateException, so in
        // that case no dialog is shown and the call returns quietly.
        if (!fm.isStateSaved()) {
            fragmentTransaction.addToBackStack(null);
            ourBrandIdDialog.show(fm, "HintInputTextDialog");
        }


    }

    /**
     * Throws RuntimeException when this is not a trial package or beautify is off, and also when
     * the trial is still running but the info dialog was already shown. Callers must catch it
     * rather than expect null.
     */
    public static AlertDialog showTrialDialog(@NonNull Activity activity, @Nullable DialogInterface.OnDismissListener listener) {
        if (!PackageUtils.isTrialPackage() || !getBrandConfig().isBeautifyEnabled()) {
            throw new RuntimeException("Not a trial");
        }

        final long expiryTime = getExpiryTime();

        // This uses the device's default locale and time zone, unlike the static UTC dateFormat.
        final String expiryDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expiryTime));

        AlertDialog r;
        // The comparison is strict, so at exactly the expiry instant the info dialog is still
        // chosen. The expired dialog cannot be cancelled or closed by touching outside, and it is
        // not limited to one showing.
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
            // The one-time flag is set when the dialog is actually shown, not when it is created.
            // A dialog that is built but never shown leaves the flag unset.
            dialog.setOnShowListener(di -> onTrialDialogShown(di));
            r = dialog;

        }


        return r;
    }

    private static void onTrialContactClicked(@NonNull Activity activity, DialogInterface dialogInterface, int i) {
        // This waits for the domain update before reading the init response. It is tied to the
        // activity's hang-up callback, and nothing opens when no contact URL is present.
        io.reactivex.u.a(YMKNetworkAPI.getUpdateDomainFuture())
                .b(io.reactivex.f.a_2.b())
                .a(RxHangUpSingle.create(ActivityUtils.hangUpCallback(activity)))
                .a(io.reactivex.a.b.a_2.a())
                .a(RxUtils.subscriber(s -> openUrl(activity, s)));
    }

    private static void openUrl(Activity activity, String s) throws Exception {
        final InitResponse resp = YMKInitDomainHandler.getInitResponse();
        if (resp != null && resp.getBusinessInfo() != null && !TextUtils.isEmpty(resp.getBusinessInfo().contactUsUrl)) {
            IntentHelper.openWebPage(activity, resp.getBusinessInfo().contactUsUrl, false);
        }
    }

    private static void onTrialDialogShown(DialogInterface dialogInterface) {
        QuickLaunchSettings.setTrialDialogShown();
    }

    /**
     * Production gets flagFour on with flagTwo and the test bed off, and the test server gets the
     * reverse. The enabled flag is always false.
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
     * Delegates with an empty brand id.
     */
    public static io.reactivex.a_2 enterConsultationMode(@NonNull Activity activity) {

        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        String buildInBrandID = "";

        return enterConsultationModeWithBrand(activity, buildInBrandID);
    }

    public static io.reactivex.a_2 enterConsultationModeWithBrand(@NonNull Activity activity, String brandId) {
        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        // When consultation mode is already enabled, this completes at once and sends no request.
        if (QuickLaunchSettings.isConsultationModeEnabled()) {
            Log.debug("Test_Log", "already in Consultation mode");
            return io.reactivex.a_2.b();
        }
        Log.debug("Test_Log", "start get supported country");
        return requestBrandActivation(activity, brandId, buildTrialOptions())
                .c(r -> saveBrandInfo(r))
                .g(e -> toActivationError(e))
                .e();
    }

    private static void saveBrandInfo(ActivationData r) throws Exception {

        Log.debug("Test_Log", "finish request brand, start clearAndSetConsultationData");
        clearAndSetConsultationData(r.brandId, r.timestamp);
    }

    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER
    }

    @KeepAnnotation
    static public final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }
    }

    private static final class CollageItem {
        @NonNull
        private final String guid;
        @NonNull
        private final String itemType;

        private CollageItem(@NonNull JSONObject r) {
            // optString returns "" for a missing key, so these fields are never null.
            guid = r.optString("guid");
            itemType = r.optString("itemType");
        }

        /**
         * Check if the item is a collages or not.
         *
         * @return true if the item is a collages.
         */
        private boolean isCollage() {
            // The match is exact and case-sensitive.
            return TextUtils.equals("Collages", itemType);
        }

    }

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

    private static final class CategoryGroup {
        private final int count;
        private final List<e_2> items;

        private CategoryGroup(int count, @NonNull List<e_2> items) {
            this.count = count;
            // Throws NullPointerException at construction when items is null.
            this.items = Objects.requireNonNull(items);
        }
    }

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
            // Callers get a read-only view and cannot change the list through it.
            return Collections.unmodifiableList(guidList);
        }
    }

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

    private static final class ActivationData {
        private final String brandId;
        private final long timestamp;


        private ActivationData(String brandId, long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }
    }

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

        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isFlagFour() {
            return flagFour;
        }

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

        }

    }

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


    public static final class SessionTimer {
        public static void start() {
            // A start time of 0 means no session is running. Repeated starts send only one start
            // event until stop resets it.
            if (SessionStartEvent.getStartTime() == 0) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            if (SessionStartEvent.getStartTime() > 0) {
                // The end event is sent before the start times are cleared, so it goes out while
                // they are still set.
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0);
                SessionStartEvent.setStartNanoTime(0);
            }
        }
    }

    public static class NoFaceIdleHelper {
        /**
         * Read once when the singleton is created, so a later brand change does not alter it. A
         * value of 0 disables the helper.
         */
        private final int idleSeconds = getBrandConfig().getToleranceTime();
        private final Runnable idleRunnable = this::onIdleTimeout;
        private boolean running;

        private NoFaceIdleHelper() {
        }

        /**
         * Ends the session and marks the helper idle, so isEnabled becomes true again when
         * idleSeconds is non-zero.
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

        public boolean isEnabled() {
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            new ToastUtils.ToastBuilder().message("NoFaceIdleHelper.start()").longDuration().build().show();
            // Any pending timeout is cancelled first, so calling start again restarts the
            // countdown instead of queueing a second one.
            stop();
            running = true;
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(idleRunnable);
        }

        private static final class NoFaceIdleHelperHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    static {
        // A shared formatter fixed to UTC, so the same instant always formats the same on every
        // device, e.g. epoch 0 gives "1970/01/01 00:00:00".
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ourBrandIdDialog = new InputTextDialog();
        sBrandConfigs = new ArrayList<>();
        sEnabled = true;
    }

}
