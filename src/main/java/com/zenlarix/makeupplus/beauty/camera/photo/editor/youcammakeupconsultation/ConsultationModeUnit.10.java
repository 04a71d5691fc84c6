package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.text.TextUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.DebugTrace;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.e_2;
import io.reactivex.functions.Function;
import io.reactivex.u;
import io.reactivex.y;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class ConsultationModeUnit {
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    private static volatile int sessionState = 1;

    private static boolean downloadInProgress;


    public static final class SessionTimer {
        public static void start() {
            // A nonzero start time means a session is open, so repeated calls send only one start
            // event.
            if (SessionStartEvent.getStartTime() != 0L) {
                return;
            }

            SessionStartEvent.setStartTime(System.currentTimeMillis());
            SessionStartEvent.setStartNanoTime(System.nanoTime());
            new SessionStartEvent().send();
        }

        public static void stop() {
            // Only an open session sends an end event. Resetting both times to zero lets the next
            // start() open a new session.
            if (SessionStartEvent.getStartTime() <= 0L) {
                return;
            }

            new SessionEndEvent().send();
            SessionStartEvent.setStartTime(0L);
            SessionStartEvent.setStartNanoTime(0L);
        }

    }

    @KeepAnnotation
    public static final class TypedGuidList {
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
            // Callers get a read-only view, and changes through it are rejected.
            return Collections.unmodifiableList(guidList);
        }
    }

    @KeepAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }
    }

    private static final class ActivationData {

        private final String brandId;
        private final long timestamp;

        private ActivationData(final String brandId, final long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }
    }

    private static final class CollageItem {
        private final String guid;
        private final String itemType;

        /**
         * Missing keys become empty strings through optString, so an item without itemType is
         * never a collage.
         */
        private CollageItem(final JSONObject json) {
            guid = json.optString("guid");
            itemType = json.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    public enum Server {
        PRODUCTION("production") {
            // PRODUCTION ignores the argument and always activates.
            @Override
            public ListenableFuture<String> activate(final boolean active) {
                // Preview mode is set before the activated flag and the domain update, and it
                // follows this server's isTestServer.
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
         * An unknown or null name returns NONE. The empty name also matches NONE directly.
         */
        public static Server fromName(final String name) {
            for (final Server server : Server.values()) {
                if (server.name.equals(name)) {
                    return server;
                }
            }

            return NONE;
        }

        /**
         * The activated flag is stored before the URI domain update starts. The returned future
         * completes with that update.
         */
        public ListenableFuture<String> activate(final boolean active) {
            logEvent("Test_Log", "set up server to " + name + " activate is " + active);
            setActivated(active);
            return YMKNetworkAPI.updateUriDomain();
        }

        /**
         * NONE uses these defaults, which take their answer from the network API instead of a
         * fixed value.
         */
        public boolean isTestServer() {
            return YMKNetworkAPI.isTestServer();
        }

        public boolean isSandbox() {
            return YMKNetworkAPI.isTestServer();
        }
    }

    /**
     * The camera's current operational mode.
     */
    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER
    }

    public static class LookPromotion {

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * Every field falls back to an empty string when its key is missing.
         */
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

    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(final String message) {
            super(message);
        }

        /**
         * The cause is kept while the message always comes from getNetworkErrorMessage.
         */
        private BrandActivationFailedException(final Throwable cause) {
            super(getNetworkErrorMessage(), cause);
        }
    }

    public static class NoFaceIdleHelper {
        private boolean running;
        /**
         * The tolerance is read once, when the singleton is created. Later brand config changes do
         * not reach this helper.
         */
        private final int idleSeconds = getBrandConfig().getToleranceTime();
        private final Runnable idleRunnable = this::onIdleTimeout;

        private NoFaceIdleHelper() {
        }

        /**
         * When no face appears for the whole interval, the session timer ends.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isEnabled() {
            // A tolerance of zero disables the idle check. The check is also reported as disabled
            // while a countdown is pending.
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            new DebugTrace.Builder()
                    .message("NoFaceIdleHelper.start()")
                    .withStackTrace()
                    .withThreadName()
                    .log();
            // Stopping first removes any pending callback, so at most one timeout is scheduled and
            // each start restarts the full interval.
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

        private CategoryGroup(final int count, final List<e_2> items) {

            this.count = count;
            // Items must be non-null; an empty list is allowed and gives a group with nothing to
            // download.
            this.items = Objects.requireNonNull(items);
        }
    }

    private static final class DownloadCoordinator {
        private final SkuDownloadUnit skuDownloader = new SkuDownloadUnit();
        private final ConsultationLookUnit collageDownloader = new ConsultationLookUnit();

        /**
         * Every onEnter adds one to the count. The dialog reads the count when the posted runnable
         * runs, so intermediate values may be skipped, but the last update shows the latest count.
         */
        private final ConsultationCallback listener = new ConsultationCallback() {
            private int count;

            @Override
            public void onEnter() {
                ++count;
                runOnUiThreadIfAllowed(this::updateProgress);
            }

            private void updateProgress() {
                progressDialog.setProgress(count);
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

        private io.reactivex.a_2 downloadSkuAndCustomerLogos() {
            return io.reactivex.n.b((Callable<Boolean>) DownloadCoordinator::isConsultationEnabled)
                    .b(new Function<Boolean, e_2>() {
                        @Override
                        public e_2 apply(final Boolean activated) {
                            if (!activated) {
                                logEvent("Test_Log", "consultation didn't enable abort downloadSkuAndCustomerLogos");
                                return io.reactivex.a_2.b();
                            }

                            logEvent("Test_Log", "need check update before download " + shouldCheckUpdate);
                            final String brandId = getBrandId();
                            final String language = getLanguage();
                            // Pending GUIDs are added only when both the brand id and the language
                            // are non-empty.
                            if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(language)) {
                                SkuManager2.getInstance()
                                        .addPendingGuid(SkuMetadataManager.loadBrandStoreSetting(brandId, language));
                            }

                            return shouldCheckUpdate
                                    ? checkBrandThenContinue()
                                    : downloadOrInitCache(false);
                        }

                        private e_2 checkBrandThenContinue() {
                            return checkBrandSetting()
                                    .d(this::continueAfterBrandCheck);
                        }

                        private e_2 continueAfterBrandCheck(final Boolean brandChanged) throws Exception {
                            logEvent("Test_Log", "finish check setting, sku and collage for update, start download sku and others");
                            return downloadOrInitCache(brandChanged);
                        }

                        private e_2 downloadOrInitCache(final boolean brandChanged) {

                            // The cache is used only when the brand did not change and a full
                            // download already finished. In every other case all the counts are
                            // fetched again.
                            final boolean hasCacheBefore = QuickLaunchPreferenceHelper.QuickLaunchSettings.isDownloadFinished();
                            if (!brandChanged && hasCacheBefore) {
                                logEvent("Test_Log", "no need to download, begin init sku local cache");
                                return SkuDownloadUnit.initLocalCache();
                            }

                            // The finished flag is cleared before downloading starts and is set
                            // again only in finishDownload, so an interrupted download is never
                            // taken for a complete cache.
                            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearDownloadFinished();
                            logEvent("Test_Log", "start get download counts");
                            return fetchDownloadCounts();
                        }
                    }, true)
                    .b(DownloadCoordinator::finishDownload)
                    .e(DownloadCoordinator::resetDownloadFlag)
                    .b(io.reactivex.f.a_2.b());
        }

        private static Boolean isConsultationEnabled() throws Exception {
            logEvent("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled();
        }

        private static void finishDownload() throws Exception {
            logEvent("Test_Log", "download complete, set finish");
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setDownloadFinished();

            // The requested-before flag is written only once, the first time a download finishes.
            final boolean hasRequestBefore = QuickLaunchPreferenceHelper.QuickLaunchSettings.hasRequestedBefore();
            if (!hasRequestBefore) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setRequestedBefore();
            }
        }

        private static void resetDownloadFlag() throws Exception {
            downloadInProgress = false;
        }

        /**
         * The counts are combined, the dialog total is set on the main thread, and only then do
         * the downloads start on the scheduler selected next.
         */
        private e_2 fetchDownloadCounts() {
            return u.a(createCountSources(), combineDownloadResults())
                    .a(AndroidSchedulers.mainThread())
                    .e(this::updateProgressTotal)
                    .a(io.reactivex.f.a_2.b())
                    .d(this::startDownloads);
        }

        private CategoryGroup updateProgressTotal(final CategoryGroup group) throws Exception {
            logEvent("Test_Log", "set total counts to progress dialog");
            // The total is the sum over all sources, including those skipped because their count
            // is not positive.
            progressDialog.setTotal(group.count);
            return group;
        }

        private e_2 startDownloads(final CategoryGroup group) throws Exception {
            // Deferring the call keeps the download work from starting until the completable is
            // subscribed.
            return io.reactivex.a_2.a((Callable<e_2>) () -> runDownloads(group));
        }

        private e_2 runDownloads(final CategoryGroup group) throws Exception {
            return io.reactivex.a_2.a(group.items)
                    .b(this::notifyDownloadComplete);
        }

        private void notifyDownloadComplete() throws Exception {
            logEvent("Test_Log", "complete download completable");
            listener.onComplete();
        }

        /**
         * With no network this emits false, so downloadOrInitCache falls back to the local cache
         * whenever a finished download exists.
         */
        private u<Boolean> checkBrandSetting() {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                logEvent("Test_Log", "no network, skip brand setting checking");
                return u.b(false);
            }

            // Errors from preparing the SKU cache or checking the brand become false here. Errors
            // raised later, in handleBrandSetting, are not caught by this step.
            return prepareSkuCache()
                    .b(checkBrandUpdate())
                    .f(DownloadCoordinator::ignoreBrandCheckError)
                    .a((Function<Boolean, y<? extends Boolean>>) this::handleBrandSetting);
        }

        private static Boolean ignoreBrandCheckError(Throwable ignored) throws Exception {
            return false;
        }

        /**
         * A true result clears the download-finished flag right away, so even if later steps fail,
         * the next run downloads again instead of using the cache.
         */
        private y handleBrandSetting(Boolean succeed) throws Exception {
            logEvent("Test_Log", "finish check brand setting for update");
            if (succeed) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.clearDownloadFinished();
                return u.b(true);
            }

            logEvent("Test_Log", "setting didn't change, start check collage and sku");
            return u.a(
                    CollageHelper.checkUpdate(),
                    skuDownloader.checkUpdate(),
                    checkSkuStatusUpdate(),
                    DownloadCoordinator::combineUpdateStatus
            ).a((Function) ((Function<Boolean, y>) DownloadCoordinator::handleUpdateStatus));
        }

        /**
         * The result is true when collages changed, the local store is empty, or the third source
         * emits false. The third value is negated before it is combined.
         */
        private static Boolean combineUpdateStatus(final Boolean collageChanged,
                                                   final Boolean localEmpty,
                                                   final Boolean skuChanged) throws Exception {
            logEvent("Test_Log", "finish check sku and collage update status");
            return collageChanged || localEmpty || !skuChanged;
        }

        /**
         * When anything changed, old downloads are deleted before true is emitted, so the download
         * that follows starts from empty storage.
         */
        private static y handleUpdateStatus(Boolean setOrCollageChanged) throws Exception {
            logEvent("Test_Log", "finish check setting, sku and collage for update");
            if (setOrCollageChanged) {
                logEvent("Test_Log", "need update sku ot collages, delete old files");
                return deleteOldDownloads()
                        .b(u.b(true));
            }

            return u.b(setOrCollageChanged);
        }

        private Function<Object[], CategoryGroup> combineDownloadResults() {
            return this::sumDownloadCounts;
        }

        // Keeps only the download tasks whose count is positive, in the order of the count sources.
        private CategoryGroup sumDownloadCounts(Object[] array) throws Exception {
            int total = 0;
            int index = 0;
            final List<e_2> downloadTasks = createDownloadTasks();
            final List<e_2> needDownloadTasks = new ArrayList<>();
            // Each count lines up with the download task at the same index, so createCountSources
            // and createDownloadTasks must list the same units in the same order. For counts 3, 0
            // and 2 in the first three slots, the total is 5 and only tasks 0 and 2 are kept. A
            // null count fails on unboxing.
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
         * A fresh list of tasks is built on every call; sumDownloadCounts calls this once per set
         * of counts.
         */
        private List<e_2> createDownloadTasks() {
            return ImmutableList.of(skuDownloader.download(activity, listener),
                    ConsultationCustomerLogoUnit.download(listener),
                    BrandWatermarkHelper.download(listener),
                    ConsultationResourceUnit.download(listener),
                    CollageHelper.download(listener),
                    ConsultationLookHowToUnit.download(listener),
                    ConsultationBannerUnit.download(listener),
                    CoBrandingLogoHelper.download(listener),
                    ConsultationBrandFiles.download(listener),
                    FilterDownloader.download(listener),
                    collageDownloader.download(activity, listener));
        }

        /**
         * The order here must match createDownloadTasks entry for entry, because sumDownloadCounts
         * picks tasks by position.
         */
        private List<u<Integer>> createCountSources() {
            return ImmutableList.of(skuDownloader.getDownloadCount(),
                    ConsultationCustomerLogoUnit.getDownloadCount(),
                    BrandWatermarkHelper.getDownloadCount(),
                    ConsultationResourceUnit.getDownloadCount(),
                    CollageHelper.getDownloadCount(),
                    ConsultationLookHowToUnit.getDownloadCount(),
                    ConsultationBannerUnit.getDownloadCount(),
                    CoBrandingLogoHelper.getDownloadCount(),
                    ConsultationBrandFiles.getDownloadCount(),
                    FilterDownloader.getDownloadCount(),
                    collageDownloader.getDownloadCount());
        }

        /**
         * If the permission check fails, the runnable is dropped rather than queued. The progress
         * count still advances.
         */
        private void runOnUiThreadIfAllowed(final Runnable runnable) {
            if (PermissionChecker.of(activity).pass()) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    public interface ConsultationCallback {
        void onEnter();

        void onComplete();

        ConsultationCallback EMPTY = new ConsultationCallback() {
            @Override
            public void onEnter() {
            }

            @Override
            public void onComplete() {
            }
        };
    }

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

        /**
         * Only TEST_BED or PRODUCTION can come from a config; NONE is never selected here.
         */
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

            public ConsultationConfig build2() {
                return new ConsultationConfig(this);
            }
        }
    }
}
