package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.UMA;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHeartbeatEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PeriodicTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuItemLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.LocaleFormatter;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.SessionIdProvider;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.WindowUtils;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.u;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {

    /**
     * Button settings of a look, read from its JSON description.
     */
    public static class LookPromotion {
        @NonNull private final String guid;
        @NonNull private final String lookButtonType;
        @NonNull private final String lookButtonLink;
        @NonNull private final String promotionButtonThumbnail;
        @NonNull private final String promotionButtonLink;

        LookPromotion(@NonNull JSONObject o) {
            this.guid = o.optString("guid");
            this.lookButtonType = o.optString("lookButtonType");
            this.lookButtonLink = o.optString("lookButtonLink");
            this.promotionButtonThumbnail = o.optString("promotionButtonThumbnail");
            this.promotionButtonLink = o.optString("promotionButtonLink");
        }

        @NonNull
        public String getGuid() {
            return guid;
        }

        @NonNull
        public String getLookButtonType() {
            return lookButtonType;
        }

        @NonNull
        public String getLookButtonLink() {
            return lookButtonLink;
        }

        @NonNull
        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        @NonNull
        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    /**
     * Sends the session start and end events and keeps the session start time.
     */
    public static final class SessionTimer {
        public static void start() {
            // Start time 0 means no session is open; only then are both clocks recorded and a
            // start event sent, so repeated calls send one start event until stop() runs.
            if (SessionStartEvent.getStartTime() == 0) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());

                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            // Nothing is sent unless a session is open. The times are reset to 0 only after the
            // end event is sent, and that reset is what lets the next start() open a new session.
            if (SessionStartEvent.getStartTime() > 0) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0);
                SessionStartEvent.setStartNanoTime(0);
            }
        }
    }

    /**
     * A brand id together with a time value.
     */
    private static final class ActivationData {
        @NonNull private final String brandId;
        private final long timestamp;

        private ActivationData(@NonNull String brandId, long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }
    }

    /**
     * A count together with a list of completable sources.
     */
    private static final class CategoryGroup {
        private final int count;
        @NonNull private final List<CompletableSource> items;

        private CategoryGroup(int count, @NonNull List<CompletableSource> items) {
            this.count = count;
            // A null list fails here with NullPointerException.
            this.items = Objects.requireNonNull(items);
        }
    }

    /**
     * Shade finder mapping, filled in by deserialization.
     */
    @KeepAnnotation
    public static final class ShadeFinderConfig {
        /**
         * This starts as an immutable empty map, so code that finds it unfilled must not add to
         * it.
         */
        @NonNull private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {}
    }

    /** Current migration stage: 0, 1 or 2. */
    private static volatile int sessionState = 1;

    /**
     * Formats year/month/day, then hours:minutes:seconds on a 24-hour clock, in the default locale
     * and time zone.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Returns true whenever the permission and banner checks pass, including when offline and only
     * the retry dialog is shown. Returns false, showing nothing, when either check fails.
     */
    public static boolean openConsultation(@NonNull Activity activity) {
        if (PermissionChecker.check(activity).pass() && shouldShowBanner()) {
            if (YMKNetworkAPI.isNetworkConnected()) {
                final Uri uri = Uri.parse(getBrandConfig().getPromoLabel());
                // umaId and isActive are added to the promo label's query. If the label already
                // has a query, they follow its existing parameters.
                final String url = uri.buildUpon().appendQueryParameter("umaId", UMAUniqueID.getUniqueId(AppContext.getContext())).appendQueryParameter("isActive", Boolean.toString(isActivated())).build().toString();
                openActionUrl(activity, url, true);
                // Only a LauncherActivity is finished after the URL is opened. Other activities
                // stay.
                if (activity instanceof LauncherActivity) {
                    activity.finish();
                }
            } else {
                // Retry re-runs the whole method, permission and banner checks included.
                new AlertDialog.AlertDialogBuilder(activity).withoutTitle().setMessage(R.string.network_not_available).setPositiveButton(R.string.more_retry, (d, w) -> retryOpenConsultation(activity, d, w)).show();
            }
            return true;
        }
        return false;
    }

    private static void retryOpenConsultation(@NonNull Activity activity, @NonNull DialogInterface d, @SuppressWarnings("unused") int w) {
        // The old dialog is dismissed first, so a retry that is still offline shows one new dialog
        // rather than two.
        d.dismiss();
        openConsultation(activity);
    }

    public static boolean isQuickLaunchReady() {
        return QuickLaunchSettings.isEnabled() && ConsultationState.isReady();
    }

    public static boolean isBrandActive() {
        // Compare mode counts only while quick launch is enabled.
        return QuickLaunchSettings.isEnabled() && getBrandConfig().isCompareModeEnabled();
    }

    /**
     * Check the QuickLaunch function is enabled or not.
     */
    public static boolean isBrandReady() {
        // Besides both flags, this needs a filter path. A null or empty path makes it false.
        return QuickLaunchSettings.isEnabled() && getBrandConfig().isTryOnEnabled() && !TextUtils.isEmpty(FilterDownloader.getFilterPath());
    }

    public static boolean isLaunchTimeReached() {
        // A launch time of 0 or less means none is set. Otherwise the time counts as reached only
        // once the current time is strictly past it.
        return QuickLaunchSettings.getLaunchTime() > 0 && System.currentTimeMillis() > QuickLaunchSettings.getLaunchTime();
    }

    /**
     * Check the QuickLaunch function is launch.
     */
    public static boolean shouldLaunchNow() {
        // A pending launch counts even before the launch time is reached.
        return isLaunchTimeReached() || QuickLaunchSettings.isLaunchPending();
    }

    @Nullable
    public static String getPreferredBrandId() {
        // The user's brand id wins. An empty one falls back to the default id, which may itself be
        // empty or null.
        String ret = QuickLaunchSettings.getUserBrandId();
        if (TextUtils.isEmpty(ret)) {
            ret = QuickLaunchSettings.getDefaultBrandId();
        }
        return ret;
    }

    public static void logEvent(String brandMsg, @NonNull String subMsg) {
        Log.debug(brandMsg, subMsg);
        ConsultationLogger.log(brandMsg, subMsg);
        VideoConsultationUtility.log(brandMsg, subMsg);
    }

    public static void logErrorEvent(@NonNull String tag, @NonNull String msg, @NonNull Throwable e) {
        Log.debug(tag, msg, e);
        ConsultationLogger.log(tag, msg, e);
        // The video log gets the message and the throwable's text joined by ":".
        VideoConsultationUtility.log(tag, msg + ":" + e);
    }

    public static void logError(@NonNull String brandMsg, @NonNull String subMsg, @NonNull Throwable throwable) {
        Log.e(brandMsg, subMsg, throwable);
        // Unlike logErrorEvent, this writes to two sinks and leaves out the video consultation
        // log.
        ConsultationLogger.logError(brandMsg, subMsg, throwable);
    }

    public static Collection<String> getBrandNames() {
        List<String> additionalLangs = getBrandConfig().getAdditionalLangs();
        final Collection<String> returnedLangs = Lists.newArrayList();
        for (String lang : additionalLangs) {
               returnedLangs.add(LocaleFormatter.format(LocaleHelper.parse(lang)));
        }

        // Each additional language is parsed and reformatted. With none, the single value from
        // SessionIdProvider is returned instead.
        return CollectionUtils.isEmpty(returnedLangs)
                ? Collections.singleton(SessionIdProvider.get())
                : returnedLangs;
    }

    /**
     * Return the mode name for the palette, or an empty string for a custom SKU.
     */
    public static String getModeLabel(BeautyMode mode, SkuUnit2.PaletteHolder okChiptData) {
        String modeName = "";
        // A custom SKU has no lookup entry, so its name stays an empty string.
        if (!okChiptData.isCustomSku()) {
            final SkuItemLookup item = SkuItemLookup.resolve(mode, okChiptData.getSkuGuid());
            modeName = item.getName();
        }
        return modeName;
    }

    /**
     * Return the shade name mapped to the pattern, or an empty string.
     */
    public static String getShadeLabel(SkuUnit2.PatternHolder okChiptData) {
        Map<String, String> map = getBrandConfig().getPatternNameMap();
        String shadeName = "";
        // An empty map or a missing pattern guid gives an empty string. A guid that is present
        // with a null value gives null.
        if (!CollectionUtils.isEmpty(map) && map.containsKey(okChiptData.getPatternGuid())) {
            shadeName = map.get(okChiptData.getPatternGuid());
        }
        return shadeName;
    }

    @NonNull
    public static u<String> uploadImageForAi(@NonNull String localPath) {
        File photo = new File(localPath);
        // A missing file is only logged. No upload request is created for it.
        if (!photo.exists()) {
            Log.debug("ConsultationModeUnit", "UploadForAI localPath file doesn't exist");
            return u.b("");
        }
        return new NetworkRequestFactory.FileUploadRequest2(photo).send().e(BrandResponseMapper::toResultString);
    }

    public static Completable sendBrandUsage() {
        String brandId = getBrandId();
        String language = getLanguage();
        // The request is skipped when the brand id or language is empty, or when there is no
        // network.
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(language) || !YMKNetworkAPI.isNetworkConnected()) {
            return Completable.b();
        }

        NetworkRequestFactory.BrandActivationRequest request = new NetworkRequestFactory.BrandActivationRequest(brandId, language);
        // ALWAYS_NETWORK makes every call reach the server rather than reuse a cached activation
        // response.
        return request.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).send().e().f();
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
        // Nothing happens without a brand id, when not activated, or once isDeepLinkMarked is
        // true. Both branches below end with markFromDeepLink.
        if (TextUtils.isEmpty(brandId) || !isActivated() || isDeepLinkMarked()) {
            return Completable.b();
        }

        logEvent("Test_Log", "activateBrandAtLaunch");
        // Immediate path: the success and error handlers both only hide the progress indicator, so
        // it is hidden whichever way the request ends.
        if (shouldLaunchNow()) {
            return requestBrandActivationFromNetwork(brandId)
                    .a(AndroidSchedulers.a())
                    .d((Throwable e) -> onActivationError(activity, e))
                    .c((Consumer<BrandActivationResponse>) item -> onActivationSuccess(activity, item))
                    .a(Schedulers.b())
                    .b((Action) ConsultationModeUnit::markFromDeepLink)
                    .e()
                    .f();
        } else {
            // Delayed path: the activation is handed off, and the mark is chained right away
            // without waiting for it.
            requestBrandActivationDelayed(brandId);
            return Completable.a((Action) ConsultationModeUnit::markFromDeepLink)
                    .b(Schedulers.b());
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
        return Completable.a((Runnable) ConsultationModeUnit::syncBrandConfig).b(AndroidSchedulers.a());
    }

    private static void syncBrandConfig() {
        final BrandConfig brandConfig = getBrandConfig();
        // Both the window index and the callback come from the same config instance read here.
        final WindowUtils.Request listener = new WindowUtils.Request.Builder().setIndex(brandConfig.brandIndex).setCallback(new ConsultationModeUnit.BrandSyncCallback(brandConfig)).build();
        WindowUtils.execute(listener);
    }

    /**
     * Initialize the Consultation data and settings.
     * @return The CompletableSource instance of the sequence of some init methods.
     */
    public static CompletableSource initConsultation() {
        // The API key update runs before the periodic tasks are registered.
        return Completable.a((Action) ConsultationModeUnit::resetApiKey)
                .b(Completable.a((Action) ConsultationModeUnit::registerPeriodicEvents));
    }

    private static void resetApiKey() throws Exception {
        Log.debug("ConsultationModeUnit", "Api key changed because of enter CM");
        CLFlurryAgentHelper.updateApiKey();
    }

    private static void registerPeriodicEvents() throws Exception {
        Log.debug("ConsultationModeUnit", "register PeriodicalEventSender");
        // The two tasks use different units. The event sender's period is the brand default
        // timeout in milliseconds, while the device check interval is in minutes.
        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTask.Builder(new PeriodicTask.Task("PeriodicalEventSender", ConsultationModeUnit::flushUmaEvents)
                , getBrandConfig().getDefaultTimeout(), TimeUnit.MILLISECONDS).build());

        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTask.Builder(new PeriodicTask.Task("PeriodicalDeviceStatusChecking", StatusMonitor::checkDeviceStatus)
                , Integer.valueOf(TestConfigHelper.getInstance().getDeviceCheckInterval())
                , TimeUnit.MINUTES).build());
    }

    private static void flushUmaEvents() {
        Log.debug("PeriodicalEventSender", "UMA.flush");
        // Order: heartbeat FLUSH event, a 500 ms pause, then UMA.flush. The pause blocks this
        // task's thread. If the sleep throws, it is logged and the flush still runs.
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
        // No prompt when the target app is already installed or quick launch is disabled.
        if (PackageUtils.isTargetAppInstalled() || !QuickLaunchSettings.isEnabled()) {
            return;
        }

        DialogInterface.OnClickListener goToMarket = (dialog, which) -> openStoreListing(activity, dialog, which);
        // Stage 0 shows nothing here. Stage 1 shows the dialog only while the built-in brand is
        // unsaved. Stage 2 shows a dialog on every call that cannot be cancelled and offers only
        // the download button. Any other stage shows nothing.
        switch (sessionState) {
            case 0:
                break;
            case 1:
                if (!isBuildInBrandSaved()) {
                    AlertDialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                            .setTitle(R.string.migration_dialog_title)
                            .setPositiveButton(R.string.common_download_now, goToMarket)
                            .setNegativeButton(R.string.common_next_time, (d, w) -> onDialogButtonClicked(d, w))
                            .setMessage(R.string.migration_dialog_message_during)
                            .setCancelable(false)
                            .create();

                    // The built-in brand id is saved when the dialog appears, not when a button is
                    // pressed, so choosing "next time" still stops the stage 1 dialog from showing
                    // again.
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

    /**
     * Both listeners open the same store listing and ignore the button index.
     */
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
        // Unlike promptMigration, quick launch being disabled does not stop this. Stage 0 asks for
        // a brand id. Stages 1 and 2 show the same dialog, which can be cancelled.
        if (PackageUtils.isTargetAppInstalled()) {
            return;
        }

        switch (sessionState) {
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

    public static final class ConsultationConfig {
        private final boolean enabled;
        private final boolean flagTwo;
        private final boolean testBed;
        private final boolean flagFour;

        /**
         * The builder's values are copied, so changing the builder afterwards does not affect a
         * built config.
         */
        private ConsultationConfig(@NonNull Builder builder) {
            this.enabled = builder.enabled;
            this.flagTwo = builder.flagTwo;
            this.testBed = builder.testBed;
            this.flagFour = builder.flagFour;
        }

        private boolean isEnabled() {
            return this.enabled;
        }

        private boolean isFlagTwo() {
            return this.flagTwo;
        }

        @NonNull
        private Server getServer() {
            // testBed false selects the production server.
            return this.testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isFlagFour() {
            return this.flagFour;
        }

        /**
         * Every flag left unset stays false.
         */
        public static final class Builder {
            private boolean enabled;
            private boolean flagTwo;
            private boolean testBed;
            private boolean flagFour;

            @NonNull
            public Builder setEnabled(boolean enableTrig2) {
                this.enabled = enableTrig2;
                return this;
            }

            @NonNull
            public Builder setFlagTwo(boolean flagTwo) {
                this.flagTwo = flagTwo;
                return this;
            }

            @NonNull
            public Builder setTestBed(boolean useTest) {
                this.testBed = useTest;
                return this;
            }

            @NonNull
            public Builder setFlagFour(boolean compareNewRed) {
                this.flagFour = compareNewRed;
                return this;
            }

            @NonNull
            public ConsultationConfig build2() {
                return new ConsultationConfig(this);
            }
        }
    }

    public static u<String> getCustomerLogoUrl() {
        // Needs a logged-in user whose uniqueId is non-empty. Otherwise the result carries a
        // RuntimeException instead of a request.
        if (AccountManager.getUserInfo() != null && !StringUtils.isEmpty(AccountManager.getUserInfo().uniqueId)) {
            return new NetworkRequestFactory.GetSingleItemRequest(AccountManager.getUserInfo().uniqueId)
                    .send().e(new Function<BrandListResponse, String>() {
                @Override
                public String apply(BrandListResponse result) throws Exception {
                    return writeBrandListPage(result);
                }

                // The production flag only switches the Server parameter between "production" and
                // "testbed". Activate is always "false".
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

                // String.valueOf turns a null field into the text "null". htmlEncode escapes
                // markup characters so brand text cannot break the table.
                private String htmlText(Object value) {
                    return TextUtils.htmlEncode(String.valueOf(value));
                }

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
                        // The test-server column links with production set to false. A brand
                        // without testbed gets "N/A".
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
                    // A null result or an empty brand list writes no file and returns an empty
                    // string.
                    if (result != null && !CollectionUtils.isEmpty(result.getResult())) {
                        // The page always goes to one fixed file name in the cache folder. Any
                        // earlier copy is deleted and recreated on each call.
                        File file = new File(AppContext.getContext().getCacheDir().getPath() + File.separator + "cm_secret.html");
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
                        // Closing flushes the buffered HTML to the file before its URL is
                        // returned.
                        render.close();
                        return "file://" + file.getAbsolutePath();
                    }
                    return "";
                }
            });
        } else {
            return u.b(new RuntimeException("BC account not logged in!"));
        }
    }

    private static final class CollageItem {

        @NonNull
        private final String guid;
        @NonNull
        private final String itemType;
        private CollageItem(@NonNull JSONObject object) {
            this.guid = object.optString("guid");
            this.itemType = object.optString("itemType");
        }

        private boolean isCollage() {
            // Only an itemType of exactly "Collages" counts, case-sensitively. A missing itemType
            // is an empty string and does not count.
            return TextUtils.equals("Collages", this.itemType);
        }
    }
}
