/*
 * Builds one SKU metadata request as an RxJava Single and reports the outcome as a Result instead
 * of an error signal. requestSkuMetadata picks a source from the immutable SkuRequestSettings.
 * chainSkuRequest subscribes that source on the given scheduler and retries it, then runs
 * syncSkuMetadata (cache reset and retired-id deletion) and checkSkuStatus (status sorting and
 * out-of-date deletion), in that order. toSkuGroupResult then wraps the kept metadata in a
 * SkuGroup. The task also serves as the Cancellable for the generic query, and its only state is
 * the settings plus a cancel flag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Settings are final, so a task's request parameters never change after construction; canceled is
 * written only by cancel, which only sets it to true.
 */
public final class RequestSkuTask implements Cancellable {
    final SkuRequestSettings settings;
    /**
     * Volatile, so a cancel made on one thread is seen by whichever thread calls isCancelled.
     */
    private volatile boolean canceled;

    RequestSkuTask(SkuRequestSettings settings) {
        this.settings = settings;
    }

    /**
     * Failures reach the caller as an error Result, not as an error signal. A generic request
     * without a response gets one at once, holding a NullPointerException, and anything failing
     * inside the chain is turned into one by onErrorReturn.
     */
    public Single<Result<SkuGroup>> requestSkuMetadata(io.reactivex.Scheduler scheduler) {
        if (this.settings.isGeneric && this.settings.response == null) {
            NullPointerException error = new NullPointerException();
            Log.logException("SkuManager.RequestSkuTask", "requestSkuMetadataByStatus error", error);
            return Single.just(new Result<>(error));
        } else {
            ConsultationModeUnit.logEvent("SkuManager", "begine query sku metadata, isGeneric= " + this.settings.isGeneric + ", brandId=" + this.settings.brandId + ", setting.secretIds=" + this.settings.secretIds);
            // Sources in order of precedence: generic requests go to SkuObservables.queryMetadata,
            // which is handed this task as its Cancellable, so useNetworkCache is ignored for
            // them. Otherwise useNetworkCache picks SkuQueryFetch, and only the plain
            // SkuMetadataFetch path needs toSkuSnapshot to turn its raw collection into a
            // SkuResult.
            Single source = this.settings.isGeneric ? SkuObservables.queryMetadata(this.settings, this) : (this.settings.useNetworkCache ? (new NetworkRequestFactory.SkuQueryFetch(this.settings)).withPriority(this.settings.priority).buildRequest() : (new NetworkRequestFactory.SkuMetadataFetch(this.settings)).withPriority(this.settings.priority).buildRequest().map((collection) ->{
                return toSkuSnapshot(collection);
            }));
            // The chain yields either the filtered metadata or the error; toSkuGroupResult keeps
            // that error or repackages the metadata.
            return this.chainSkuRequest(source, scheduler).map((data) ->{
                return this.toSkuGroupResult((Result) data);
            });
        }
    }

    /**
     * Gives the plain fetch the same SkuResult shape the other two sources emit, so all three
     * paths can share chainSkuRequest.
     */
    private static SkuCaches.SkuResult toSkuSnapshot(Collection metadata) throws Exception {
        SkuCaches.SkuResultBuilder builder = new SkuCaches.SkuResultBuilder(metadata);
        return builder.build();
    }

    /**
     * An error Result is rebuilt around the same Throwable rather than cast. getError is reached
     * only after isPresent is false, so it cannot throw here. A value Result becomes a SkuGroup
     * built from the settings' locale and the metadata.
     */
    private Result toSkuGroupResult(Result result) throws Exception {
        if (!result.isPresent()) {
            return new Result<Object>(result.getError());
        } else {
            Collection<SkuMetadata> metadata = (Collection<SkuMetadata>) result.getValue();
            return new Result<Object>(new SkuGroup(this.settings.locale, metadata));
        }
    }

    /**
     * Because retry sits directly on the source, only fetch failures are resubscribed, for at most
     * three attempts. Exceptions from syncSkuMetadata or checkSkuStatus skip the retries and go
     * straight to onErrorReturn, so a failing check never causes a refetch.
     */
    private Single<Result<Collection<SkuMetadata>>> chainSkuRequest(Single<SkuCaches.SkuResult> source, io.reactivex.Scheduler scheduler) {
        // retried up to two times before the error is wrapped in a Result
        return (Single) source.subscribeOn(scheduler).retry(2L).map((data) ->{
            return this.syncSkuMetadata(data);
        }).map((metadata) ->{
            return this.checkSkuStatus(metadata);
        }).onErrorReturn(Result::new);
    }

    /**
     * Applies the server's housekeeping before statuses are checked. forceRefresh empties
     * SkuManager2's memory cache first, and any extraIds the response lists are marked deleted for
     * this locale. The metadata itself is returned untouched.
     */
    private Collection syncSkuMetadata(SkuCaches.SkuResult query) throws Exception {
        ConsultationModeUnit.logEvent("SkuManager", "get all sku metadata from server, check if need reset or mark delete");
        if (query.forceRefresh) {
            ConsultationModeUnit.logEvent("SkuManager", "reset SkuManager data");
            SkuManager2.getInstance().clearMemoryCache();
        }
        if (!CollectionUtils.isEmpty(query.extraIds)) {
            ConsultationModeUnit.logEvent("SkuManager", "mark retired sku as deleted");
            SkuManager2.markSkusAsDeleted(ImmutableList.copyOf(query.extraIds), this.settings.locale);
        }
        ConsultationModeUnit.logEvent("SkuManager", "finish reset or mark delete, continue next flow");
        return query.metadata;
    }

    /**
     * Returns only OK entries that are still current. Example: A is OK and current, B is OK but
     * out of date, and C is NOT_FOUND. With throwIfNotFound cleared, C is only logged, B's guid is
     * marked deleted and the Result holds [A].
     */
    private Result checkSkuStatus(Collection<SkuMetadata> metadata) throws Exception {
        // An empty collection is treated as a not-found response, which onErrorReturn turns into
        // an error Result.
        if (CollectionUtils.isEmpty(metadata)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("GetSkusResponse is null");
        } else {
            ConsultationModeUnit.logEvent("SkuManager", "begin check sku metadata status");
            Collection<String> notFound = new LinkedList<>();
            Collection<SkuMetadata> skuToDelete = new ArrayList<>();
            Collection<SkuMetadata> skus = new ArrayList<>();
            for (SkuMetadata m : metadata) {
                switch (m.getStatus()) {
                    case NOT_FOUND:
                        notFound.add(m.getGuid());
                        continue;
                    case NOT_SUPPORT:
                        // One unsupported SKU fails the whole batch, and nothing collected so far
                        // is marked deleted.
                        throw new YMKNetworkAPI.TemplateNotSupportException(m.toString());
                    case OK:
                        // Out-of-date SKUs are left out of the result and marked deleted below;
                        // the task's forceRefresh is passed along to this check.
                        if (SkuManager2.isSkuOutOfDate(m, settings.forceRefresh)) {
                            skuToDelete.add(m);
                        } else {
                            skus.add(m);
                        }
                        continue;
                    // Any other status is dropped silently: it is neither returned nor deleted.
                    default:
                        continue;
                }
            }
            ConsultationModeUnit.logEvent("SkuManager", "finish check sku metadata status");
            if (!notFound.isEmpty()) {
                Log.e("SkuManager.RequestSkuTask", "sku not found: " + notFound);
                // This throw comes before the deletion step, so with throwIfNotFound set, no
                // out-of-date SKU from this batch is marked deleted.
                if (this.settings.throwIfNotFound) {
                    throw new YMKNetworkAPI.TemplateNotFoundException(notFound.toString());
                }
            }
            if (!CollectionUtils.isEmpty(skuToDelete)) {
                SkuManager2.markSkusAsDeleted(ImmutableList.copyOf(Collections2.transform(skuToDelete, SkuMetadata::getGuid)), settings.locale);
            }
            ConsultationModeUnit.logEvent("SkuManager", "return sku metadata and wrap in Result");
            // skus may be empty, for instance when every entry was out of date; that still yields
            // a present Result and an empty SkuGroup.
            return new Result<Object>(skus);
        }
    }

    @Override
    public boolean isCancelled() {
        boolean ignoreGenericSkuDownload = settings.isGeneric && SkuManager2.getInstance().genericDownloadBlocked.get();
        ConsultationModeUnit.logEvent("SkuManager", "check canceled=" + canceled + ", ignoreGenericSkuDownload=" + ignoreGenericSkuDownload);
        return canceled || ignoreGenericSkuDownload;
    }

    /**
     * Only raises the flag. It does not dispose the Single, so the request stops only where its
     * source checks isCancelled.
     */
    public void cancel() {
        ConsultationModeUnit.logErrorEvent("SkuManager", "cancel request sku metadata!", new NotAnError());
        canceled = true;
    }

    /**
     * Builds generic settings with throwIfNotFound on, forceRefresh off, NORMAL priority and the
     * quick-launch brand id, and sets background when the consultation brand has changed.
     * secretIds receives the pendingGuids collection itself, not a copy, so later changes to it
     * show through. The response must be non-null, or requestSkuMetadata returns an error at once.
     */
    static RequestSkuTask newRequestTask(CacheStatus response, String locale, boolean silent, String countryCode) {
        SkuRequestSettings.Builder builder = new SkuRequestSettings.Builder()
                .response(response)
                .priority(NetworkTaskManager.TaskPriority.NORMAL)
                .isGeneric(true)
                .background(ConsultationModeUnit.isBrandChanged())
                .forceRefresh(false)
                .brandId(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBrandId())
                .secretIds(SkuManager2.getInstance().pendingGuids)
                .locale(locale)
                .throwIfNotFound(true)
                .silent(silent)
                .countryCode(countryCode);
        return new RequestSkuTask(builder.build());
    }

    /**
     * Every field is final and copied from the builder, but the id collections are stored as
     * given, not copied.
     */
    public final static class SkuRequestSettings {
        public final String brandId;
        public final Collection<String> secretIds;
        public final Collection<String> extraIds;
        public final Collection<String> skipIds;
        public final CacheStatus response;
        public final boolean isGeneric;
        public final boolean forceRefresh;
        public final boolean throwIfNotFound;
        public final boolean allowPartial;
        public final boolean useCache;
        public final NetworkTaskManager.TaskPriority priority;
        public final String locale;
        public final boolean silent;
        public final boolean useNetworkCache;
        public final boolean background;
        public final String countryCode;
        public final String taskType;
        /**
         * The by-guid request: the V3 URL with mainBody sent, the test server, the
         * MAKEUP_COLLECTION version type and the server's status filter off. No caller asks for
         * any of them, so they keep their defaults (off).
         */
        public final boolean mainBody;
        public final boolean v3Api;
        public final boolean makeupCollection;
        public final boolean ignoreStatus;
        /**
         * Whether a generic query also evicts the cache on the stored language check
         * (SkuObservables.updateSkuCache); off unless set.
         */
        public final boolean checkLocale;
        /**
         * How the status list is fetched before a guid query.
         */
        public final CacheStrategies.Strategy cachePolicy;

        private SkuRequestSettings(Builder builder) {
            response = builder.response;
            brandId = builder.brandId;
            secretIds = builder.secretIds;
            extraIds = builder.extraIds;
            skipIds = builder.skipIds;
            isGeneric = builder.isGeneric;
            forceRefresh = builder.forceRefresh;
            throwIfNotFound = builder.throwIfNotFound;
            allowPartial = builder.allowPartial;
            useCache = builder.useCache;
            priority = builder.priority;
            locale = builder.locale;
            silent = builder.silent;
            useNetworkCache = builder.useNetworkCache;
            background = builder.background;
            countryCode = builder.countryCode;
            taskType = builder.taskType;
            mainBody = builder.mainBody;
            v3Api = builder.v3Api;
            makeupCollection = builder.makeupCollection;
            ignoreStatus = builder.ignoreStatus;
            checkLocale = builder.checkLocale;
            cachePolicy = builder.cachePolicy;
        }

        /**
         * Defaults: empty id sets, empty brandId, throwIfNotFound on, NORMAL priority, DOWNLOAD
         * task type and REFRESH_WHEN_EXPIRED policy; response and locale stay null until set.
         */
        public static final class Builder {
            private String brandId = "";
            private Collection<String> secretIds = Collections.emptySet();
            private Collection<String> extraIds = Collections.emptySet();
            private Collection<String> skipIds = Collections.emptySet();
            private CacheStatus response;
            private boolean isGeneric;
            private boolean forceRefresh;
            private boolean throwIfNotFound = true;
            private boolean allowPartial;
            private boolean useCache;
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
            private String locale;
            private boolean silent;
            private boolean useNetworkCache;
            private boolean background;
            /**
             * Read once when the builder is created, so a later country change does not reach a
             * builder already made.
             */
            private String countryCode = CountrySettings.getCountryCode();
            private String taskType = "DOWNLOAD";
            private boolean mainBody;
            private boolean v3Api;
            private boolean makeupCollection;
            private boolean ignoreStatus;
            private boolean checkLocale;
            private CacheStrategies.Strategy cachePolicy = CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED;

            Builder() {
            }

            /**
             * Starts from existing settings so a few fields can be changed and the rest kept; the
             * collections are shared with those settings, not copied.
             */
            Builder(SkuRequestSettings settings) {
                this.response = settings.response;
                this.brandId = settings.brandId;
                this.secretIds = settings.secretIds;
                this.extraIds = settings.extraIds;
                this.skipIds = settings.skipIds;
                this.isGeneric = settings.isGeneric;
                this.forceRefresh = settings.forceRefresh;
                this.throwIfNotFound = settings.throwIfNotFound;
                this.allowPartial = settings.allowPartial;
                this.useCache = settings.useCache;
                this.priority = settings.priority;
                this.locale = settings.locale;
                this.silent = settings.silent;
                this.useNetworkCache = settings.useNetworkCache;
                this.background = settings.background;
                this.countryCode = settings.countryCode;
                this.taskType = settings.taskType;
                this.mainBody = settings.mainBody;
                this.v3Api = settings.v3Api;
                this.makeupCollection = settings.makeupCollection;
                this.ignoreStatus = settings.ignoreStatus;
                this.checkLocale = settings.checkLocale;
                this.cachePolicy = settings.cachePolicy;
            }

            Builder response(CacheStatus response) {
                this.response = response;
                return this;
            }

            Builder brandId(String brandId) {
                this.brandId = brandId;
                return this;
            }

            Builder secretIds(Collection<String> secretIds) {
                this.secretIds = secretIds;
                return this;
            }

            Builder extraIds(Collection<String> extraIds) {
                this.extraIds = extraIds;
                return this;
            }

            Builder skipIds(Collection<String> skipIds) {
                this.skipIds = skipIds;
                return this;
            }

            Builder isGeneric(boolean isGeneric) {
                this.isGeneric = isGeneric;
                return this;
            }

            Builder forceRefresh(boolean forceRefresh) {
                this.forceRefresh = forceRefresh;
                return this;
            }

            Builder throwIfNotFound(boolean throwIfNotFound) {
                this.throwIfNotFound = throwIfNotFound;
                return this;
            }

            Builder allowPartial(boolean allowPartial) {
                this.allowPartial = allowPartial;
                return this;
            }

            Builder useCache(boolean useCache) {
                this.useCache = useCache;
                return this;
            }

            Builder priority(NetworkTaskManager.TaskPriority priority) {
                this.priority = priority;
                return this;
            }

            Builder locale(String locale) {
                this.locale = locale;
                return this;
            }

            Builder silent(boolean silent) {
                this.silent = silent;
                return this;
            }

            Builder useNetworkCache(boolean useNetworkCache) {
                this.useNetworkCache = useNetworkCache;
                return this;
            }

            Builder background(boolean background) {
                this.background = background;
                return this;
            }

            Builder countryCode(String countryCode) {
                this.countryCode = countryCode;
                return this;
            }

            /**
             * The only setter reachable from outside the package.
             */
            public Builder taskType(String taskType) {
                this.taskType = taskType;
                return this;
            }

            /**
             * Each call makes a new settings object from the builder's current fields, so one
             * builder can produce several variants.
             */
            SkuRequestSettings build() {
                return new SkuRequestSettings(this);
            }
        }
    }

    /**
     * Its private constructor is called only from toSkuGroupResult, which passes the settings'
     * locale as the first argument.
     */
    final static class SkuGroup {
        final String brandId;
        final Collection<SkuMetadata> skus;

        private SkuGroup(String brandId, Collection<SkuMetadata> skus) {
            this.brandId = brandId;
            this.skus = skus;
        }
    }

}
