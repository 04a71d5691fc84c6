/*
 * Downloads SKU data for a set of IDs and reports the outcome through a Guava SettableFuture.
 * Every download path feeds an Observable of per-SKU results into runDownloadPipeline. That
 * pipeline counts progress on the main thread, fails unless every requested ID came back, fetches
 * series logos for the downloaded SKUs, and then sets or fails the future. Subclasses differ in
 * how they build that Observable: from metadata for a language, in batches of 30, or in one
 * forced-refresh request for a color picker. The two quick-launch subclasses also keep static
 * session state. Their applyConfig methods set it after clearing the previous session, and
 * clearSession resets it along with the preferences.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.Result;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequestConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequestConfig.SkuRequestConfigBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationCustomerLogoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit.ConsultationCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit.ConsoleEnv;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class SkuDownloader {
    private static final String TAG = "SkuDownloader";
    protected final Activity activity;
    /**
     * A hash set, so duplicate IDs collapse. Its size is the progress dialog maximum and the
     * number of downloaded IDs the pipeline requires before it reports success.
     */
    protected Set<String> skuIds = Sets.newHashSet();
    /**
     * One future per instance, returned by every download call. The pipeline resolves it with null
     * on success or with the error.
     */
    protected final SettableFuture<Void> completion = SettableFuture.create();
    /**
     * Collects the requested IDs that did not come back when a download fails.
     */
    private final Set<String> failedSkuIds = Sets.newHashSet();
    private DownloadProgressDialog progressDialog;
    /**
     * Incremented once per result on the main thread and shown as the dialog's progress.
     */
    private int completedCount;
    /**
     * Static, so it is shared by all instances; only refreshConsultationFlag writes it.
     */
    private static boolean consultationActive;

    /**
     * Both constructors are private, so only the nested subclasses in this file can create
     * instances.
     */
    private SkuDownloader(final Activity activity, final List<String> skuIds) {
        this.activity = activity;
        this.skuIds.addAll(skuIds);
    }

    private SkuDownloader(final Activity activity) {
        this(activity, Collections.emptyList());
    }

    protected void showProgressDialog() {
        progressDialog = new DownloadProgressDialog(activity, false, R.layout.business_download_progress_dialog);
        // The maximum is read when the dialog is created, so the IDs must already be in skuIds by
        // then.
        progressDialog.setMax(skuIds.size());
        progressDialog.show();
    }

    public ListenableFuture<Void> download(boolean shouldShowDialog) {
        // Subclasses override the two-argument form, so this overload also runs the subclass
        // download, using the empty callback.
        return download(shouldShowDialog, ConsultationCallback.EMPTY);
    }

    public ListenableFuture<Void> download(boolean shouldShowDialog, final ConsultationCallback callback) {
        if (shouldShowDialog) {
            showProgressDialog();
        }
        // Requests every ID in skuIds in a single call, with no request config.
        Observable<Result<String>> pipeline = SkuManager2.getInstance().downloadSkuByGuids(skuIds);
        runDownloadPipeline(pipeline,callback);
        // Returned before the download finishes; callers wait on or listen to it for the result.
        return completion;
    }

    void runDownloadPipeline(Observable<Result<String>> pipeline, final ConsultationCallback callback) {
        // Results are moved to the main thread so the callback and the dialog update run on the UI
        // thread.
        pipeline.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Result<String>>() {
                    @Override
                    public void accept(final Result<String> result) throws Exception {
                        // onEnter runs for every result, failed or not, so completedCount counts
                        // attempts rather than successes.
                        callback.onEnter();
                        ++completedCount;
                        if (progressDialog != null) {
                            progressDialog.updateProgress(completedCount);
                        }
                    }
                })
                .toList()
                .map(new Function<List<Result<String>>, Collection<String>>() {
                    @Override
                    public Collection<String> apply(List<Result<String>> results) throws Exception {
                        // toList holds the results until the source completes, so this function
                        // runs once over all of them. Present results are kept and failed ones are
                        // only logged.
                        Collection<String> downloaded = new ArrayList<>();
                        for (Result<String> result : results) {
                            if (result.isPresent()) {
                                downloaded.add(result.getValue());
                            } else {
                                Log.d(TAG, "download sku failed", result.getError());
                                ConsultationLogger.logDebugWithError(TAG,"download sku failed", result.getError());
                            }
                        }
                        // For example, with skuIds {a, b, c} and results where a and c are present
                        // but b failed, downloaded has 2 entries against 3 requested. b goes into
                        // failedSkuIds, and the thrown DownloadFailedException skips the logo step
                        // and reaches the error consumer.
                        if (downloaded.size() != skuIds.size()) {
                         failedSkuIds.addAll(Collections2.filter(skuIds, new Predicate<String>() {
                              @Override
                              public boolean apply(String s) {
                                  return !downloaded.contains(s);
                              }
                          }));
                            throw new YMKNetworkAPI.DownloadFailedException();
                        }
                        return downloaded;

                    }
                })
                // download sku series logo
                .flatMap(new Function<Collection<String>, SingleSource<Collection<String>>>() {
                    @Override
                    public SingleSource<Collection<String>> apply(final Collection<String> skuIds) throws Exception {
                        ConsultationLogger.logDebug(TAG,"download sku success");
                        Collection<SkuMetadata> skuMetadataCollection = new ArrayList<>();
                        for (String skuId : skuIds) {
                            // Looks up the stored metadata for each downloaded ID so that its
                            // series logo can be fetched.
                            SkuMetadata metadata = SkuManager2.getInstance().getSku(skuId, SkuUnit2.isSkuWhiteListed(skuId));
                            skuMetadataCollection.add(metadata);
                        }
                        // The consultation setting chooses which unit downloads the logos. Both
                        // branches log the same way and then emit the same ID collection.
                        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled()) {
                            return ConsultationCustomerLogoUnit.downloadSkuSeriesLogos(skuMetadataCollection)
                                    .doOnComplete(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            Log.d(TAG, "finished download sku series logo");
                                            ConsultationLogger.logDebug(TAG, "finished download sku series logo");
                                        }
                                    }).doOnError(new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            ConsultationLogger.logDebugWithError(TAG, "failed download sku series logo", throwable);
                                        }
                                    })
                                    .andThen(Single.fromCallable(new Callable<Collection<String>>() {
                                        @Override
                                        public Collection<String> call() throws Exception {
                                            // Runs only after the logo Completable completes. A
                                            // logo error is only logged by doOnError and still
                                            // fails the chain, so the future gets that error
                                            // instead of success.
                                            return skuIds;
                                        }
                                    }));

                        } else {
                            return ProductItemInfoUnit.downloadSkuSeriesLogos(skuMetadataCollection)
                                    .doOnComplete(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            Log.d(TAG, "finished download sku series logo");
                                            ConsultationLogger.logDebug(TAG, "finished download sku series logo");
                                        }
                                    }).doOnError(new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            ConsultationLogger.logDebugWithError(TAG, "failed download sku series logo", throwable);
                                        }
                                    })
                                    .andThen(Single.fromCallable(new Callable<Collection<String>>() {
                                        @Override
                                        public Collection<String> call() throws Exception {
                                            return skuIds;
                                        }
                                    }));
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doFinally runs after success, error or disposal. callback.onComplete is
                        // therefore always called, and the dialog is closed whenever it is showing
                        // and the activity passes PermissionChecker.
                        callback.onComplete();
                        if (progressDialog != null && progressDialog.isShowing() && PermissionChecker.of(activity).pass()) {
                            progressDialog.dismiss();
                        }
                    }
                })
                .subscribe(new Consumer<Collection<String>>() {
                    @Override
                    public void accept(final Collection<String> skuIds) throws Exception {
                        ConsultationLogger.logDebug(TAG, "download sku and logo finish");
                        // The future's type is Void, so success is signalled with null.
                        completion.set(null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        ConsultationLogger.logDebugWithError(TAG, "download sku and logo failed", throwable);
                        // Errors from the source, the missing-ID check and the logo step all end
                        // up here.
                        completion.setException(throwable);
                    }
                });
    }

    public static int getErrorStringRes(final Throwable throwable) {
        return getErrorStringRes(throwable, 0);
    }

    /**
     * Maps three YMKNetworkAPI exception types to specific messages. Anything else, including
     * null, gets defaultRes, where 0 stands for the network message. For example, a throwable of
     * none of the three types with defaultRes 0 returns R.string.network_not_available.
     */
    public static int getErrorStringRes(final Throwable throwable, final int defaultRes) {
        if (throwable instanceof YMKNetworkAPI.TemplateNotFoundException) {
            return R.string.common_error_item_does_not_exist;
        } else if (throwable instanceof YMKNetworkAPI.TemplateNotSupportException) {
            return R.string.Message_Dialog_update_app_to_try;
        } else if (throwable instanceof YMKNetworkAPI.TemplateOutOfDateException) {
            return R.string.Message_Dialog_link_out_of_date;
        }
        return defaultRes == 0 ? R.string.network_not_available : defaultRes;
    }

    public static void refreshConsultationFlag() {
        // True when either the color-picker or the SKU quick-launch preference is set. The value
        // changes only when this method is called.
        consultationActive = QuickLaunchPreferenceHelper.isColorPickerQuickLaunch() || QuickLaunchPreferenceHelper.isSkuQuickLaunch();
    }

    public static boolean isConsultationActive() {
        return consultationActive;
    }

    /**
     * Starts with no IDs, fills skuIds from the given metadata, and then downloads by metadata
     * with a request tagged with the language.
     */
    public static class LanguageSkuDownloader extends SkuDownloader {
        private final String language;
        private final Collection<SkuMetadata> metadatas;

        public LanguageSkuDownloader(final Activity activity, final String language, final Collection<SkuMetadata> metadatas) {
            super(activity);
            this.language = language;
            this.metadatas = metadatas;
        }

        @Override
        public ListenableFuture<Void> download(boolean shouldShowDialog, final ConsultationCallback callback) {
            // shouldShowDialog is not read in this override, so no dialog is created and
            // progressDialog stays null in the pipeline.
            DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "downloadSku with language " + language);
            ConsultationLogger.logDebug(TAG, "downloadSku with language " + language);
            Single.just(metadatas)
                .map(new Function<Collection<SkuMetadata>, Collection<SkuMetadata>>() {
                    @Override
                    public Collection<SkuMetadata> apply(Collection<SkuMetadata> metadataCollection) throws Exception {
                        // skuIds is filled before the pipeline starts, so the pipeline's size
                        // check compares against these IDs.
                        skuIds.addAll(Collections2.transform(metadataCollection, new com.google.common.base.Function<SkuMetadata, String>() {
                            @Override
                            public String apply(SkuMetadata metadata) {
                                return metadata.getSkuId();
                            }
                        }));
                        return metadataCollection;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(traceSection::close)
                .subscribe(new Consumer<Collection<SkuMetadata>>() {
                    @Override
                    public void accept(final Collection<SkuMetadata> metadataCollection) throws Exception {
                        // True only when consultation is enabled, the test server is in use and
                        // consultation mode is not activated.
                        boolean ignoreStatus = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled() &&
                                YMKNetworkAPI.isTestServer() &&
                                !ConsultationModeUnit.isActivated();
                        ConsultationLogger.logDebug(TAG, "start download sku, ignoreStatus=" + ignoreStatus +
                                ", consultation enable=" + QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled() +
                                ", isTestServer=" + YMKNetworkAPI.isTestServer() +
                                ", isActivate=" + ConsultationModeUnit.isActivated());
                        // Low-priority request, tagged with the language string.
                        SkuRequestConfig config = new SkuRequestConfigBuilder()
                                .withPriority(NetworkTaskManager.TaskPriority.LOW)
                                .setIgnoreStatus(ignoreStatus)
                                .withTag(language)
                                .build();
                        runDownloadPipeline(SkuManager2.getInstance().downloadSkuMetadata(metadataCollection, config, true), callback);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        // An error before the pipeline starts, such as one thrown while collecting
                        // the IDs, fails the future directly.
                        completion.setException(throwable);
                    }
                });
            return completion;
        }
    }

    /**
     * Downloads the given IDs in batches and owns the SKU quick-launch session, which is kept in
     * static fields.
     */
    public static class PartitionedSkuDownloader extends SkuDownloader {
        /**
         * volatile, so a write made by applyConfig on an io thread is seen by readers on other
         * threads.
         */
        private static volatile boolean sessionActive = false;
        private static SkuDownloadConfig currentConfig = SkuDownloadConfig.DEFAULT;

        public PartitionedSkuDownloader(final Activity activity, final Collection<String> skuIds) {
            super(activity, ImmutableList.copyOf(skuIds));
        }

        @Override
        public ListenableFuture<Void> download(boolean shouldShowDialog, final ConsultationCallback callback) {
            if (shouldShowDialog) {
                showProgressDialog();
            }
            // request the skus in batches of 30
            Observable<Result<String>> resultList = Observable
                    .fromIterable(Lists.partition(ImmutableList.copyOf(skuIds), 30))
                    .flatMap(PartitionedSkuDownloader::requestSkuPartition);
            // The Observable above splits a copy of skuIds, in hash set order, into lists of at
            // most 30. For example, 65 IDs become batches of 30, 30 and 5, each requested
            // separately. flatMap merges their results into one stream, so results from different
            // batches may interleave.
            runDownloadPipeline(resultList, callback);
            return completion;
        }

        private static ObservableSource<Result<String>> requestSkuPartition(final List<String> skuIdList) throws Exception {
            // Each batch is fetched with high priority and a forced refresh.
            SkuRequestConfig config = new SkuRequestConfigBuilder()
                    .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .withForceRefresh(true)
                    .build();
            return SkuManager2.getInstance().downloadSkuByGuids(skuIdList, config);
        }

        /**
         * Nothing runs until the Completable is subscribed. applyConfig then runs on the io
         * scheduler, because it blocks on the domain update future.
         */
        public static Completable applyConfigAsync(final SkuDownloadConfig config) {
            return Completable
                    .fromRunnable(() -> applyConfig(config))
                    .subscribeOn(Schedulers.io());
        }

        private static void applyConfig(SkuDownloadConfig config) {
            // Clearing first removes any earlier SKU quick-launch session, including its
            // favorites, before the new language is stored.
            clearSession();
            QuickLaunchPreferenceHelper.setSkuQuickLaunch(true);
            QuickLaunchPreferenceHelper.setSkuQuickLaunchLanguage(config.language);
            sessionActive = true;
            currentConfig = config;
            // Blocks until the domain update future finishes, so the network and SKU data are
            // cleared only after that.
            FutureHelper.await(YMKNetworkAPI.getUpdateDomainFuture());
            CleanHelper.clearNetworkAndSkuData();
        }

        public static boolean isSessionActive() {
            return sessionActive;
        }

        public static void clearSession() {
            // Does nothing unless the SKU quick-launch preference is set; in that case the static
            // state is left as it is.
            if (QuickLaunchPreferenceHelper.isSkuQuickLaunch()) {
                String query = QuickLaunchPreferenceHelper.getSkuQuickLaunchLanguage();
                if (!TextUtils.isEmpty(query)) {
                    // Deletes favorites stored under the session's language. requireNonNull throws
                    // if no database is available.
                    FavoriteHelper.delete(Objects.requireNonNull(AppContext.getDatabase()), query);
                }
                CleanHelper.clearNetworkAndSkuData();
                currentConfig = SkuDownloadConfig.DEFAULT;
                sessionActive = false;
                QuickLaunchPreferenceHelper.setSkuQuickLaunchLanguage("");
                QuickLaunchPreferenceHelper.setSkuQuickLaunch(false);
            }
        }

        public static SkuDownloadConfig getCurrentConfig() {
            return currentConfig;
        }

        /**
         * Holds tag, label and language in final fields; DEFAULT and the builder defaults use
         * empty strings.
         */
        public static class SkuDownloadConfig {
            static final SkuDownloadConfig DEFAULT = new SkuDownloadConfigBuilder().build();
            public final String tag;
            public final String label;
            public final String language;

            public SkuDownloadConfig(SkuDownloadConfigBuilder builder) {
                tag = builder.tag;
                label = builder.label;
                language = builder.language;
            }

            public static class SkuDownloadConfigBuilder {
                String tag = "";
                String label = "";
                String language = "";

                public SkuDownloadConfigBuilder setTag(String tag) {
                    this.tag = tag;
                    return this;
                }

                public SkuDownloadConfigBuilder setLabel(String label) {
                    this.label = label;
                    return this;
                }

                public SkuDownloadConfigBuilder setLanguage(String language) {
                    this.language = language;
                    return this;
                }

                public SkuDownloadConfig build() {
                    return new SkuDownloadConfig(this);
                }
            }
        }
    }

    /**
     * Downloads the given IDs in one high-priority, forced-refresh request and owns the
     * color-picker quick-launch session, which is kept in static fields.
     */
    public static final class ColorPickerSkuDownloader extends SkuDownloader {
        private static volatile boolean sessionActive = false;
        private static ColorPickerSkuConfig currentConfig = ColorPickerSkuConfig.DEFAULT;

        public ColorPickerSkuDownloader(final Activity activity, final List<String> skuIds) {
            super(activity, skuIds);
        }

        @Override
        public ListenableFuture<Void> download(boolean shouldShowDialog, final ConsultationCallback callback) {
            if (shouldShowDialog) {
                showProgressDialog();
            }
            SkuRequestConfig config = new SkuRequestConfigBuilder()
                    .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .withForceRefresh(true)
                    .build();
            Observable<Result<String>> resultList = SkuManager2.getInstance().downloadSkuByGuids(skuIds, config);
            runDownloadPipeline(resultList,callback);
            return completion;
        }

        /**
         * As with the partitioned downloader, this is lazy and runs on the io scheduler, because
         * applyConfig blocks on the domain update future.
         */
        public static Completable applyConfigAsync(final ColorPickerSkuConfig config) {
            return Completable
                    .fromRunnable(() -> applyConfig(config))
                    .subscribeOn(Schedulers.io());
        }

        private static void applyConfig(final ColorPickerSkuConfig config) {
            clearSession();

            // Turning color-picker quick launch on also turns normal mode off; clearSession
            // reverses both.
            QuickLaunchPreferenceHelper.setColorPickerQuickLaunch(true);
            QuickLaunchPreferenceHelper.setNormalModeEnabled(false);
            sessionActive = true;
            currentConfig = config;
            FutureHelper.await(YMKNetworkAPI.getUpdateDomainFuture());
            CleanHelper.clearNetworkAndSkuData();
            // Cleared here as well, because clearSession above clears only when a previous session
            // was active.
            PhotoChooser.clearItems();
        }

        public static boolean isSessionActive() {
            return sessionActive;
        }

        public static void clearSession() {
            // Acts only when the color-picker quick-launch preference is set. It then resets the
            // static config to DEFAULT and clears the color picker repository and builder along
            // with the SKU data.
            if (QuickLaunchPreferenceHelper.isColorPickerQuickLaunch()) {
                sessionActive = false;
                currentConfig = ColorPickerSkuConfig.DEFAULT;

                QuickLaunchPreferenceHelper.setColorPickerQuickLaunch(false);
                QuickLaunchPreferenceHelper.setNormalModeEnabled(true);
                ColorPickerRepository.getInstance().clear();
                ColorPickerBuilder.getInstance().clear();
                CleanHelper.clearNetworkAndSkuData();
                PhotoChooser.clearItems();
            }
        }

        /**
         * These getters read whichever config was last applied. When none is active they return
         * DEFAULT values: env NONE, empty lists and language, and ignoreStatus false.
         */
        public static ConsoleEnv getEnv() {
            return currentConfig.env;
        }

        public static List<String> getSelectedSkus() {
            return currentConfig.skuIds;
        }

        public static List<String> getFilterSkus() {
            return currentConfig.filterSkus;
        }

        public static String getCurrentLanguage() {
            return currentConfig.language;
        }

        public static boolean isIgnoreStatus() {
            return currentConfig.ignoreStatus;
        }

        public static boolean hasLanguage() {
            // TextUtils.isEmpty treats null and "" alike, so DEFAULT reports no language.
            return !TextUtils.isEmpty(currentConfig.language);
        }

        public static class ColorPickerSkuConfig {
            static final ColorPickerSkuConfig DEFAULT = new ColorPickerSkuConfigBuilder().build();
            final ConsoleEnv env;
            final List<String> skuIds;
            final String language;
            final boolean ignoreStatus;
            final List<String> filterSkus;

            public ColorPickerSkuConfig(ColorPickerSkuConfigBuilder builder) {
                env = builder.env;
                // ImmutableList.copyOf throws on a null list or null elements, so setSkuIds must
                // receive neither.
                skuIds = ImmutableList.copyOf(builder.skuIds);
                language = builder.language;
                ignoreStatus = builder.ignoreStatus;
                // filterSkus becomes the shared empty list when CollectionUtils.isEmpty reports it
                // empty, otherwise an immutable copy.
                filterSkus = CollectionUtils.isEmpty((Collection<?>) builder.filterSkus) ?
                        Collections.emptyList() :
                        ImmutableList.copyOf(builder.filterSkus);
            }

            public static class ColorPickerSkuConfigBuilder {
                ConsoleEnv env = ConsoleEnv.NONE;
                List<String> skuIds = Collections.emptyList();
                String language = "";
                List<String> filterSkus = Collections.emptyList();
                boolean ignoreStatus;

                public ColorPickerSkuConfigBuilder setEnv(ConsoleEnv env) {
                    this.env = env;
                    return this;
                }

                public ColorPickerSkuConfigBuilder setSkuIds(List<String> skuIds) {
                    this.skuIds = skuIds;
                    return this;
                }

                public ColorPickerSkuConfigBuilder setLanguage(String language) {
                    this.language = language;
                    return this;
                }

                public ColorPickerSkuConfigBuilder setIgnoreStatus(boolean ignoreStatus) {
                    this.ignoreStatus = ignoreStatus;
                    return this;
                }

                public ColorPickerSkuConfigBuilder setFilterSkus(List<String> filterSkus) {
                    this.filterSkus = filterSkus;
                    return this;
                }

                public ColorPickerSkuConfig build() {
                    return new ColorPickerSkuConfig(this);
                }
            }
        }
    }
}
