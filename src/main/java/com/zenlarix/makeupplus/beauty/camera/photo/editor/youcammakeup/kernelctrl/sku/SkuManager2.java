package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilterSettingResponse;
import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.DbTransactionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.template.TemplateDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HiddenSkuResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao.SkuMetadataDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.BuildMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnitHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CustomerLogoFetcher;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuLocaleUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.LanguageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

/**
 * Built once by SkuManagerHolder; the private constructor leaves getInstance as the only way in,
 * so the static scheduler, executor and queue below serve that single instance.
 */
public final class SkuManager2 {
    /**
     * Sentinel values: isNoSku and isPerfect compare by identity, so another SkuMetadata created
     * with the same id string does not count as one of them, while isNoSkuId and isPerfectId
     * compare the id strings.
     */
    public static final SkuMetadata NO_SKU_METADATA = new SkuMetadata("NO_SKU_ID");
    public static final SkuMetadata PERFECT_METADATA = new SkuMetadata("Perfect");
    public static final SkuMetadata SKU_SET_METADATA = new SkuMetadata("SKU_SET_SKU_ID");

    /**
     * A single background thread, so everything subscribed on skuScheduler runs one step at a
     * time; it is the default scheduler for downloadSkuMetadata, requestSkuMetadataByGuids and
     * queryMetadataForGuids, while deep-link downloads use the io scheduler instead.
     */
    static final io.reactivex.Scheduler skuScheduler = io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setName("SkuManagerThread")
            .setPriority(Process.THREAD_PRIORITY_BACKGROUND)
            .build()));

    /**
     * Guards every drain-and-reoffer of downloadQueue and the priorityGuids check made when a
     * process task is submitted, so a guid is either found in the queue or recorded for a later
     * submission, never lost between the two.
     */
    private static final Object downloadLock = new Object();

    /**
     * Holds the waiting parse and insert tasks in the order of the tasks' own comparison, not in
     * submission order; the casts to SkuDownloadTask2 in the reordering code rely on every queued
     * Runnable being one.
     */
    private static final BlockingQueue<Runnable> downloadQueue = new PriorityBlockingQueue<>();
    /**
     * Core and maximum size are both 1, so parse and insert tasks run one after another; the
     * unbounded priority queue means execute does not reject a task, and once the single worker
     * exists, new tasks wait in downloadQueue, where prioritizeDownload and the cancel paths can
     * reach them.
     */
    private static final Executor unzipExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, downloadQueue,
            new ThreadFactoryBuilder()
                    .setName("SkuManagerUnzipThread")
                    .setPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    .build());

    /**
     * Used when the progress toast is off; as one shared instance it can stay installed in
     * downloadListener across overlapping downloadSkuMetadata calls.
     */
    private static final DownloadListener NO_OP_LISTENER = new DownloadListener() {
        @Override
        void onSkuDownloaded(String guid) {
        }

        @Override
        void onSkusRequested(Collection<SkuMetadata> metadataList) {
        }
    };

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * loading makes that creation happen once.
     */
    private static final class SkuManagerHolder {

        private static final SkuManager2 INSTANCE = new SkuManager2();

    }

    public static SkuManager2 getInstance() {
        return SkuManagerHolder.INSTANCE;
    }


    private SkuManager2() {

    }

    /**
     * A fresh flag per local-load round. createLoadLocalSkusCompletable captures the flag current
     * at build time, so after clearAll or startInitLocalSkus swaps in a new one, a load from an
     * earlier round that finishes late marks only its own, discarded flag.
     */
    private static final class LanguageFlag {
        private volatile boolean complete;
    }

    /**
     * Tracks whether an activity is in the foreground so ProgressReporter shows its toast only
     * then; it is registered elsewhere through getActivityLifecycleCallbacks.
     */
    static final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        private boolean resumed;

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = false;
        }

        boolean isResumed() {
            return resumed;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    static final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    /**
     * The value emitted on localSkuSubject when one feature type has finished loading for one
     * language; awaitLoadRequest matches both fields.
     */
    private static final class LoadRequest {
        private final String type;
        private final String languageCode;

        private LoadRequest(String type, String languageCode) {
            this.type = type;
            this.languageCode = languageCode;
        }
    }

    /**
     * Pairs the shared request queue with a snapshot of all stored metadata for one language, read
     * once before polling starts and then used by checkLocalSku for every type.
     */
    private static final class LocalSkuSource {
        private final Queue<PriorityRequest> queue;
        private final Map<String, SkuMetadata> metadataMap;

        private LocalSkuSource(Queue<PriorityRequest> queue, Map<String, SkuMetadata> metadataMap) {
            this.queue = queue;
            this.metadataMap = metadataMap;
        }
    }

    /**
     * Equality and hash use only the type, so remove(new PriorityRequest(type, NORMAL)) finds the
     * queued entry for that type whatever priority it holds; the ordering comes from
     * PrioritizedTask.
     */
    private static final class PriorityRequest extends PrioritizedTask {
        private final String type;

        private PriorityRequest(String type, NetworkTaskManager.TaskPriority updatePriority) {
            super(updatePriority);
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof PriorityRequest) && (this.type.equals(((PriorityRequest) obj).type));
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashCode(type);
        }
    }

    /**
     * Set once by setLanguageSetting or filled with SkuIdList.EMPTY on first use; cleared only by
     * clearSkuIds. Every read and write goes through languageLock.
     */
    private SkuIdList languageSetting;
    /**
     * Selects which link-id map in ecLinkMap getECLink reads; while it is null, getECLink returns
     * null.
     */
    private String currentLinkKey;
    private volatile String featureType;
    /**
     * Guids sent as secret ids with the cached list query in requestSkuMetadataByGuids; duplicates
     * are kept and the list is emptied only by clearSkuIds.
     */
    final List<String> pendingGuids = new ArrayList<>();

    private final Object languageLock = new Object();
    /**
     * Makes the readiness check and the registration of a processing observable in
     * chainSkuDownload one step, so two requests for the same guid share one pipeline instead of
     * starting two.
     */
    private final Object readyLock = new Object();

    /**
     * The single generic download in progress, installed by compareAndSet in initGenericSku and
     * cleared by completeGenericSku; several steps read it to stop generic work once it is
     * cancelled.
     */
    private AtomicReference<SkuDownloadTask> genericDownloadTask = new AtomicReference<>();
    /**
     * The listener of the downloadSkuMetadata call that installed it; it is cleared when any
     * call's stream ends.
     */
    private final AtomicReference<DownloadListener> downloadListener = new AtomicReference<>();

    /**
     * Guids asked for with HIGH priority while no queued process task matched them;
     * downloadAndProcessInternal removes the guid and submits its task as HIGH.
     */
    final Set<String> priorityGuids = new CopyOnWriteArraySet<>();
    /**
     * Replaced whole by setHiddenSkuResponse; it starts as an empty response so the hidden checks
     * can run before any response arrives.
     */
    private HiddenSkuResponse skuResponse = new HiddenSkuResponse();

    //a map for guid and uri
    private final Map<String, URI> uriMap = new HashMap<>();

    // link id -> (guid -> link items)
    private final Map<String, Map<String, List<GetReplacedECLinkResponse.ECLinkItem>>> ecLinkMap = new HashMap<>();

    // exSkuId -> product preview id
    private final Map<String, Long> productPreviewIds = new HashMap<>();

    /**
     * Feature types still waiting for a local load. Polling takes the highest priority first, and
     * the prioritize methods move a type forward by removing it and offering it again as HIGH.
     */
    private final Queue<PriorityRequest> requestQueue = new PriorityBlockingQueue<>();
    /**
     * complete turns true only when the whole local load of the current round finishes;
     * isLocalSkuReady and initLocalSkus read it.
     */
    private final AtomicReference<LanguageFlag> localSkuState = new AtomicReference<>(new LanguageFlag());
    /**
     * The cached local-load completable of the current round, shared by every initLocalSkus caller
     * until it is reset to null.
     */
    private final AtomicReference<io.reactivex.Completable> localSkuCompletable = new AtomicReference<>();

    /**
     * A replay subject, so a waitForLocalSku that subscribes after a type was announced still sees
     * that announcement; serialized because announcements and completion can come from different
     * threads.
     */
    private final AtomicReference<io.reactivex.subjects.Subject<LoadRequest>> localSkuSubject =
            new AtomicReference<>(ReplaySubject.<LoadRequest>create().toSerialized());

    /**
     * Checked only when initGenericSku starts; a generic download already running is not stopped
     * by setting it.
     */
    AtomicBoolean genericDownloadBlocked = new AtomicBoolean(false);
    private final AtomicBoolean skuDownloadBlocked = new AtomicBoolean(false);

    /**
     * Completes when the running generic download ends; requestBanners waits on it before
     * cancelling.
     */
    private final AtomicReference<io.reactivex.Completable> genericCompletable = new AtomicReference<>();

    /**
     * Maps a template or pack id to the template ids allowed under it; read by getFeatureSkus and
     * isTemplateFiltered.
     */
    private final Map<String, List<String>> featureSkuMap = new ConcurrentHashMap<>();

    /**
     * Per-language memory cache of ready SKUs; the lookups, downloads and deletions below all read
     * and change it through its entries.
     */
    private final SkuCache skuCache = new SkuCache(this);

    public static List<String> getFeatureTypeNames() {
        // Every FeatureType except UNDEFINED, in enum order; createLocalSkuSource queues one
        // local-load request per name.
        List<String> list = new ArrayList<>();
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
            if (type != SkuBeautyMode.FeatureType.UNDEFINED) {
                list.add(type.toString());
            }
        }
        return list;
    }

    /**
     * The feature type (a SkuBeautyMode.FeatureType name) the camera was opened for.
     */
    public void setFeatureType(String featureType) {
        this.featureType = featureType;
    }

    public void setLanguageSetting(SkuIdList languageSetting) {
        // The first setting wins: a second call is logged with a NotAnError trace and the value
        // already held is kept.
        synchronized (languageLock) {
            if (this.languageSetting == null) {
                this.languageSetting = ObjectUtils.checkNotNull(languageSetting);
            } else {
                ConsultationModeUnit.logErrorEvent("SkuManager", "Should not set languageSetting twice", new NotAnError());
            }
        }
    }

    private void ensureLanguageSet(Collection<String> bannerId) {
        // Fills in the empty setting before any query. The value passed is a guid collection in
        // queryMetadataForGuids and a language code elsewhere; the memory cache is dropped only
        // when the setting has no multiple SKUs and that collection holds exactly one value that
        // SkuCacheHelper white-lists.
        synchronized (languageLock) {
            if (this.languageSetting == null) {
                ConsultationModeUnit.logEvent("SkuManager", "language is empty, set to default setting before query or download");
                this.languageSetting = SkuIdList.EMPTY;
            }
            if (!this.languageSetting.hasMultipleSkus() && !CollectionUtils.isEmpty(bannerId) && bannerId.size() == 1 && SkuCacheHelper.isSkuWhiteListedOrNot(bannerId)) {
                clearMemoryCache();
            }
        }
    }

    private boolean isDefaultLanguage() {
        // Fills in the default setting the same way, then reports hasMultipleSkus; callers pass
        // its negation to RequestSkuTask and SkuDownloadTask.
        synchronized (languageLock) {
            if (this.languageSetting == null) {
                ConsultationModeUnit.logEvent("SkuManager", "language is empty, set to default setting before query or download");

                this.languageSetting = SkuIdList.EMPTY;
            }
            return this.languageSetting.hasMultipleSkus();
        }
    }

    public void addPendingGuid(String guid) {
        // Duplicates are appended too; the list is only emptied by clearSkuIds.
        pendingGuids.add(guid);
    }

    /**
     * Adds the GUIDs of the SKUs that the brand store setting hides, so they are asked for as
     * secret ids.
     */
    public void addPendingGuid(FilterSettingResponse setting) {
        // Only the hidden-SKU guids are taken from the setting; an item list per SKU is not looked
        // at here.
        for (FilterSettingResponse.HiddenSku sku : setting.getHideSkus()) {
            addPendingGuid(sku.skuGUID);
        }
    }

    /**
     * Forgets the sku id list and the pending guids, so a new id list can be set after the user
     * data is cleared.
     */
    public void clearSkuIds() {
        // The setting is reset under the same lock its readers use, so the next query fills it in
        // again or waits for setLanguageSetting.
        synchronized (languageLock) {
            this.languageSetting = null;
        }
        pendingGuids.clear();
    }

    public Single<Result<Map<String, Collection<SkuMetadata>>>> queryMetadataForGuids(CacheStatus cacheStatus, Collection<String> guids) {
        // May drop the memory cache first; see ensureLanguageSet.
        ensureLanguageSet(guids);

        Collection<Single<Result<RequestSkuTask.SkuGroup>>> tasks = Lists.newArrayList();
        // One request per guid, each made with the device SKU locale; the requests are only built
        // here and run when the returned Single is subscribed.
        for (String guid : guids) {
            tasks.add(RequestSkuTask.newRequestTask(cacheStatus, guid, !isDefaultLanguage(), SkuLocaleUtility.getSkuLocale()).requestSkuMetadata(skuScheduler)
                    .subscribeOn(skuScheduler));
        }
        // concat runs the requests one after another in guid order; only after all have finished
        // does mergeQueryResults update the status date and evict the guids, and mergeResults then
        // builds the brand map.
        return Single.concat(tasks)
                .toList()
                .map(results -> mergeQueryResults(cacheStatus, guids, results))
                .map(SkuManager2::mergeResults);
    }

    private static List<Result<RequestSkuTask.SkuGroup>> mergeQueryResults(CacheStatus cacheStatus, Collection<String> guids,
                                                                          List<Result<RequestSkuTask.SkuGroup>> results) throws Exception {
        // These side effects run once, after every per-guid request has returned, even when some
        // of them returned an error result.
        SkuMetadataManager.setSkuStatusModifiedDate(cacheStatus);
        getInstance().skuCache.removeGuids(guids);
        return results;
    }

    private static Result<Map<String, Collection<SkuMetadata>>> mergeResults(List<Result<RequestSkuTask.SkuGroup>> results) throws Exception {
        // Keys are brand ids, so two groups of the same brand leave only the later one. The first
        // error ends the merge: for results [ok brand A, error e, ok brand B] the answer is a
        // Result holding e, and brand B is not looked at.
        Map<String, Collection<SkuMetadata>> map = new HashMap<>();
        for (Result<RequestSkuTask.SkuGroup> res : results) {
            if (res.isPresent()) {
                map.put(res.getValue().brandId, res.getValue().skus);
            } else {
                return new Result<>(res.getError());
            }
        }
        return new Result<>(map);
    }

    public static Single<Collection<String>> requestSkuByGuid(String guid) {
        // Asks for the guid list with this one guid as a secret id, at HIGH priority and in the
        // device language; the returned collection holds guids, not metadata.
        RequestSkuTask.SkuRequestSettings requestSetting = new RequestSkuTask.SkuRequestSettings.Builder()
                .secretIds(Collections.singleton(guid))
                .priority(NetworkTaskManager.TaskPriority.HIGH)
                .locale(LanguageUtils.getLanguageCode())
                .build();
        return requestSkuGuids(requestSetting);
    }

    public Single<Result<Collection<SkuMetadata>>> requestSkuMetadataByGuids(
            Collection<String> guids, SkuRequestConfig requestConfig) {
        // Public entry point; the work runs on skuScheduler.
        return requestSkuMetadataByGuids(guids, requestConfig, skuScheduler);
    }

    // caller decides which scheduler to work on
    private Single<Result<Collection<SkuMetadata>>> requestSkuMetadataByGuids(
            Collection<String> guids, SkuRequestConfig requestConfig, io.reactivex.Scheduler scheduler) {
        // A null collection is reported as a Result holding the exception, while an empty or
        // all-invalid collection below is reported as a Single error, so callers must handle both
        // ways.
        if (guids == null) {
            NullPointerException e = new NullPointerException();
            Log.e("SkuManager", "requestSkuMetadataByGuids error", e);
            ConsultationModeUnit.logErrorEvent("SkuManager", "requestSkuMetadataByGuids error", e);
            return Single.just(new Result<>(e));
        }
        ensureLanguageSet(Collections.singleton(requestConfig.languageCode));
        // A live filtered view over guids. When its size differs, the whole input, nulls written
        // as "null", is logged, and the request goes on with only the valid guids.
        final Collection<String> validGuids = Collections2.filter(guids, SkuManager2::isValidGuid);
        if (validGuids.size() != guids.size()) {
            Log.e("SkuManager", "guids validate failed!",
                    new Throwable(Joiner.on(",").useForNull("null").join(guids)));
            ConsultationModeUnit.logErrorEvent("SkuManager", "guids validate failed!",
                    new Throwable(Joiner.on(",").useForNull("null").join(guids)));
        }

        if (CollectionUtils.isEmpty(validGuids)) {
            return Single.error(new IllegalArgumentException("empty guid collection"));
        }

        Collection<SingleSource<Result<Collection<SkuMetadata>>>> querySkuMetaList = Lists.newArrayList();

        // forceRefresh is the settings' ignore-date-check flag (see RequestSkuTask.checkSkuStatus):
        // SKU start and end dates are always checked here.
        RequestSkuTask.SkuRequestSettings.Builder settingsBuilder = new RequestSkuTask.SkuRequestSettings.Builder()
                .secretIds(validGuids)
                .skipIds(Collections.emptySet())
                .forceRefresh(false)
                .priority(requestConfig.priority)
                .background(requestConfig.background)
                .useCache(requestConfig.useCache)
                .silent(requestConfig.silent)
                .taskType(requestConfig.taskType)
                .locale(requestConfig.languageCode)
                .countryCode(requestConfig.defaultHost);

        // With useCache the cached guid list is fetched first, with pendingGuids as secret ids and
        // the quick-launch brand query; for guids [a, b, c] and a list holding [a, c], b is passed
        // as a skip id to the metadata request.
        if (requestConfig.useCache) {
            querySkuMetaList.add(requestSkuGuids(
                    new RequestSkuTask.SkuRequestSettings.Builder()
                            .brandId(QuickLaunchPreferenceHelper.SkuSettings.getQueryParam())
                            .secretIds(pendingGuids)
                            .priority(requestConfig.priority)
                            .locale(requestConfig.languageCode)
                            .countryCode(requestConfig.defaultHost)
                            .build())
                    .flatMap((io.reactivex.functions.Function<Collection<String>, SingleSource<Result<Collection<SkuMetadata>>>>) cachedGuids ->
                            requestMetadataFromNetwork(guids, settingsBuilder, scheduler, cachedGuids)));
        } else {
            // Without the cache the metadata request is made directly, with no skip ids.
            querySkuMetaList.add(
                    new RequestSkuTask(settingsBuilder.build()).requestSkuMetadata(scheduler).map(SkuManager2::unwrapGroupResult)
            );
        }

        // Each branch adds exactly one source, so the list always holds one result and firstResult
        // returns it.
        return Single.concat(querySkuMetaList)
                .toList()
                .map(SkuManager2::firstResult);
    }

    private static boolean isValidGuid(String guid) {
        // Null and "" both fail, so such entries are dropped and logged by the caller.
        return !TextUtils.isEmpty(guid);
    }

    private static SingleSource<Result<Collection<SkuMetadata>>> requestMetadataFromNetwork(Collection<String> guids, RequestSkuTask.SkuRequestSettings.Builder settingsBuilder,
                                                                                   io.reactivex.Scheduler scheduler, Collection<String> cachedGuids) throws Exception {
        // The filter runs over the caller's full collection, not only the valid guids, and the
        // same shared builder is completed here with these skip ids.
        Collection<String> uncachedGuids = Collections2.filter(guids, guid -> notContains(cachedGuids, guid));
        RequestSkuTask.SkuRequestSettings settings = settingsBuilder
                .skipIds(uncachedGuids)
                .build();
        return new RequestSkuTask(settings).requestSkuMetadata(scheduler).map(SkuManager2::unwrapNetworkResult);
    }


    private static boolean notContains(Collection<String> cachedGuids, String guid) {
        return !cachedGuids.contains(guid);
    }

    private static Result<Collection<SkuMetadata>> unwrapNetworkResult(Result<RequestSkuTask.SkuGroup> res) throws Exception {
        // An error passes through; on success the brand id of the group is dropped and only its
        // SKUs are kept.
        if (!res.isPresent()) {
            return new Result<>(res.getError());
        }
        return new Result<>(res.getValue().skus);
    }

    private static Result<Collection<SkuMetadata>> unwrapGroupResult(Result<RequestSkuTask.SkuGroup> res) throws Exception {
        // Same unwrapping as unwrapNetworkResult, used on the path that does not read the cached
        // guid list.
        if (!res.isPresent()) {
            return new Result<>(res.getError());
        }
        return new Result<>(res.getValue().skus);
    }

    private static Result<Collection<SkuMetadata>> firstResult(List<Result<Collection<SkuMetadata>>> res) throws Exception {
        // Safe to take index 0 only because requestSkuMetadataByGuids puts exactly one source in
        // the list.
        return res.get(0);
    }

    io.reactivex.Observable<Result<String>> initGenericSku(CacheStatus cacheStatus, SkuRequestConfig requestConfig) {
        // A null status, a block or a locale change are all reported as one Result holding the
        // exception, not as a stream error.
        if (cacheStatus == null) {
            NullPointerException error = new NullPointerException();
            Log.e("SkuManager", "initGenericSku error", error);
            ConsultationModeUnit.logErrorEvent("SkuManager", "initGenericSku error", error);
            return io.reactivex.Observable.just(new Result<>(error));
        }

        if (genericDownloadBlocked.get() || isSkuDownloadBlocked() || isCurrentLanguage(requestConfig.skuLocale)) {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            return io.reactivex.Observable.just(new Result<>(new CancellationException()));
        }

        ensureLanguageSet(Collections.singleton(requestConfig.languageCode));
        Log.d("SkuManager", "start download generic sku flow");

        // Built before the check below; if another generic task is already running, this one is
        // dropped and the caller joins the running one.
        final SkuDownloadTask created = new SkuDownloadTask(this, cacheStatus, requestConfig, !isDefaultLanguage());
        SkuDownloadTask currentTask;
        // Loops only while the slot is empty and compareAndSet fails; a failure means another
        // caller installed its task, and the next read picks that task up, so the loop ends with
        // currentTask null only when this caller's task was installed.
        while ((currentTask = genericDownloadTask.get()) == null && !genericDownloadTask.compareAndSet(null, created)) {
            // another caller set a task between the read and the set: read it again
        }
        if (currentTask != null) {
            // A second caller gets the running task's observable and does not load local SKUs or
            // create a completion subject.
            return currentTask.skuObservable;
        } else {
            CompletableSubject subject = CompletableSubject.create();
            // Installs the subject only when none is held; completeGenericSku clears it again when
            // the stream ends.
            genericCompletable.compareAndSet(null, subject);

            // Local SKUs load first, and then the generic download stream runs; the completion
            // step runs however that stream ends.
            return initLocalSkus(Collections.singleton(requestConfig.languageCode), requestConfig.skuLocale)
                    .andThen(created.skuObservable.doFinally(() -> this.completeGenericSku(subject)));
        }
    }

    private void completeGenericSku(CompletableSubject subject) throws Exception {
        // The subject completes before the references are cleared, so a requestBanners waiting on
        // it runs its cancel step while genericDownloadTask still holds this finished task.
        subject.onComplete();
        genericDownloadTask.set(null);
        genericCompletable.set(null);
    }


    public io.reactivex.Observable<Result<String>> downloadSkuByGuids(String... deepLinkGuids) {
        // The shorter overloads default to HIGH priority; with HIGH, a SKU already downloading or
        // processing is moved forward in chainSkuDownload.
        return downloadSkuByGuids(Lists.newArrayList(deepLinkGuids),
                new SkuRequestConfig.SkuRequestConfigBuilder().withPriority(NetworkTaskManager.TaskPriority.HIGH).build());
    }

    public io.reactivex.Observable<Result<String>> downloadSkuByGuids(SkuRequestConfig requestConfig, String... deepLinkGuids) {
        return downloadSkuByGuids(Lists.newArrayList(deepLinkGuids), requestConfig);
    }

    public io.reactivex.Observable<Result<String>> downloadSkuByGuids(
            Collection<String> deepLinkGuids) {
        return downloadSkuByGuids(deepLinkGuids,
                new SkuRequestConfig.SkuRequestConfigBuilder().withPriority(NetworkTaskManager.TaskPriority.HIGH).build());
    }

    public io.reactivex.Observable<Result<String>> downloadSkuByGuids(
            Collection<String> deepLinkGuids,
            SkuRequestConfig requestConfig) {
        // Unlike initGenericSku, genericDownloadBlocked is not checked here; only the general
        // block and the locale are.
        if (deepLinkGuids == null) {
            NullPointerException error = new NullPointerException();
            Log.e("SkuManager", "downloadSkuByGuids error", error);
            ConsultationModeUnit.logErrorEvent("SkuManager", "downloadSkuByGuids error", error);
            return io.reactivex.Observable.just(new Result<>(error));
        }

        if (isSkuDownloadBlocked() || isCurrentLanguage(requestConfig.skuLocale)) {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            return io.reactivex.Observable.just(new Result<>(new CancellationException()));
        }

        Log.d("SkuManager", "begin query deeplink sku " + deepLinkGuids);

        // Both the metadata request and the download chain run on the io scheduler, not on the
        // single SKU thread.
        io.reactivex.Scheduler scheduler = io.reactivex.schedulers.Schedulers.io();
        return requestSkuMetadataByGuids(deepLinkGuids, requestConfig, scheduler)
                .toObservable()
                .compose((io.reactivex.ObservableTransformer<Result<Collection<SkuMetadata>>, Result<String>>) result ->
                        downloadDeeplinkSkus(deepLinkGuids, requestConfig, scheduler, result));
    }

    private io.reactivex.ObservableSource<Result<String>> downloadDeeplinkSkus(
            Collection<String> deepLinkGuids, SkuRequestConfig requestConfig, io.reactivex.Scheduler scheduler,
            io.reactivex.Observable<Result<Collection<SkuMetadata>>> result) {
        // Each metadata result, which is a single one here, turns into the stream of per-SKU
        // download results.
        return result.flatMap(r -> downloadDeeplinkSku(deepLinkGuids, requestConfig, scheduler, r));
    }

    private io.reactivex.ObservableSource<Result<String>> downloadDeeplinkSku(
            Collection<String> deepLinkGuids, SkuRequestConfig requestConfig, io.reactivex.Scheduler scheduler,
            Result<Collection<SkuMetadata>> r) throws Exception {
        // A failed metadata request becomes one error result; on success every SKU is downloaded
        // as non-generic work.
        if (!r.isPresent()) {
            return io.reactivex.Observable.just(new Result<>(r.getError()));
        } else {
            Log.d("SkuManager", "begin download deeplink sku " + deepLinkGuids);
            Collection<SkuMetadata> metadataList = r.getValue();
            return downloadSkuMetadata(metadataList, requestConfig, false, scheduler);
        }
    }

    private io.reactivex.Observable<SkuMetadata> loadSkuMetadataList(Collection<SkuMetadata> metadataList, SkuBeautyMode.FeatureType featureType,
                                                            boolean updateDb, String languageCode) {
        // The callable syncs the SKUs into the language's cache entry, writing the database only
        // when updateDb is set, and then every given metadata is emitted.
        io.reactivex.Observable<SkuMetadata> localSkuOp = io.reactivex.Observable
                .fromCallable((Callable<Collection<SkuMetadata>>) () -> loadLocalSkus(languageCode, metadataList, updateDb))
                .flatMap(localSkuList -> mergeLocalSkus(metadataList, localSkuList));

        // With a feature type, SKUs of that type come first; sorted collects all SKUs before it
        // emits any.
        return featureType != null ?
                localSkuOp.sorted((Comparator<SkuMetadata>) (s1, s2) -> compareByFeatureType(featureType, s1, s2)) :
                localSkuOp;
    }

    private Collection<SkuMetadata> loadLocalSkus(String languageCode, Collection<SkuMetadata> metadata, boolean updateDb) throws Exception {
        // The entry is created or found by SkuCache for this language; the given list is returned
        // as it was passed in.
        SkuCache.Entry entry = skuCache.getEntry(languageCode);
        entry.sync(metadata, updateDb);
        return metadata;
    }

    private static io.reactivex.ObservableSource<SkuMetadata> mergeLocalSkus(Collection<SkuMetadata> metaData, Collection<SkuMetadata> localSkuList) throws Exception {
        return io.reactivex.Observable.fromIterable(metaData);
    }

    private static int compareByFeatureType(
            SkuBeautyMode.FeatureType featureType, SkuMetadata s1, SkuMetadata s2) {
        // Case-insensitive type match: for LIPSTICK, with s1 a lipstick and s2 not, the result is
        // 0 - 1 = -1, so s1 sorts first; two of the same kind give 0.
        int s1Position = featureType.toString().equalsIgnoreCase(s1.getType()) ? 1 : 0;
        int s2Position = featureType.toString().equalsIgnoreCase(s2.getType()) ? 1 : 0;
        return s2Position - s1Position;
    }

    private io.reactivex.functions.Function<SkuMetadata, Result<SkuMetadata>> checkSkuStatusFunction(boolean generic, boolean ignoreDateCheck) {
        // Wraps checkSkuStatus so the stream carries a Result, letting one rejected SKU pass as a
        // value while the others go on.
        return metadata -> checkSkuStatus(ignoreDateCheck, generic, metadata);
    }

    private Result<SkuMetadata> checkSkuStatus(boolean ignoreDateCheck, boolean generic, SkuMetadata metadata) throws Exception {
        // A SKU outside its date window becomes a TemplateOutOfDateException result unless the
        // check or the SKU period is ignored.
        if (isSkuOutOfDate(metadata, ignoreDateCheck)) {
            ConsultationModeUnit.logEvent("SkuManager", "sku " + metadata.getGuid() + " out od date");
            return new Result<>(new YMKNetworkAPI.TemplateOutOfDateException());
        }

        // Generic work also stops once the shared generic task is cancelled; SKUs requested
        // directly are not affected.
        if (generic) {
            SkuDownloadTask downloadTask = genericDownloadTask.get();
            if (downloadTask != null && (downloadTask.isCancelled())) {
                ConsultationModeUnit.logEvent("SkuManager", "sku  download canceled");
                return new Result<>(new CancellationException());
            }
        }
        return new Result<>(metadata);
    }

    public io.reactivex.Observable<Result<String>> downloadSkuMetadata(
            Collection<SkuMetadata> skuMetadata,
            SkuRequestConfig requestConfig) {
        // Defaults to non-generic work on skuScheduler.
        return downloadSkuMetadata(skuMetadata, requestConfig, false);
    }

    public io.reactivex.Observable<Result<String>> downloadSkuMetadata(
            Collection<SkuMetadata> skuMetadata,
            SkuRequestConfig requestConfig,
            boolean generic) {
        return downloadSkuMetadata(skuMetadata, requestConfig, generic, skuScheduler);
    }

    private io.reactivex.Observable<Result<String>> downloadSkuMetadata(
            Collection<SkuMetadata> skuMetadata,
            SkuRequestConfig requestConfig,
            boolean generic,
            io.reactivex.Scheduler scheduler) {
        Log.d("SkuManager", "begin download sku by metadata");
        // A null collection is reported as a Result holding the exception, not as a stream error.
        if (skuMetadata == null) {
            NullPointerException error = new NullPointerException();
            Log.e("SkuManager", "downloadSkuByMetadata error", error);
            ConsultationModeUnit.logErrorEvent("SkuManager", "downloadSkuByMetadata error", error);
            return io.reactivex.Observable.just(new Result<>(error));
        }

        // A locale change or a block cancels the whole request before any listener is installed.
        if (isCurrentLanguage(requestConfig.skuLocale) || isSkuDownloadBlocked()) {
            return io.reactivex.Observable.just(new Result<>(new CancellationException()));
        }

        final String languageCode = requestConfig.languageCode;
        // When a listener is already installed, the new one is discarded; a discarded
        // ProgressReporter has its subject completed so its toast subscription ends. Whichever
        // listener is installed then hears about these SKUs.
        DownloadListener created = newDownloadListener(languageCode);
        if (!downloadListener.compareAndSet(null, created) && created instanceof ProgressReporter) {
            ((ProgressReporter) created).progressSubject.onComplete();
        }
        DownloadListener listener = downloadListener.get();
        if (listener != null) {
            listener.onSkusRequested(skuMetadata);
        }

        Collection<String> languages = Collections.singleton(languageCode);
        // Loads this language into the cache before the SKUs are synced into it.
        skuCache.loadLanguages(languages);
        // LIPSTICK is passed for sorting, so lipstick SKUs are handled first; generic is passed as
        // updateDb.
        return loadSkuMetadataList(skuMetadata, SkuBeautyMode.FeatureType.LIPSTICK, generic, languageCode)
                .subscribeOn(scheduler)
                .map(checkSkuStatusFunction(generic, false))
                .flatMap(r -> chainSkuDownload(requestConfig, generic, languageCode, scheduler, r))
                .doOnNext((io.reactivex.functions.Consumer<Result<String>>) r -> notifyDownloadListener(r))
                .doFinally(() -> clearDownloadListener());

    }

    private io.reactivex.ObservableSource<Result<String>> chainSkuDownload(
            SkuRequestConfig requestConfig, boolean generic, String languageCode, io.reactivex.Scheduler scheduler, Result<SkuMetadata> r)
            throws Exception {
        // Earlier rejections, such as an out-of-date SKU, pass through as results.
        if (!r.isPresent()) {
            return io.reactivex.Observable.just(new Result<>(r.getError()));
        }

        // Checked again here, since the locale can change between the request and this SKU's turn.
        if (isCurrentLanguage(requestConfig.skuLocale)) {
            return io.reactivex.Observable.just(new Result<>(new CancellationException()));
        }

        SkuMetadata metadata = r.getValue();
        if (generic) {
            SkuDownloadTask downloadTask = genericDownloadTask.get();
            if (downloadTask != null && downloadTask.isCancelled()) {
                Log.d("SkuManager", "generic sku been canceled, cancel downlaod sku " + metadata.getGuid());
                return io.reactivex.Observable.just(new Result<>(new CancellationException()));
            }
        }

        // The lock spans the check and the registration below, so a second request for a guid that
        // is still processing receives the first request's cached observable.
        synchronized (readyLock) {
            Log.d("SkuManager", "begin check if sku " + metadata.getGuid() + " is ready");
            SkuCache.Entry entry = skuCache.getEntry(languageCode);
            SkuDownloader skuDownloader = entry.getDownloader(metadata.getGuid());
            if (skuDownloader != null) {
                Log.d("SkuManager", metadata.getGuid() + " is downloading");
                // For HIGH priority, a download already in progress is asked to restart its
                // unfinished parts.
                if (requestConfig.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    skuDownloader.restartIncomplete();
                }
            }
            io.reactivex.Observable<Result<String>> processing = entry.getProcessing(metadata.getGuid());
            if (processing != null) {
                Log.d("SkuManager", metadata.getGuid() + " is processing");
                // A processing SKU asked for at HIGH priority is moved forward in the unzip queue,
                // or recorded for its coming submission, and the running pipeline is returned.
                if (requestConfig.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    prioritizeDownload(metadata.getGuid());
                }
                return processing;
            }
            boolean ready = entry.checkReady(metadata);
            Log.d("SkuManager", "finish check if sku " + metadata.getGuid() + " is ready");
            ConsultationModeUnit.logEvent("SkuManager", "sku is ready=" + ready);
            io.reactivex.Observable<Result<String>> downloadResult;
            // Branch order matters. Ready in the cache: report at once (generic work also records
            // it). Files complete: update only. Stored metadata without a partial download,
            // outside test mode: report the stored copy, then download. Pending update, partial
            // download or no templates: download and process. Otherwise: report ready from memory.
            if (ready) {
                if (generic) {
                    entry.addGeneric(metadata);
                }
                ConsultationModeUnit.logEvent("SkuManager", "return  sku " + metadata.getGuid() + " is ready");
                return io.reactivex.Observable.just(new Result<>(metadata.getGuid()));
            } else if (isSkuReady(metadata, languageCode)) {
                ConsultationModeUnit.logEvent("SkuManager", "isJustUpdate id: " + metadata.getGuid());
                downloadResult = downloadSkuWithPriority(metadata, requestConfig.priority, generic, requestConfig, scheduler);
            } else if (isJustDownload(metadata, languageCode)) {
                ConsultationModeUnit.logEvent("SkuManager", "isJustDownload id: " + metadata.getGuid());
                SkuDownloader downloader = new SkuDownloader(metadata, languageCode, requestConfig);
                entry.putDownloader(metadata.getGuid(), downloader);
                downloadResult = updateSkuMetadata(metadata, downloader.download(), requestConfig);
            } else if (isNeedDownloadAndProcess(metadata, languageCode)) {
                ConsultationModeUnit.logEvent("SkuManager", "isNeedDownloadAndProcess id: " + metadata.getGuid());
                SkuDownloader downloader = new SkuDownloader(metadata, languageCode, requestConfig);
                entry.putDownloader(metadata.getGuid(), downloader);
                downloadResult = downloadAndProcess(metadata, downloader.download(), requestConfig.priority, generic, requestConfig, scheduler);
            } else {
                ConsultationModeUnit.logEvent("SkuManager", "chainReportReady id: " + metadata.getGuid());
                downloadResult = reportReady(metadata, requestConfig);
            }
            // cache() lets every later subscriber share one run and its results; the finally step
            // unregisters the guid so the next request checks readiness again instead of replaying
            // an old result.
            io.reactivex.Observable<Result<String>> result = downloadResult
                    .doFinally(() -> releaseDownloadEntry(entry, metadata))
                    .cache();
            entry.putProcessing(metadata.getGuid(), result);
            return result;
        }
    }

    private static void releaseDownloadEntry(SkuCache.Entry entry, SkuMetadata metadata) throws Exception {
        // Runs when the cached pipeline ends, so only the processing mark is dropped; a downloader
        // is removed separately by downloadSkuChain.
        entry.removeProcessing(metadata.getGuid());
    }


    private void notifyDownloadListener(Result<String> r) throws Exception {
        DownloadListener listener = downloadListener.get();
        // Error results are not counted as downloaded.
        if (listener != null && r.isPresent()) {
            listener.onSkuDownloaded(r.getValue());
        }
    }


    private void clearDownloadListener() throws Exception {
        // getAndSet clears the slot at once, so overlapping calls do not complete the same
        // reporter twice; completing its subject ends the buffered toast subscription.
        DownloadListener listener = downloadListener.getAndSet(null);
        if (listener instanceof ProgressReporter) {
            ((ProgressReporter) listener).progressSubject.onComplete();
        }
    }

    private void prioritizeDownload(String guid) {
        // The queue cannot change a queued task's priority, so all tasks are drained and offered
        // back, the matching one rebuilt as HIGH. If none matched because the task is running or
        // not yet submitted, the guid waits in priorityGuids for its next submission.
        synchronized (downloadLock) {
            boolean updated = false;
            // drain and re-offer so the queue orders the task by its new priority
            Collection<Runnable> cachedQueue = new ArrayList<>();
            downloadQueue.drainTo(cachedQueue);
            for (Runnable r : cachedQueue) {
                SkuDownloadTask2 task = (SkuDownloadTask2) r;
                if (TextUtils.equals(task.getSkuMetadata().getGuid(), guid)) {
                    task = SkuDownloadTask2.withPriority(task, NetworkTaskManager.TaskPriority.HIGH);
                    updated = true;
                    downloadQueue.offer(task); //add back to queue
                } else {
                    downloadQueue.offer(task);
                }
            }
            if (!updated) {
                priorityGuids.add(guid);
            }
        }
    }

    private static boolean isJustDownload(SkuMetadata metadata, String languageCode) {
        // The logs below use the same tags as chainSkuDownload's branches; this check reads the
        // database.
        Log.d("SkuManager", "check sku " + metadata.getGuid() + " just need download");
        SkuMetadata cached = SkuMetadataDao.getMetadata(AppContext.getReadableDatabase(), metadata.getGuid(), languageCode);
        // True when metadata is already stored for this language, it has no partial download, and
        // test mode is off; test mode always forces a fresh download.
        return cached != null &&
                !SkuDownloader.hasPartialDownload(cached, languageCode) &&
                !QuickLaunchPreferenceHelper.SkuSettings.isTestMode();
    }


    private static boolean isJustUpdate(SkuMetadata metadata, Map<String, SkuMetadata> metadataMap, String languageCode) {
        // The same test as isJustDownload, but against the metadata map loaded once for the local
        // flow instead of the database.
        SkuMetadata existMetadata = metadataMap.get(metadata.getGuid());
        return existMetadata != null &&
                !SkuDownloader.hasPartialDownload(existMetadata, languageCode) &&
                !QuickLaunchPreferenceHelper.SkuSettings.isTestMode();
    }

    public static boolean isSkuReady(SkuMetadata metadata, String languageCode) {
        // Only the completeness of the downloaded files is checked; the cache and the database are
        // not looked at.
        return SkuDownloader.isComplete(metadata, languageCode);
    }

    private static boolean isNeedDownloadAndProcess(SkuMetadata metadata, String languageCode) {
        // A pending update or a partial download always needs processing; otherwise processing is
        // needed only when neither PanelDataCenter nor the template table holds a template for the
        // guid.
        if (SkuMetadataDao.hasPendingUpdate(AppContext.getReadableDatabase(), metadata.getGuid(), languageCode) ||
                SkuDownloader.hasPartialDownload(metadata, languageCode)) {
            return true;
        } else {
            if (PanelDataCenter.getSkuTemplates(metadata.getGuid(), new ItemSubType[0]).size() != 0) {
                return false;
            }

            if (TemplateDao.getTemplatesBySkuGuid(AppContext.getReadableDatabase(), metadata.getGuid()).size() != 0) {
                return false;
            }
            return true;
        }
    }

    private static boolean isSkuUpToDateInMap(SkuMetadata metadata, Map<String, SkuMetadata> metadataMap, String languageCode) {
        // True when metadata is stored in the map, or files are partly downloaded, even if the map
        // has no entry.
        return metadataMap.containsKey(metadata.getGuid()) || SkuDownloader.hasPartialDownload(metadata, languageCode);
    }

    private io.reactivex.ObservableSource<Result<SkuMetadata>> downloadSkuChain(
            SkuMetadata metadata, Single<SkuMetadata> job, String languageCode, io.reactivex.Scheduler workerScheduler) {
        // The rest of the chain observes on the given worker scheduler; download errors stay
        // stream errors here and are turned into results by the callers.
        return job
                .observeOn(workerScheduler)
                .doFinally(() -> clearSkuDownloadState(languageCode, metadata))
                .map(skuMetadata -> mapToResult(metadata, skuMetadata))
                .doOnSuccess((io.reactivex.functions.Consumer<Result<SkuMetadata>>) result -> logDownloadSuccess(metadata, result))
                .doOnError(e -> logDownloadFailure(metadata, e))
                .toObservable();
    }

    private void clearSkuDownloadState(String languageCode, SkuMetadata metadata) throws Exception {
        SkuCache.Entry entry = skuCache.getEntry(languageCode);
        ConsultationModeUnit.logEvent("SkuManager", "chainDownload#doFinally");
        entry.removeDownloader(metadata.getGuid());
    }

    private static Result<SkuMetadata> mapToResult(SkuMetadata metadata, SkuMetadata skuMetadata) throws Exception {
        // The result carries the metadata passed in by the caller.
        return new Result<>(metadata);
    }

    private static void logDownloadSuccess(SkuMetadata metadata, Result<SkuMetadata> r) throws Exception {
        ConsultationModeUnit.logEvent("SkuManager", "download sku success " + metadata.getGuid());
    }

    private static void logDownloadFailure(SkuMetadata metadata, Throwable e) throws Exception {
        ConsultationModeUnit.logEvent("SkuManager", "download sku failed " + metadata.getGuid());
    }

    private io.reactivex.Observable<Result<String>> updateSkuMetadata(
            SkuMetadata metadata, Single<SkuMetadata> job, SkuRequestConfig requestSetting) {
        // The stored metadata is read with the request's tag as its language; when present, it
        // takes the new extra and custom info before it is reported.
        SkuMetadata existMetadata = SkuMetadataDao.getMetadata(AppContext.getReadableDatabase(), metadata.getGuid(), requestSetting.tag);
        if (existMetadata != null) {
            existMetadata.setExtraInfo(metadata.getExtraInfo());
            existMetadata.setCustomInfo(metadata.getCustomInfo());
        }
        // The stored copy is put into the memory cache first, then the download runs; the download
        // step runs whatever the report result was, and any error becomes a result.
        return reportReady(existMetadata, requestSetting)
                .flatMap(r -> downloadAfterReportReady(metadata, job, requestSetting, r))
                .map(SkuManager2::mapToGuid)
                .onErrorReturn(SkuManager2::logReportReadyFailure);
    }

    private io.reactivex.ObservableSource<Result<SkuMetadata>> downloadAfterReportReady(SkuMetadata metadata, Single<SkuMetadata> job,
                                                                            SkuRequestConfig requestSetting, Result<String> r) throws Exception {
        // Runs on skuScheduler whatever scheduler the original request used.
        return downloadSkuChain(metadata, job, requestSetting.tag, skuScheduler);
    }

    private static Result<String> mapToGuid(Result<SkuMetadata> r) throws Exception {
        // Maps the finished download back to the guid that downloadSkuMetadata reports to its
        // listener.
        return new Result<>(r.getValue().getGuid());
    }

    private static Result<String> logReportReadyFailure(Throwable e) throws Exception {
        ConsultationModeUnit.logErrorEvent("SkuManager", "chainJustDownload", e);
        return new Result<>(e);
    }

    private io.reactivex.Observable<Result<String>> downloadAndProcess(
            SkuMetadata metadata, Single<SkuMetadata> job, NetworkTaskManager.TaskPriority priority, boolean generic,
            SkuRequestConfig requestConfig, io.reactivex.Scheduler scheduler) {
        // The download runs first; only then is the parse and insert task queued, and every error
        // along the way is returned as a result.
        return Single.fromObservable(downloadSkuChain(metadata, job, requestConfig.languageCode, scheduler))
                .flatMap((io.reactivex.functions.Function<Result<SkuMetadata>, SingleSource<Result<String>>>) r ->
                        processDownloadedSku(priority, generic, requestConfig, r))
                .subscribeOn(scheduler)
                .doOnSuccess((io.reactivex.functions.Consumer<Result<String>>) r -> logProcessSuccess(metadata, r))
                .onErrorReturn(SkuManager2::logProcessFailure)
                .toObservable();
    }

    private SingleSource<Result<String>> processDownloadedSku(NetworkTaskManager.TaskPriority priority, boolean generic,
                                                      SkuRequestConfig requestConfig, Result<SkuMetadata> r) throws Exception {
        SkuMetadata metadata = r.getValue();
        // The guid is wrapped ahead of time, since the queued task emits this same result when it
        // succeeds.
        return downloadAndProcessInternal(new Result<String>(metadata.getGuid()), metadata, priority, generic, requestConfig);
    }

    private static void logProcessSuccess(SkuMetadata metadata, Result<String> r) throws Exception {
        Log.d("SkuManager", "sku " + metadata.getGuid() + " chainDownloadAndProcess success");
    }

    private static Result<String> logProcessFailure(Throwable e) throws Exception {
        ConsultationModeUnit.logErrorEvent("SkuManager", "chainDownloadAndProcess", e);
        return new Result<>(e);
    }

    private Single<Result<String>> downloadAndProcessInternal(Result<String> result, SkuMetadata metadata,
                                                           NetworkTaskManager.TaskPriority priority, boolean generic,
                                                           SkuRequestConfig requestConfig) {
        // These checks run before the task is queued; the task checks its own cancellation and the
        // locale again when it runs.
        if (generic) {
            SkuDownloadTask downloadTask = genericDownloadTask.get();
            if (downloadTask != null && downloadTask.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }
        if (isCurrentLanguage(requestConfig.skuLocale)) {
            return Single.error(new CancellationException());
        }

        // A replay subject keeps the outcome even when the task finishes before singleOrError is
        // subscribed.
        io.reactivex.subjects.Subject<Result<String>> downloadAndUnzipOp = ReplaySubject.<Result<String>>create().toSerialized();
        // Held while reading priorityGuids and submitting, so prioritizeDownload cannot drain the
        // queue in between and miss this task.
        synchronized (downloadLock) {
            // remove both tests and consumes the mark, so a later submission of the same guid uses
            // its own priority again.
            NetworkTaskManager.TaskPriority updatePriority = priorityGuids.remove(metadata.getGuid())
                    ? NetworkTaskManager.TaskPriority.HIGH : priority;
            unzipExecutor.execute(
                    new SkuDownloadTask2(new SkuDownloadTask2.CancellableTask() {
                        @Override
                        public void run() {
                            try {
                                if (isCancelled() || isCurrentLanguage(requestConfig.skuLocale)) {
                                    downloadAndUnzipOp.onError(new CancellationException());
                                    return;
                                }
                                Log.d("SkuManager", "begin parse sku and insert db "
                                        + metadata.getGuid() + " with priority " + String.valueOf(updatePriority));
                                // HIGH work raises the worker thread to default priority; the
                                // finally block lowers it again so the next queued task does not
                                // run at the raised priority.
                                if (updatePriority == NetworkTaskManager.TaskPriority.HIGH) {
                                    Log.d("SkuManager", "change thread priority, old:" +
                                            Process.getThreadPriority(Process.myTid()) + ", new:" +
                                            Process.THREAD_PRIORITY_DEFAULT);
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                                }
                                // Parsed fresh when files are partly downloaded and no database
                                // update is pending; otherwise updateSkus removes and rebuilds the
                                // SKU's data.
                                if (SkuDownloader.hasPartialDownload(metadata, requestConfig.languageCode) &&
                                        !SkuMetadataDao.hasPendingUpdate(AppContext.getReadableDatabase(), metadata.getGuid(), requestConfig.languageCode)) {
                                    Log.d("SkuManager", "sku " + metadata.getGuid() + " begin parse sku");
                                    new SkuDownloadFileHandlers.SkuFullDownloadTask(metadata, requestConfig.languageCode).run();
                                } else {
                                    Log.d("SkuManager", "sku " + metadata.getGuid() + " begin update sku");
                                    SkuManager2.this.updateSkus(Collections.singletonList(metadata), requestConfig.languageCode);
                                }
                                Log.d("SkuManager", "finish parse sku and insert db" + metadata.getGuid());
                                // The SKU becomes readable from memory only after its data is in
                                // the database; this step throws if the locale changed, which
                                // fails the result.
                                SkuManager2.this.putIntoMemoryCache(createSkuInfo(metadata, requestConfig.languageCode), requestConfig);
                                ConsultationModeUnit.logEvent("SkuManager", "load sku success " + metadata.getGuid());

                                downloadAndUnzipOp.onNext(result);
                                downloadAndUnzipOp.onComplete();
                            } catch (Throwable e) {
                                downloadAndUnzipOp.onError(e);
                            } finally {
                                if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_BACKGROUND) {
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                }
                            }
                        }
                    }, metadata, updatePriority));
        }
        return downloadAndUnzipOp.singleOrError();
    }

    private io.reactivex.Observable<Result<String>> downloadSkuWithPriority(
            SkuMetadata metadata, NetworkTaskManager.TaskPriority priority, boolean generic,
            SkuRequestConfig requestConfig, io.reactivex.Scheduler scheduler) {
        // Defers updateSkuAsync until subscription on the given scheduler, so the cancellation
        // checks happen then rather than when chainSkuDownload builds the chain.
        return Single.just(metadata)
                .flatMap((io.reactivex.functions.Function<SkuMetadata, SingleSource<Result<String>>>) skuMetadata ->
                        updateSkuInternal(metadata, priority, generic, requestConfig, skuMetadata))
                .subscribeOn(scheduler)
                .onErrorReturn(SkuManager2::logUpdateFailure)
                .toObservable();
    }

    private SingleSource<Result<String>> updateSkuInternal(SkuMetadata metadata, NetworkTaskManager.TaskPriority priority, boolean generic,
                                                   SkuRequestConfig requestConfig, SkuMetadata skuMetadata) throws Exception {
        // The metadata emitted by Single.just is the same object as metadata.
        return updateSkuAsync(metadata, priority, generic, requestConfig);
    }

    private static Result<String> logUpdateFailure(Throwable e) throws Exception {
        ConsultationModeUnit.logErrorEvent("SkuManager", "chainUpdate", e);
        return new Result<>(e);
    }

    private Single<Result<String>> updateSkuAsync(
            SkuMetadata metadata, NetworkTaskManager.TaskPriority priority, boolean generic, SkuRequestConfig requestConfig) {
        // Like downloadAndProcessInternal, but the task is submitted without downloadLock and with
        // the given priority, so marks in priorityGuids and the thread priority boost do not
        // apply.
        if (generic) {
            SkuDownloadTask downloadTask = genericDownloadTask.get();
            if (downloadTask != null && downloadTask.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }
        if (isCurrentLanguage(requestConfig.skuLocale)) {
            return Single.error(new CancellationException());
        }

        io.reactivex.subjects.Subject<Result<String>> downloadAndUnzipOp = ReplaySubject.<Result<String>>create().toSerialized();

        // updateSkus runs on the unzip worker, in the same queue as process tasks, so updates and
        // parses of SKUs do not overlap.
        unzipExecutor.execute(
                new SkuDownloadTask2(new SkuDownloadTask2.CancellableTask() {
                    @Override
                    public void run() {
                        // This check sits outside the try, so a cancellation here is reported
                        // directly rather than through the catch.
                        if (isCancelled() || isCurrentLanguage(requestConfig.skuLocale)) {
                            downloadAndUnzipOp.onError(new CancellationException());
                            return;
                        }
                        try {
                            SkuManager2.this.updateSkus(Collections.singletonList(metadata), requestConfig.languageCode);
                            SkuManager2.this.putIntoMemoryCache(createSkuInfo(metadata, requestConfig.languageCode), requestConfig);
                            ConsultationModeUnit.logEvent("SkuManager", "update sku success " + metadata.getGuid());

                            downloadAndUnzipOp.onNext(new Result<>(metadata.getGuid()));
                            downloadAndUnzipOp.onComplete();
                        } catch (Throwable th) {
                            downloadAndUnzipOp.onError(th);
                        }
                    }
                }, metadata, priority));
        return downloadAndUnzipOp.singleOrError();
    }


    private io.reactivex.Observable<Result<String>> reportReady(
            SkuMetadata metadata, SkuRequestConfig requestSetting) {
        // A locale change or a cache failure becomes a result holding the error, so callers such
        // as updateSkuMetadata go on to their next step.
        return Single.just(metadata)
                .map(m -> reportReadyInternal(requestSetting, m))
                .onErrorReturn(SkuManager2::logReportReady)
                .toObservable();
    }

    private Result<String> reportReadyInternal(SkuRequestConfig requestSetting, SkuMetadata m) throws Exception {
        // Compares against the tag, the same key putIntoMemoryCache uses for the cache entry.
        if (isCurrentLanguage(requestSetting.tag)) {
            throw new CancellationException();
        }
        putIntoMemoryCache(createSkuInfo(m, requestSetting.tag), requestSetting);
        return new Result<>(m.getGuid());
    }

    private static Result<String> logReportReady(Throwable e) throws Exception {
        ConsultationModeUnit.logErrorEvent("SkuManager", "chainReportReady", e);
        return new Result<>(e);
    }

    private void putIntoMemoryCache(SkuInfo skuInfo, SkuRequestConfig requestSetting) {
        // Throws rather than returning, so the queued tasks and reportReadyInternal report the
        // cancellation through their error paths.
        if (isCurrentLanguage(requestSetting.tag)) {
            throw new CancellationException();
        }
        ConsultationModeUnit.logEvent("SkuManager", "put sku " + skuInfo.getMetadata().getGuid() + " into memory cache");
        SkuCache.Entry entry = skuCache.getEntry(requestSetting.tag);
        entry.put(skuInfo);
    }

    static SkuInfo createSkuInfo(SkuMetadata metadata, String languageCode) {

        // The image folder is always set; the DFP folder is set only when the DFP url has a
        // non-empty path, otherwise it is SkuInfo.NO_FOLDER.
        File unzipFolder = new File(SkuDownloader.getFolderPath(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, languageCode));
        File dfpUnzipFolder = SkuInfo.NO_FOLDER;
        if (metadata.getDfpUrl() != null && !TextUtils.isEmpty(metadata.getDfpUrl().getPath())) {
            dfpUnzipFolder = new File(SkuDownloader.getFolderPath(metadata, SkuDownloader.DownloadType.DFP_ZIP, languageCode));
        }
        SkuInfo skuInfo = new SkuInfo(metadata,
                unzipFolder,
                dfpUnzipFolder,
                metadata.getExtraInfo());

        return skuInfo;
    }

    public void removeFromMemoryCache(Iterable<String> markRemoveGuids) {
        skuCache.removeGuids(markRemoveGuids);
    }

    public static void markSkusAsDeleted(final List<String> skuIds, String languageCode) {
        // Null ids are dropped before the database call, and the copy is used for the mapping
        // below.
        final List<String> filteredIds = Lists.newArrayList(Iterables.filter(skuIds, Predicates.notNull()));
        final SQLiteDatabase database = AppContext.getWritableDatabase();
        boolean result = SkuMetadataDao.markAsDeleted(database, filteredIds);
        ConsultationModeUnit.logEvent("SkuManager", "SkuMetadataDao.markAsDeleted success=" + result + " marked ids:" + filteredIds);
        // A lazy view, so toSkuMetadata runs again each time removeSkus walks the list; ids
        // resolve through the lookup of the given language.
        List<SkuMetadata> metadataList = Lists.transform(
            ImmutableList.copyOf(filteredIds), id -> toSkuMetadata(languageCode, id));

        // delete is false, so only the memory cache is synced; templates and downloaded files stay
        // until a later removal.
        getInstance().removeSkus(database, metadataList, false, languageCode);

        TemplateUtils.notifyTemplateChanged();
    }

    private static SkuMetadata toSkuMetadata(String languageCode, String id) {
        ObjectUtils.checkNotNull(id);
        return lookup(languageCode).getMetadata(id);
    }

    public static void unmarkSkusDeleted(final List<String> skuIds) {
        boolean result = SkuMetadataDao.unmarkDeleted(AppContext.getWritableDatabase(), skuIds);
        // Restores the SKUs only in the device-language cache entry, whatever languages they were
        // stored under.
        getInstance().skuCache.getEntry(LanguageUtils.getLanguageCode()).restore(skuIds);

        ConsultationModeUnit.logEvent("SkuManager", "SkuMetadataDao.unmarkDeleted success=" + result + " unmarked ids:" + skuIds);
        TemplateUtils.notifyTemplateChanged();
    }

    private static Single<Collection<String>> requestSkuGuids(
            RequestSkuTask.SkuRequestSettings settings) {
        // Fetches the makeup list with the settings' cache policy, then queries every SKU id using
        // that response.
        return new NetworkRequestFactory.MakeupListFetch()
                .setCacheStrategy(settings.cachePolicy)
                .build()
                .flatMap((io.reactivex.functions.Function<CacheStatus, SingleSource<? extends Collection<String>>>) cacheStatus -> requestSkuGuidsInternal(settings, cacheStatus));
    }

    private static SingleSource requestSkuGuidsInternal(
            RequestSkuTask.SkuRequestSettings settings,
            CacheStatus cacheStatus) throws Exception {
        // A copy of the settings carries the fetched response into the id query.
        return SkuObservables.queryAllSkuIds(new RequestSkuTask.SkuRequestSettings.Builder(settings).response(cacheStatus).build());
    }

    public static boolean isIgnoreSkuPeriod() {
        // Secret builds and test mode ignore the period outright; otherwise an enabled test
        // configuration decides. For example, not secret, not test mode, test config enabled with
        // ignore set gives true; test config disabled gives false.
        boolean skip = BuildMode.SECRET.isCurrent() || QuickLaunchPreferenceHelper.SkuSettings.isTestMode();
        skip = TestConfigHelper.getInstance().isEnabled() && !skip ? TestConfigHelper.getInstance().isIgnoreSkuPeriod() : skip;
        return skip;
    }


    void clearMemoryCache() {
        // Logged with a NotAnError so the trace shows which caller reset the cache.
        ConsultationModeUnit.logErrorEvent("SkuManager", "reset memory cache in SkuManager", new NotAnError());
        skuCache.clear();
    }

    public void refreshSkus() {
        // Fire and forget: the cancel may still be waiting on the running generic download when
        // the device-language entry is refreshed on the next line.
        requestBanners().subscribe(RxObservers.empty());

        skuCache.getEntry(LanguageUtils.getLanguageCode()).refresh();
    }

    public void clearAll() {
        // Deletes database rows and files, so it must run off the main thread; a null database
        // returns before anything is changed.
        ThreadAssert.assertNotMainThread();
        ConsultationModeUnit.logErrorEvent("SkuManager", "clearAll()", new NotAnError());
        DebugTrace.TraceSection clearSkuAndAllCaches = DebugTrace.begin("SkuManager", "cleanSkuAndAllCaches");
        DebugTrace.TraceSection getWritableDatabase = DebugTrace.begin("SkuManager", "YMKDatabase.getWritableDatabase");
        SQLiteDatabase database = AppContext.getWritableDatabase();
        getWritableDatabase.close();
        if (database == null) {
            Log.e("SkuManager", "YMKDatabase.getWritableDatabase returns null!", new NullPointerException());
            return;
        }
        // Loaded once and used for every language: protected SKU ids keep their data and files,
        // and protected template ids keep their templates.
        NotRemovableTable notRemovableTable = NotRemovableTable.load(database);

        DebugTrace.TraceSection getAllId = DebugTrace.begin("SkuManager", "SkuMetadataDao.getAllIds");

        for (String languageCode : SkuCacheHelper.getLanguageSetting().getLanguageCodes()) {
            List<String> allIds = SkuMetadataDao.getSkuGuids(database, languageCode);
            getAllId.close();

            List<String> ids = new ArrayList<>();

            // An empty protected list means every stored SKU of this language is deleted.
            if (CollectionUtils.isEmpty(notRemovableTable.skuIds)) {
                ids.addAll(allIds);
                ConsultationModeUnit.logEvent("SkuManager", "delete all sku data and downloaded files, because notRemovableTable.skuIds is empty");
            } else {
                for (String id : allIds) {
                    if (!notRemovableTable.skuIds.contains(id)) {
                        ids.add(id);
                        ConsultationModeUnit.logEvent("SkuManager", "delete sku data and download files, id: " + id);
                    } else {
                        ConsultationModeUnit.logEvent("SkuManager", "keep sku data and download files, id: " + id);
                    }
                }
            }

            //no clear if delete templates operations failed
            boolean failed = !(DbTransactionHelper.runInTransaction(database,
                    () -> deleteSkuTemplates(ids, database, notRemovableTable), YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA_AND_TEMPLATE));
            // A failed template deletion returns from clearAll at once, so later languages, the
            // cache evictions and the local-load reset are all skipped and no files are deleted
            // for this language.
            if (failed) {
                return;
            }

            for (String skuId : ids) {
                getAllId = DebugTrace.begin("SkuManager", "getSkuMetadataByGUID");
                // Metadata is looked up in the device-language cache first; PERFECT_METADATA marks
                // a miss, and then the stored row of this language is tried.
                SkuMetadata metadataList = getLookup().getSkuMetadataByGUID(skuId, SkuUnitHelper.getSkuType(skuId));
                getAllId.close();

                if (metadataList == SkuManager2.PERFECT_METADATA) {
                    metadataList = SkuMetadataDao.getMetadata(database, skuId, languageCode);
                    if (metadataList == null) {
                        metadataList = SkuManager2.PERFECT_METADATA;
                    }
                }

                // A SKU found in neither place is skipped, since its folders cannot be located
                // without metadata.
                if (metadataList == SkuManager2.PERFECT_METADATA) {
                    continue;
                }

                getAllId = DebugTrace.begin("SkuManager", "deleteDownloadFiles");
                // Deletes folders with a null language; see deleteDownloadFiles.
                deleteDownloadFiles(metadataList);
                getAllId.close();
            }
        }

        DebugTrace.TraceSection closeable = DebugTrace.begin("SkuManager", "SkuCacheHelper.evictAll");
        boolean successful = SkuCacheHelper.evictAll();
        closeable.close();
        ConsultationModeUnit.logEvent("SkuManager", String.format("SkuCacheHelper.evictAll() return %b", successful));

        // reset local sku downloader
        localSkuState.set(new LanguageFlag());
        localSkuCompletable.set(null);

        // Completing the old subject ends every awaitLoadRequest still waiting on it: takeUntil
        // completes with its list, so those waitForLocalSku calls complete normally.
        localSkuSubject.getAndSet(ReplaySubject.<LoadRequest>create().toSerialized()).onComplete();

        closeable = DebugTrace.begin("SkuManager", "resetData");
        clearMemoryCache();
        closeable.close();

        closeable = DebugTrace.begin("SkuManager", "SkuRequester.RequestProductPreview.cleanCache");
        SkuRequester.ProductPreviewRequester.clearProductPreviewCache();
        closeable.close();

        ConsultationModeUnit.logEvent("SkuManager", "end of clearAll()");
        clearSkuAndAllCaches.close();
    }

    /**
     * Returns a Boolean for the transaction helper. false makes clearAll stop before any file is
     * deleted.
     */
    private static Boolean deleteSkuTemplates(
                    List<String> ids, SQLiteDatabase database, NotRemovableTable notRemovableTable)
            throws Exception {
        // The trace label records how many SKUs the transaction will delete.
        DebugTrace.TraceSection getAll = DebugTrace.begin("SkuManager", "TemplateUtils.deleteSkuTemplates, " + ids.size() + " skus will be deleted...");
        boolean deleted = PanelDataCenter.deleteSkuTemplates(database, ids, notRemovableTable.templateIds);
        getAll.close();
        return deleted;
    }

    public void removeSku(SkuMetadata metadata, String languageCode) {
        // delete is true, so templates and files of SKUs outside the protected table are removed
        // as well.
        removeSkus(AppContext.getWritableDatabase(),
                Collections.singletonList(metadata), true, languageCode);
    }


    private void removeSkus(final SQLiteDatabase database,
                         final List<SkuMetadata> metadataList,
                         final boolean delete, String languageCode) {
        // An empty or null list is logged and ignored.
        if (CollectionUtils.isEmpty((Collection<?>) metadataList)) {
            NullPointerException error = new NullPointerException();
            Log.e("SkuManager", "removeSku error", error);
            ConsultationModeUnit.logErrorEvent("SkuManager", "removeSku error", error);
            return;
        }

        ConsultationModeUnit.logEvent("SkuManager", "[removeSku] sku ids: " + String.valueOf(Lists.transform(metadataList, SkuMetadata::getGuid)));
        SkuCache.Entry entry = skuCache.getEntry(languageCode);
        // The cache entry of this language is synced first, with delete telling the entry whether
        // this is a deletion.
        entry.sync(metadataList, delete);

        if (delete) {

            NotRemovableTable notRemovableTable = NotRemovableTable.load(database);
            List<SkuMetadata> deleteList = new ArrayList<>(); // metadata whose skuIds are not in the not-removable table
            for (SkuMetadata metadata : metadataList) {
                // Protected SKUs are left out; their memory cache entries are still synced above.
                if (!notRemovableTable.skuIds.contains(metadata.getGuid())) {
                    deleteList.add(metadata);
                }
            }
            List<String> ids = Lists.transform(deleteList, SkuMetadata::getGuid);
            boolean success = PanelDataCenter.deleteSkuTemplates(database, ids, notRemovableTable.templateIds);

            // Files are deleted only when the template deletion succeeded, and then with a null
            // language, as in clearAll.
            if (success) {
                for (SkuMetadata metadata : deleteList) {
                    deleteDownloadFiles(metadata);
                }
            }
            ConsultationModeUnit.logEvent("SkuManager", "[removeSku] delete data sku ids: " + ids);
        }
    }

    public void updateSkus(final List<SkuMetadata> skus, String languageCode) {
        final SQLiteDatabase database = AppContext.getWritableDatabase();
        // Run at once on the calling thread: cache sync, template and file deletion, then parsing,
        // in that order.
        new Runnable() {
            @Override
            public void run() {
                SkuManager2.this.removeSkus(database, skus, false, languageCode);
                deleteTemplates();
                parseSkus();
            }

            /**
             * Deletes the templates of the skus and the download files of the skus that are not
             * in the NotRemovableTable.
             */
            void deleteTemplates() {
                NotRemovableTable notRemovableTable = NotRemovableTable.load(database);
                boolean success = PanelDataCenter.deleteSkuTemplates(
                    database, Lists.transform(skus, SkuMetadata::getGuid), notRemovableTable.templateIds);
                if (!success) {
                    // Throwing here stops the update before any parsing; the callers on the unzip
                    // worker catch it and fail that SKU's result.
                    throw new SQLiteException();
                }

                for (SkuMetadata metadata : skus) {
                    if (notRemovableTable.skuIds.contains(metadata.getGuid())) {
                        continue; // Skip this SKU
                    }
                    // The stored copy, when present, decides which folders are deleted, so files
                    // from an earlier download of this language are found.
                    SkuMetadata metadataInDB = SkuMetadataDao.getMetadata(AppContext.getReadableDatabase(), metadata.getGuid(), languageCode);
                    if (metadataInDB != null) {
                        metadata = metadataInDB;
                    }
                    deleteDownloadFilesForLanguage(metadata, languageCode);
                }
            }

            void parseSkus() {
                for (SkuMetadata metadata : skus) {
                    SkuDownloadFileHandlers.SkuFullDownloadTask task = new SkuDownloadFileHandlers.SkuFullDownloadTask(metadata, languageCode);
                    // Each SKU is parsed and then its stored metadata row for this language is
                    // deleted.
                    task.run();
                    SkuMetadataDao.delete(AppContext.getWritableDatabase(), metadata.getGuid(), languageCode);
                }
            }
        }.run();
    }

    public void markLocalSkusDeleted(SQLiteDatabase database) {
        ThreadAssert.assertNotMainThread();
        try {
            // Without a stored list of video consultation SKUs, every stored SKU is marked
            // deleted.
            List<String> videoConsultationSkuList = QuickLaunchPreferenceHelper.getStringList("PREFERENCE_KEY_VIDEO_CONSULTATION_SKUS");
            if (!CollectionUtils.isEmpty((Collection) videoConsultationSkuList)) {
                // Waits up to 5 seconds for the account check, using -1 when no account is signed
                // in; a timeout or any other failure falls through to the catch, which marks every
                // SKU deleted.
                DoNetworkBA.Result<DoNetworkBA.IsBAResult> videoConsultationResult =
                        (DoNetworkBA.Result) VideoConsultationUtility.queryIsBA(AccountManager.getAccount() != null
                                ? AccountManager.getAccount().id : -1L, false).get(5L, TimeUnit.SECONDS);

                // Enabled when the answer and its result are both present; only then are the
                // consultation SKUs kept.
                boolean isVideoConsultationEnable = videoConsultationResult != null && videoConsultationResult.getResult() != null;

                List<String> allLookIds = SkuMetadataDao.getAllSkuIds(database);
                // the sku ids required for video consultation are excluded if video consultation is enabled
                if (isVideoConsultationEnable) {
                    markAsDeleted(database, allLookIds, videoConsultationSkuList);
                } else {
                    markAsDeleted(database, allLookIds, Collections.emptyList());
                }
            } else {
                markAllAsDeleted(database, SkuMetadataDao.getAllSkuIds(database));
            }
        } catch (Throwable th) {
            ConsultationModeUnit.logErrorEvent("SkuManager", "", th);
            markAllAsDeleted(database, SkuMetadataDao.getAllSkuIds(database));
        }
    }

    private void markAllAsDeleted(SQLiteDatabase database, List<String> markIds) {
        markAsDeleted(database, markIds, null);
    }

    // marks every given skuId as deleted except the excludeIds
    private void markAsDeleted(SQLiteDatabase database, List<String> markIds, List<String> excludeIds) {
        List<String> filteredIds = new ArrayList<>();
        for (String skuId : markIds) {
            // A null or empty exclusion list keeps every id; for ids [a, b, c] and exclusions [b],
            // a and c are marked.
            if (!CollectionUtils.isEmpty((Collection) excludeIds) && excludeIds.contains(skuId)) {
                continue;
            }
            filteredIds.add(skuId);
        }

        // Nothing left to mark means nothing is removed.
        if (CollectionUtils.isEmpty((Collection<?>) filteredIds)) {
            return;
        }
        List<SkuMetadata> skuMetadatas = new ArrayList<>();
        for (String languageCode : SkuCacheHelper.getLanguageSetting().getLanguageCodes()) {
            for (String filterId : filteredIds) {
                // The metadata is read before its row is deleted, so removeSkus can still find the
                // SKU's folders.
                SkuMetadata metadata = SkuMetadataDao.getMetadata(database, filterId, languageCode);
                SkuMetadataDao.markSkuDeleted(database, filterId);
                SkuMetadataDao.delete(database, filterId, languageCode);
                if (metadata != null) {
                    skuMetadatas.add(metadata);
                }
            }
            // Deletes templates and files of the collected SKUs through removeSkus with delete
            // set.
            removeSkus(database, skuMetadatas, true, languageCode);
        }
    }

    private static boolean deleteDownloadFilesForLanguage(SkuMetadata metadata, String languageCode) {
        boolean valid = true;
        for (SkuDownloader.DownloadType type : SkuDownloader.DownloadType.values()) {
            // Once one folder fails to delete, valid stays false and the && skips deleting the
            // remaining types; with three types where the second fails, the third folder is kept
            // and false is returned.
            boolean linkable = valid && FileUtils.delete(new File(SkuDownloader.getFolderPath(metadata, type, languageCode)));
            valid = linkable;
        }
        return valid;
    }

    private static boolean deleteDownloadFiles(SkuMetadata metadata) {
        boolean valid = true;
        for (SkuDownloader.DownloadType type : SkuDownloader.DownloadType.values()) {
            // As deleteDownloadFilesForLanguage, with null as the language passed to
            // getFolderPath.
            boolean linkable = valid && FileUtils.delete(new File(SkuDownloader.getFolderPath(metadata, type, null)));
            valid = linkable;
        }
        return valid;
    }

    public static SkuLookup lookup(String languageSetting) {
        // Each call builds a new SkuLookup over the cache entry of that language code.
        return getInstance().createLookup(languageSetting);
    }

    public static SkuLookup defaultLookup() {
        return getInstance().getLookup();
    }

    private SkuLookup createLookup(String languageCode) {
        // The entry is found or created by SkuCache.getEntry.
        return new SkuLookup(skuCache.getEntry(languageCode));
    }

    public SkuLookup getLookup() {
        // Reads the entry of the device language at call time, so a language change is seen by the
        // next call.
        return new SkuLookup(skuCache.getEntry(LanguageUtils.getLanguageCode()));
    }

    /**
     * The ready skus of the device language that the query selects; see SkuManager.getSkusWithFilter.
     */
    public List<SkuMetadata> getSkus(SkuQuery query) {
        // A new SkuManager wraps a fresh device-language lookup on each call.
        return new SkuManager(getLookup()).getSkusWithFilter(query);
    }

    /**
     * The ready skus of the device language with the feature type and one of the sub types.
     */
    public List<SkuMetadata> getReadySkus(String featureType, ItemSubType... subTypes) {
        return getSkus(new SkuQuery.Builder()
                .setFeatureType(featureType)
                .setSubTypes(java.util.Arrays.asList(subTypes))
                .build());
    }

    /**
     * One vendor per display name among the skus the query selects; see SkuManager.getSkuVendors.
     */
    public List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2> getSkuVendors(SkuQuery query) {
        return new SkuManager(getLookup()).getSkuVendors(query);
    }

    /**
     * The vendors of the skus the query selects, one per path or vendor id; see
     * SkuManager.getUniqueSkuVendors.
     */
    public List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2> getNonVendorSkus(SkuQuery query) {
        return new SkuManager(getLookup()).getUniqueSkuVendors(query);
    }

    /**
     * The metadata of a ready sku in the device language, or PERFECT_METADATA.
     */
    public SkuMetadata getSku(String skuGuid, boolean includeDeletedSku) {
        return getLookup().getSkuMetadata(skuGuid, includeDeletedSku);
    }

    /**
     * Whether the face-contour sku's sub type holds the contour ("contour" or "highlight_contour").
     */
    public boolean matchesContour(String skuGuid, String itemGuid, boolean includeDeletedSku) {
        return matchesFaceContourSubType(skuGuid, includeDeletedSku, ItemSubType.CONTOUR);
    }

    /**
     * Whether the face-contour sku's sub type holds the highlight ("highlight" or "highlight_contour").
     */
    public boolean matchesHighlight(String skuGuid, String itemGuid, boolean includeDeletedSku) {
        return matchesFaceContourSubType(skuGuid, includeDeletedSku, ItemSubType.HIGHLIGHT);
    }

    private boolean matchesFaceContourSubType(String skuGuid, boolean includeDeletedSku, ItemSubType target) {
        // A SKU that is not ready gives PERFECT_METADATA here, whose sub type decides the result.
        SkuMetadata sku = getSku(skuGuid, includeDeletedSku);
        if (sku == null) {
            return false;
        }
        ItemSubType subType = ItemSubType.fromName(com.pf.ymk.model.BeautyMode.FACE_CONTOUR, sku.getSubType());
        // HIGHLIGHT_CONTOUR counts for both targets: a SKU of that sub type matches both
        // matchesContour and matchesHighlight.
        return subType == target || subType == ItemSubType.HIGHLIGHT_CONTOUR;
    }

    /**
     * Whether the sku is ready in the device language, so getSku returns its own metadata.
     */
    public boolean isSkuReady(String skuGuid, boolean includeDeletedSku) {
        return getLookup().getSkuInfo(skuGuid, includeDeletedSku) != null;
    }

    public String getPatternImage(String skuGuid, boolean includeDeletedSku) {
        return getImage(skuGuid, "patternImage", includeDeletedSku);
    }

    public String getPaletteImage(String skuGuid, boolean includeDeletedSku) {
        return getImage(skuGuid, "paletteImage", includeDeletedSku);
    }

    public String getConfigurableImage(String skuGuid, boolean includeDeletedSku) {
        return getImage(skuGuid, "configurableImage", includeDeletedSku);
    }

    public String getFallbackImage(String skuGuid, boolean includeDeletedSku) {
        return getImage(skuGuid, "fallbackImage", includeDeletedSku);
    }

    /**
     * The sku's thumbnail for one subtype: the extra info's "thumbnail_" + subtype, else its
     * "thumbnail" (a sku without subtypes, or an empty subtype).
     */
    public String getThumbnailPath(String skuGuid, String subType, boolean includeDeletedSku) {
        return getSubTypeImage(skuGuid, "thumbnail", subType, includeDeletedSku);
    }

    /**
     * Like getThumbnailPath, for the fallback image ("fallbackImage_" + subtype, else "fallbackImage").
     */
    public String getFallbackThumbnailPath(String skuGuid, String subType, boolean includeDeletedSku) {
        return getSubTypeImage(skuGuid, "fallbackImage", subType, includeDeletedSku);
    }

    private String getSubTypeImage(String skuGuid, String key, String subType, boolean includeDeletedSku) {
        // For key "thumbnail" and sub type "lip", "thumbnail_lip" is tried first and "thumbnail"
        // is used when that gives ""; an empty sub type goes straight to "thumbnail".
        String image = TextUtils.isEmpty(subType) ? "" : getImage(skuGuid, key + "_" + subType, includeDeletedSku);
        return TextUtils.isEmpty(image) ? getImage(skuGuid, key, includeDeletedSku) : image;
    }

    /**
     * An image named in the sku's extra info, found in its unzipped image folder; "" when the sku
     * is not ready or names none.
     */
    private String getImage(String skuGuid, String key, boolean includeDeletedSku) {
        SkuInfo skuInfo = getLookup().getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getImage(key) : "";
    }

    public String getPatternLink(String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = getLookup().getSkuInfo(skuGuid, includeDeletedSku);
        // "" when the SKU is not ready in the device language.
        return skuInfo != null ? skuInfo.getInfoValue("patternLink") : "";
    }

    public boolean isStatic(String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = getLookup().getSkuInfo(skuGuid, includeDeletedSku);
        // False when the SKU is not ready.
        return skuInfo != null && skuInfo.isStatic();
    }

    public String getDetail(String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = getLookup().getSkuInfo(skuGuid, includeDeletedSku);
        // "" when the SKU is not ready.
        return skuInfo != null ? skuInfo.getInfoValue("detail") : "";
    }

    public SkuInfo.ButtonAction getButtonAction(String skuGuid, boolean includeDeletedSku) {
        // Delegates to SkuManager over the device-language lookup.
        return new SkuManager(getLookup()).getSkuButtonAction(skuGuid, includeDeletedSku);
    }

    public SkuInfo.ButtonImage getButtonImage(String skuGuid, boolean includeDeletedSku) {
        // Delegates to SkuManager over the device-language lookup.
        return new SkuManager(getLookup()).getSkuButtonImage(skuGuid, includeDeletedSku);
    }

    /**
     * The item of the sku that the template stands for; see SkuManager.findSkuItem.
     */
    public SkuMetadata.ItemInfo getItemInfo(String skuGuid, String templateId, boolean includeDeletedSku) {
        // false asks for a direct match of the template, not a bound one.
        return new SkuManager(getLookup()).findSkuItem(skuGuid, templateId, false, includeDeletedSku);
    }

    /**
     * Like getItemInfo, for a template bound to another one: its pattern or palette may match.
     */
    public SkuMetadata.ItemInfo getBoundItemInfo(String skuGuid, String templateId, boolean includeDeletedSku) {
        return new SkuManager(getLookup()).findSkuItem(skuGuid, templateId, true, includeDeletedSku);
    }

    /**
     * The colors of the item the template stands for, such as "FF0000,00FF00"; "" when none.
     */
    public String getColorString(String skuGuid, String templateId, boolean includeDeletedSku) {
        SkuMetadata.ItemInfo item = getItemInfo(skuGuid, templateId, includeDeletedSku);
        // Delegates the lookup to getItemInfo and returns the item's colors.
        return item != null ? item.getColor() : "";
    }

    /**
     * The name of the item the palette template stands for; "" when none.
     */
    public String getPaletteTitle(String skuGuid, String templateId, boolean includeDeletedSku) {
        SkuMetadata.ItemInfo item = getItemInfo(skuGuid, templateId, includeDeletedSku);
        return item != null ? item.getName() : "";
    }

    /**
     * The description of the item the palette template stands for; "" when none.
     */
    public String getPaletteDescription(String skuGuid, String templateId, boolean includeDeletedSku) {
        SkuMetadata.ItemInfo item = getItemInfo(skuGuid, templateId, includeDeletedSku);
        return item != null ? item.getDescription() : "";
    }

    /**
     * The label read out for the palette: its item's name; "" when none.
     */
    public String getPaletteAccessibilityLabel(String skuGuid, String templateId, boolean includeDeletedSku) {
        return getPaletteTitle(skuGuid, templateId, includeDeletedSku);
    }

    /**
     * The settings the ready skus of the device language carry.
     */
    public static SkuConfigs getConfigs() {
        return new SkuConfigs(defaultLookup());
    }

    /**
     * The ready sku of skuGuid in the device language, or else the one of fallbackSkuGuid; null
     * when neither is ready.
     */
    public SkuInfo findSkuInfo(String skuGuid, String fallbackSkuGuid, boolean includeDeletedSku) {
        SkuLookup lookup = getLookup();
        // The fallback guid is tried only when the first SKU is not ready.
        SkuInfo skuInfo = lookup.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo : lookup.getSkuInfo(fallbackSkuGuid, includeDeletedSku);
    }

    /**
     * The display name of the sku, or its full name when it has none, found as findSkuInfo finds
     * it: the sku of skuGuid, else the sku set of skuSetGuid. "" when neither is ready.
     */
    public String getSkuName(String skuGuid, String skuSetGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = findSkuInfo(skuGuid, skuSetGuid, includeDeletedSku);
        if (skuInfo == null) {
            return "";
        }
        // An empty display name falls back to the full name.
        return TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getFullName() : skuInfo.getDisplayName();
    }

    /**
     * The fallback name in the extra info of the sku findSkuInfo finds; "" when none.
     */
    public String getFallbackName(String skuGuid, String fallbackSkuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = findSkuInfo(skuGuid, fallbackSkuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getInfoValue("fallbackName") : "";
    }

    /**
     * The pattern image, in the unzipped image folder, of the sku findSkuInfo finds; "" when
     * none.
     */
    public String getSkuCachePath(String skuGuid, String fallbackSkuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = findSkuInfo(skuGuid, fallbackSkuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getImage("patternImage") : "";
    }

    /**
     * The ready sku of the feature type that holds the item (its GUID or its template, see
     * SkuManager.findSkuItem), or that is the item when the product card hands the sku's own GUID;
     * skus on the white list count even when deleted. PERFECT_METADATA when none holds it.
     */
    public SkuMetadata getSkuMetadata(String featureType, String itemGuid, Collection<String> whiteList) {
        SkuManager manager = new SkuManager(getLookup());
        // The white list goes in as SKU ids of the query, which the javadoc says lets deleted SKUs
        // count.
        List<SkuMetadata> skus = manager.getSkusWithFilter(new SkuQuery.Builder()
                .setFeatureType(featureType)
                .setSkuIds(whiteList)
                .build());
        for (SkuMetadata metadata : skus) {
            // The item is searched with deleted SKUs included; the first matching SKU in query
            // order wins.
            if (metadata.getGuid().equals(itemGuid) || manager.findSkuItem(metadata.getGuid(), itemGuid, false, true) != null) {
                return metadata;
            }
        }
        return PERFECT_METADATA;
    }

    /**
     * The downloaded series logo of the sku, looked up the way the product info bar does it
     * (consultation or general series paths); "" when none.
     */
    public String getSeriesImagePath(String skuGuid, boolean includeDeletedSku) {
        boolean consultation = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled();
        // Consultation mode picks both the series type and the logo paths to search; a SKU that is
        // not ready passes PERFECT_METADATA's series id.
        return CustomerLogoFetcher.getSkuSeriesImagePath(
                consultation ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION
                        : CustomerLogoFetcher.SkuSeriesType.GENERAL,
                getSku(skuGuid, includeDeletedSku).getSkuSeriesId(),
                consultation ? QuickLaunchPreferenceHelper.QuickLaunchSettings.getConsultationSeriesLogoPaths()
                        : PreferenceHelper.getSeriesLogoPaths());
    }

    static boolean isSkuOutOfDate(SkuMetadata metadata, boolean ignoreCheck) {
        long currentTimeMillis = System.currentTimeMillis();
        long startTime = metadata.getStartTime();
        long endTime = metadata.getEndTime();
        // Out of date means outside [start, end]; the endpoints themselves are in date. With start
        // = now + 1000, the SKU is out of date until then, unless the check or the SKU period is
        // ignored.
        return !ignoreCheck && !isIgnoreSkuPeriod() && (startTime > currentTimeMillis || endTime < currentTimeMillis);
    }

    public static boolean matchesSubTypes(SkuMetadata metadata, Collection<ItemSubType> filterItemSubTypes) {
        // An empty filter matches every SKU; otherwise one supported sub type is enough.
        if (filterItemSubTypes.isEmpty()) {
            return true;
        }
        for (ItemSubType subType : filterItemSubTypes) {
            if (SkuTemplateUtils.isSubTypeSupported(metadata, subType)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNoSkuId(String skuId) {
        // String comparison, unlike isNoSku, which compares the sentinel by identity.
        return "NO_SKU_ID".equals(skuId);
    }

    public static boolean isNoSku(SkuMetadata metadata) {
        return NO_SKU_METADATA == metadata;
    }

    public static boolean isPerfectId(String skuId) {
        // String comparison, unlike isPerfect, which compares the sentinel by identity.
        return "Perfect".equals(skuId);
    }

    public static boolean isPerfect(SkuMetadata metadata) {
        return PERFECT_METADATA == metadata;
    }

    /**
     * True when the edit is not bound to a product SKU of its own: no metadata, the built-in
     * "Perfect" items or no SKU. Such edits carry no SKU ids to write out.
     */
    public static boolean isSkuBound(SkuMetadata metadata) {
        return metadata == null || isPerfect(metadata) || isNoSku(metadata);
    }

    public void setHiddenSkuResponse(HiddenSkuResponse response) {
        // Replaces the whole hidden list; the checks below read whichever response is held when
        // they run.
        skuResponse = response;
    }

    boolean isSkuDownloadBlockedFor(CharSequence skuId) {
        // An entry with no items hides the whole SKU, so its download is blocked; an entry listing
        // items hides only those items, which isItemHidden checks.
        for (HiddenSkuResponse.HiddenSku hiddenSku : skuResponse.getHiddenSkus()) {
            if (TextUtils.equals(hiddenSku.skuGUID, skuId) &&
                    CollectionUtils.isEmpty((Collection<?>) hiddenSku.items)) {
                return true;
            }
        }
        return false;
    }

    public boolean isItemHidden(String skuId, String itemId) {
        for (HiddenSkuResponse.HiddenSku hiddenSku : skuResponse.getHiddenSkus()) {
            // A match needs both the SKU guid and the item listed under that SKU's entry.
            if (TextUtils.equals(skuId, hiddenSku.skuGUID) && hiddenSku.items.contains(itemId)) {
                return true;
            }
        }

        return false;
    }

    public synchronized void setShoppingUrl(String linkId, String uri) {
        // An empty link id is ignored, and an empty uri removes the link's mapping.
        if (TextUtils.isEmpty(linkId)) {
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            uriMap.remove(linkId);
        } else {
            try {
                // An unparsable uri is logged and leaves any earlier mapping for this link in
                // place.
                URI u = URI.create(uri);
                uriMap.put(linkId, u);
            } catch (Exception e) {
                ConsultationModeUnit.logErrorEvent("SkuManager", "", e);
            }
        }
    }

    public synchronized URI getLinkUri(String linkId) {
        return uriMap.get(linkId);
    }

    public synchronized void setCurrentLinkKey(String linkKey) {
        currentLinkKey = linkKey;
    }

    public synchronized void setECLinks(List<GetReplacedECLinkResponse.ECLink> links) {
        // Clears first, so a null list leaves no links at all.
        synchronized (ecLinkMap) {
            ecLinkMap.clear();

            if (links == null) {
                return;
            }

            // Items are grouped by link id and then by item guid; links that share an id merge,
            // and each guid keeps its items in input order.
            for (GetReplacedECLinkResponse.ECLink linkList : links) {
                Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> map;
                if (!ecLinkMap.containsKey(linkList.id)) {
                    map = new HashMap<>();
                    ecLinkMap.put(linkList.id, map);
                } else {
                    map = ecLinkMap.get(linkList.id);
                }

                if (map == null) {
                    continue;
                }

                for (GetReplacedECLinkResponse.ECLinkItem link : linkList.items) {
                    List<GetReplacedECLinkResponse.ECLinkItem> linkItemList;
                    if (!map.containsKey(link.guid)) {
                        linkItemList = new ArrayList<>();
                        map.put(link.guid, linkItemList);
                    } else {
                        linkItemList = map.get(link.guid);
                    }

                    if (linkItemList == null) {
                        continue;
                    }

                    linkItemList.add(link);
                }
            }
        }
    }

    //template guid and itemSkuId
    public synchronized Uri getECLink(String templateGuid, String itemSkuId) {
        // Without a current link key, or without links for the key or the template, the answer is
        // null.
        if (currentLinkKey == null) {
            return null;
        }
        Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> map = ecLinkMap.get(currentLinkKey);
        if (map == null) {
            return null;
        }

        List<GetReplacedECLinkResponse.ECLinkItem> linkItemList = map.get(templateGuid);
        if (linkItemList == null) {
            return null;
        }

        // The first item wins when its item guid is empty, equals itemSkuId, or itemSkuId is null;
        // for items [item "x", item ""] and itemSkuId "y", the first is skipped and the second's
        // link is returned.
        for (GetReplacedECLinkResponse.ECLinkItem item : linkItemList) {
            if (item == null) {
                continue;
            }

            if(itemSkuId != null && item.itemGuid != null && !item.itemGuid.isEmpty() && !item.itemGuid.equals(itemSkuId)) {
                continue;
            }

            return item.link;
        }

        return null;
    }

    public synchronized void clearProductPreviewIds() {
        productPreviewIds.clear();
    }

    public synchronized void setProductPreviewIds(List<Sku.SkuId> skuIds) {
        // A null list keeps the previous ids; any other list replaces them all.
        if (skuIds == null) {
            return;
        }

        clearProductPreviewIds();
        for (Sku.SkuId item : skuIds) {
            // Entries without an external id are skipped, and a repeated external id keeps the
            // last id given.
            if (item == null || item.exSkuId == null) {
                continue;
            }

            productPreviewIds.put(item.exSkuId, item.id);
        }
        ConsultationModeUnit.logEvent("SkuManager", "productPreviewMap.size=" + productPreviewIds.size());
    }

    public synchronized Long getProductPreviewId(String exId) {
        // An empty external id gives null without a map lookup.
        return TextUtils.isEmpty(exId) ? null : productPreviewIds.get(exId);
    }

    /**
     * The item (pattern) guids of the ready sku that have a product preview id, in item order;
     * empty when the sku is not ready or none has one.
     */
    public synchronized List<String> getProductPreviewIds(String skuGuid) {
        List<String> ids = new ArrayList<>();
        // Deleted SKUs are included; a SKU that is not ready gives PERFECT_METADATA, whose items
        // are walked instead.
        for (SkuMetadata.ItemInfo item : getSku(skuGuid, true).getItems()) {
            if (getProductPreviewId(item.getGuid()) != null) {
                ids.add(item.getGuid());
            }
        }
        return ids;
    }

    public synchronized boolean hasOnlyProductPreview(String guid, String itemSkuId) {
        // The same guid serves as template guid for the EC link and as link id for the shopping
        // uri; a preview counts only when neither of those links exists.
        if (getECLink(guid, itemSkuId) != null) return false;
        if (getLinkUri(guid) != null) return false;
        return getProductPreviewId(guid) != null;
    }

    public void startInitLocalSkus(
            final Collection<String> languageSetting) {
        // Under languageLock, so the state reset below does not interleave with setLanguageSetting
        // or clearSkuIds.
        synchronized (languageLock) {
            if (this.languageSetting == null) {
                ConsultationModeUnit.logEvent("SkuManager", "language is empty, set to default setting before query or download");
                this.languageSetting = SkuIdList.EMPTY;
            }
            // A single white-listed value on a setting without multiple SKUs starts a new
            // local-load round: the completable and the flag are reset.
            if (!this.languageSetting.hasMultipleSkus() &&
                    !CollectionUtils.isEmpty(languageSetting) &&
                    languageSetting.size() == 1 &&
                    SkuCacheHelper.isSkuWhiteListedOrNot(languageSetting)) {
                localSkuCompletable.set(null);
                localSkuState.set(new LanguageFlag());
            }
        }

        String language = SkuLocaleUtility.getSkuLocale();
        // Loads start only when no round is running, downloads are not blocked and the locale
        // still matches; the load runs fire and forget.
        if (localSkuCompletable.get() == null && !isSkuDownloadBlocked() && !isCurrentLanguage(language)) {
            initLocalSkus(languageSetting, language).subscribe(RxObservers.empty());
        }
    }

    public io.reactivex.Completable waitForLocalSku(final String type, final String languageCode) {
        // The type is moved forward first, then the call waits for the announcement of that type
        // and language; an earlier announcement, or the subject completing, ends the wait at once.
        return io.reactivex.Completable.fromRunnable((Runnable) () -> prioritizeLocalType(type))
                .andThen(awaitLoadRequest(type, languageCode))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private void prioritizeLocalType(String type) {
        // remove succeeds only while the type is still queued; a type already taken from the queue
        // is left alone, and its announcement is what waitForLocalSku waits for.
        if (requestQueue.remove(new PriorityRequest(type, NetworkTaskManager.TaskPriority.NORMAL))) {
            requestQueue.offer(new PriorityRequest(type, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    private io.reactivex.Completable awaitLoadRequest(final String type, final String languageCode) {
        // takeUntil lets the matching request through and then completes, toList then emits, and
        // ignoreElement turns that into completion.
        return localSkuSubject.get()
                .takeUntil((io.reactivex.functions.Predicate<LoadRequest>) r -> matchesLoadRequest(type, languageCode, r))
                .toList()
                .ignoreElement();
    }

    private static boolean matchesLoadRequest(String type, String languageCode, LoadRequest r) throws Exception {
        // Both the type and the language code must match; either may be null, which
        // TextUtils.equals allows.
        return TextUtils.equals(type, r.type) && TextUtils.equals(languageCode, r.languageCode);
    }

    public void prioritizeLocalSku(final String type) {
        // Fire and forget on the io scheduler; nothing waits for the type to load.
        io.reactivex.Completable.fromRunnable((Runnable) () -> prioritizeType(type))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
    }

    private void prioritizeType(String type) {
        // Same removal and re-offer as prioritizeLocalType; a type no longer queued is not added
        // again.
        if (requestQueue.remove(new PriorityRequest(type, NetworkTaskManager.TaskPriority.NORMAL))) {
            requestQueue.offer(new PriorityRequest(type, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    public io.reactivex.Completable initLocalSkus(
            Collection<String> languageSetting, String skuLocale) {
        // A finished round completes at once, even when downloads are blocked later.
        if (localSkuState.get().complete) {
            ConsultationModeUnit.logEvent("SkuManager", "init local sku already complete, just complete init.");
            return io.reactivex.Completable.complete();
        }
        // Here a block or a locale change is a stream error, unlike the download methods that
        // return it as a result.
        if (isSkuDownloadBlocked() || isCurrentLanguage(skuLocale)) {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            return io.reactivex.Completable.error(new CancellationException());
        }
        // Building a completable that loses the race only logs; its work is deferred until
        // subscribed, so the installed one is the only one that runs.
        localSkuCompletable.compareAndSet(null, createLoadLocalSkusCompletable(languageSetting, localSkuState.get(), skuLocale));

        io.reactivex.Completable future = localSkuCompletable.get();
        // Null here only when another thread reset the completable between the set and this read,
        // as clearAll and startInitLocalSkus do.
        if (future == null) {
            ConsultationModeUnit.logEvent("SkuManager", "init local sku completable is null, just complete init.");
        }
        return (future == null ? io.reactivex.Completable.complete() : future).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private io.reactivex.Completable createLoadLocalSkusCompletable(
            final Iterable<String> languageList, final LanguageFlag flag, final String skuLocale) {
        final Collection<io.reactivex.Observable<String>> jobs = Lists.newArrayList();
        for (String languageCode : languageList) {
            jobs.add(createLoadLocalSkuObservable(languageCode, skuLocale));
        }

        // Languages load into the cache first, then each language's local load runs one after
        // another; the flag is marked only when all finish.
        return io.reactivex.Completable.fromRunnable((Runnable) () -> loadLanguages(languageList))
                .andThen(io.reactivex.Completable.fromObservable(io.reactivex.Observable.concat(jobs)))
                .doOnComplete(() -> markLocalSkuReady(flag))
                .cache();
    }

    private void loadLanguages(Iterable<String> languageList) {
        skuCache.loadLanguages(languageList);
    }

    private static void markLocalSkuReady(LanguageFlag flag) throws Exception {
        // Writes the volatile field, so isLocalSkuReady on other threads sees the completed round.
        flag.complete = true;
    }

    private io.reactivex.Observable<String> createLoadLocalSkuObservable(final String languageCode, final String skuLocale) {
        ConsultationModeUnit.logEvent("SkuManager", "createLoadLocalSkuObservable for language " + languageCode);
        // The subject is captured now, so announcements of this round go to it even after clearAll
        // swaps in a new one.
        final io.reactivex.subjects.Subject<LoadRequest> subject = localSkuSubject.get();
        return io.reactivex.Observable.fromCallable((Callable<LocalSkuSource>) () -> createLocalSkuSource(languageCode))
                .flatMap(localSkuSource -> pollLocalSkus(languageCode, skuLocale, subject, localSkuSource));
    }

    private LocalSkuSource createLocalSkuSource(final String languageCode) throws Exception {
        for (String feature : getFeatureTypeNames()) {
            // Every feature type is offered again at NORMAL priority into the shared queue when
            // the source is created, one time per language.
            requestQueue.offer(new PriorityRequest(feature, NetworkTaskManager.TaskPriority.NORMAL));
        }

        // One read of all stored metadata for this language, reused for every type.
        return new LocalSkuSource(requestQueue, SkuMetadataDao
                .getAll(AppContext.getReadableDatabase(), languageCode));
    }

    private io.reactivex.ObservableSource<String> pollLocalSkus(final String languageCode, final String skuLocale,
                             final io.reactivex.subjects.Subject<LoadRequest> subject, final LocalSkuSource localSkuSource) throws Exception {

        // Takes one request per pass, loads its type, announces it, and repeats until the shared
        // queue is empty, so types moved forward by the prioritize methods are taken next.
        return io.reactivex.Observable.fromCallable((Callable<PriorityRequest>) localSkuSource.queue::poll)
                .flatMap(request -> loadTypeFromSource(localSkuSource, languageCode, skuLocale, request))
                .map(type -> publishLoaded(skuLocale, subject, languageCode, type))
                .repeatUntil((io.reactivex.functions.BooleanSupplier) requestQueue::isEmpty);
    }

    private io.reactivex.ObservableSource<String> loadTypeFromSource(LocalSkuSource localSkuSource, String languageCode, String skuLocale,
                                                      PriorityRequest request) throws Exception {
        return loadLocalSkusByType(request.type, localSkuSource.metadataMap, languageCode, skuLocale)
                .toObservable();
    }

    private String publishLoaded(
            String skuLocale, io.reactivex.subjects.Subject<LoadRequest> subject, String languageCode, String type) throws Exception {
        // Throwing ends the whole local load with an error, so the flag is not marked for this
        // round.
        if (isSkuDownloadBlocked() || isCurrentLanguage(skuLocale)) {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            throw new CancellationException();
        }
        subject.onNext(new LoadRequest(type, languageCode));
        return type;
    }

    private Single<String> loadLocalSkusByType(final String type, final Map<String, SkuMetadata> cachedMetadata,
                                     final String languageCode, final String skuLocale) {
        // The type's local SKUs are synced into the cache without database writes and checked for
        // dates, then each goes through checkLocalSku; rejected SKUs are results, so one bad SKU
        // does not fail its type.
        return Single
                .just(type)
                .map(id -> getLocalSkusByType(type, languageCode, id))
                .toObservable()
                .flatMap(skus -> sortLocalSkus(languageCode, skus))
                .map(checkSkuStatusFunction(false, false))
                .flatMap(skuMetadata -> checkLocalSku(skuLocale, languageCode, cachedMetadata, skuMetadata))
                .toList()
                .map(list -> toType(type, list));
    }

    private static Collection<SkuMetadata> getLocalSkusByType(String type, String languageCode, String id) throws Exception {
        // Local SKUs of just this one type in this language.
        Collection collection = SkuCacheHelper.getLocalSkus(Collections.singleton(type), languageCode);
        ConsultationModeUnit.logEvent("SkuManager", "get local sku by type return skus " + collection);
        return collection;
    }

    private io.reactivex.ObservableSource<SkuMetadata> sortLocalSkus(String languageCode, Collection<SkuMetadata> skus) throws Exception {
        // A null feature type keeps the given order, and updateDb false leaves the database alone.
        return loadSkuMetadataList(skus, null, false, languageCode);
    }

    private io.reactivex.ObservableSource<Result<String>> checkLocalSku(String skuLocale, String languageCode, Map<String, SkuMetadata> cachedMetadata,
                                                           Result<SkuMetadata> skuMetadata) throws Exception {
        // A rejected SKU, a block or a locale change gives the earlier error as a result; blocked
        // and changed cases have no error of their own here.
        if (!skuMetadata.isPresent() || isSkuDownloadBlocked() || isCurrentLanguage(skuLocale)) {
            return io.reactivex.Observable.just(new Result<>(skuMetadata.getError()));
        }
        SkuMetadata metadata = skuMetadata.getValue();
        // Holds the cache lock so the checks and the add below see one consistent entry.
        Lock lock = skuCache.getLock();
        lock.lock();
        try {
            SkuCache.Entry entry = skuCache.findEntry(languageCode);
            // A language not yet loaded into the cache rejects the SKU as not ready.
            if (entry == null) {
                return io.reactivex.Observable.just(new Result<>(new RuntimeException("Template not ready")));
            }
            boolean isReady = entry.isReady(metadata.getGuid());
            if (isReady) {
                ConsultationModeUnit.logEvent("SkuManager", "return  sku " + metadata.getGuid() + " is ready");
                return io.reactivex.Observable.just(new Result<>(metadata.getGuid()));
            }

            // Only a SKU that is not downloading, not complete on disk, not stored in the metadata
            // map and not partly downloaded is added to the cache here; every other case is
            // reported as not ready and left to the download flows.
            boolean isDownloading = entry.isDownloading(metadata.getGuid());
            if (isDownloading) {
                ConsultationModeUnit.logEvent("SkuManager", "is downloading id: " + metadata.getGuid());
                return io.reactivex.Observable.just(new Result<>(new RuntimeException("Template not ready")));
            } else if (isSkuReady(metadata, languageCode)) {
                ConsultationModeUnit.logEvent("SkuManager", "isJustUpdate id: " + metadata.getGuid());
                return io.reactivex.Observable.just(new Result<>(new RuntimeException("Template not ready")));

            } else if (isJustUpdate(metadata, cachedMetadata, languageCode)) {
                ConsultationModeUnit.logEvent("SkuManager", "isJustDownload id: " + metadata.getGuid());
                return io.reactivex.Observable.just(new Result<>(new RuntimeException("Template not ready")));
            } else if (isSkuUpToDateInMap(metadata, cachedMetadata, languageCode)) {
                ConsultationModeUnit.logEvent("SkuManager", "isNeedDownloadAndProcess id: " + metadata.getGuid());
                return io.reactivex.Observable.just(new Result<>(new RuntimeException("Template not ready")));
            } else {
                ConsultationModeUnit.logEvent("SkuManager", "chainReportReady id: " + metadata.getGuid());
                entry.add(createSkuInfo(metadata, languageCode));
                return io.reactivex.Observable.just(new Result<>(metadata.getGuid()));
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isLocalSkuReady() {
        // Reads the flag of the current round; clearAll or startInitLocalSkus can turn it back to
        // false.
        return localSkuState.get().complete;
    }

    public static void clearSkuCache() {
        // Clears the helper's cache; this instance's memory cache is cleared by clearMemoryCache.
        SkuCacheHelper.clear();
    }

    public void allowDownloadGenericSku() {
        Log.d("SkuManager", "allowDownloadGenericSku");
        // Only affects later initGenericSku calls.
        genericDownloadBlocked.set(false);
    }

    public void blockDownloadGenericSku() {
        Log.d("SkuManager", "blockDownloadGenericSku");
        // Only affects later initGenericSku calls; a running generic download goes on.
        genericDownloadBlocked.set(true);
    }

    public void allowDownloadSku() {
        Log.d("SkuManager", "allowDownloadSku");
        // Lets later downloads and local loads start again; cancelled work is not resumed.
        skuDownloadBlocked.set(false);
    }

    public void blockDownloadSku() {
        Log.d("SkuManager", "blockDownloadSku");
        // Checked at the start of each download and local load, and again at several steps, so
        // running work stops at its next check.
        skuDownloadBlocked.set(true);
    }

    private boolean isSkuDownloadBlocked() {
        return skuDownloadBlocked.get();
    }

    /**
     * Cancels the generic download task and every process task waiting in the queue, and forgets
     * all priority requests. As in requestBanners, the cancelled tasks are offered back so each
     * returns at its cancel check when it runs.
     */
    public void cancelAllDownloads() {
        SkuDownloadTask downloadTask = genericDownloadTask.get();
        // A task already cancelled is not cancelled again.
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel();
        }
        synchronized (downloadLock) {
            Collection<Runnable> cachedQueue = new ArrayList<>();
            // Drained under downloadLock so no task is submitted while the queue is being
            // cancelled and refilled.
            downloadQueue.drainTo(cachedQueue);
            for (Runnable r : cachedQueue) {
                ((SkuDownloadTask2) r).cancelDelegate();
            }
            // Forgotten before the tasks are offered back, so no guid waits for a raised priority.
            priorityGuids.clear();
            for (Runnable r : cachedQueue) {
                downloadQueue.offer(r);
            }
        }
    }

    public io.reactivex.Completable cancelGenericSkuDownload() {
        // Runs on the io scheduler and completes only after any running generic download has ended
        // and been cancelled.
        return requestBanners()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private io.reactivex.Completable requestBanners() {
        // Read when this call is made: with no generic download running, the cancel step runs at
        // once.
        io.reactivex.Completable currentTask = this.genericCompletable.get();
        return io.reactivex.Completable.concatArray(
                currentTask == null ? io.reactivex.Completable.complete() : currentTask,
                io.reactivex.Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SkuDownloadTask downloadTask = SkuManager2.this.genericDownloadTask.get();
                        // No task, or one already cancelled, leaves the cache and the queue
                        // untouched.
                        if (downloadTask == null || downloadTask.isCancelled()) {
                            return;
                        }
                        downloadTask.cancel();
                        // The task's SKUs are evicted from memory and their queued process tasks
                        // cancelled, so none of them stays readable from this run.
                        removeFromCache(downloadTask.getSkuIds());
                        //cancel pending requests
                        cancelPendingTasks(downloadTask.getSkuIds());
                    }

                    private void removeFromCache(Collection<String> previousGuids) {
                        SkuManager2.this.skuCache.removeGuids(previousGuids);
                    }

                    private void cancelPendingTasks(Collection<String> previousGuids) {
                        // Same drain, cancel and re-offer as cancelAllDownloads, but only for the
                        // given guids, whose priority marks are dropped as well.
                        synchronized (downloadLock) {
                            Collection<Runnable> cachedQueue = new ArrayList<>();
                            downloadQueue.drainTo(cachedQueue);
                            for (Runnable r : cachedQueue) {
                                SkuDownloadTask2 task = (SkuDownloadTask2) r;
                                SkuMetadata metadata = task.getSkuMetadata();
                                if (previousGuids.contains(metadata.getGuid())) {
                                    task.cancelDelegate();

                                    SkuManager2.this.priorityGuids.remove(metadata.getGuid());
                                }
                            }
                            for (Runnable r : cachedQueue) {
                                downloadQueue.offer(r);
                            }
                        }
                    }
                }));
    }

    private DownloadListener newDownloadListener(String languageCode) {
        // Progress toasts are a test-config option; without it the shared no-op listener is used.
        if (TestConfigHelper.getInstance().isShowSkuDownloadProgress()) {
            return new ProgressReporter(languageCode);
        } else {
            return NO_OP_LISTENER;
        }
    }

    /**
     * Counts finished SKUs against the requested ones that were not yet ready and shows "Sku
     * Downloads done/total" as a toast; with 3 of 10 done it shows "Sku Downloads 3/10".
     */
    private final class ProgressReporter extends DownloadListener {

        private final PublishSubject<Integer> progressSubject;
        private final Collection<String> completedGuids;
        /**
         * Null until the first onSkusRequested; later calls only append guids that are neither
         * ready nor already targeted.
         */
        private Collection<String> targetGuids;
        private volatile int completedCount;
        private final String languageCode;

        private ProgressReporter(String languageCode) {
            progressSubject = PublishSubject.create();
            completedGuids = new ArrayList<>();
            // Counts are buffered in 100 ms windows and empty windows are dropped, so at most one
            // toast per window appears; completing the subject ends this subscription.
            progressSubject.buffer(100L, 100L, TimeUnit.MILLISECONDS)
                    .filter((io.reactivex.functions.Predicate<List<Integer>>) r -> hasProgress(r))
                    .map(r -> toProgressText(r))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<CharSequence>) text -> showProgress(text), io.reactivex.internal.functions.Functions.emptyConsumer());
            this.languageCode = languageCode;
        }

        private boolean hasProgress(List<Integer> r) throws Exception {
            return !CollectionUtils.isEmpty((Collection<?>) r);
        }

        /**
         * Synchronized with onSkusRequested so the total is read while no request is changing it;
         * only the last count of the window is shown.
         */
        private CharSequence toProgressText(List<Integer> r) throws Exception {
            synchronized (this) {
                int completeCount = r.get(r.size() - 1);
                return Joiner.on("/")
                        .appendTo(new StringBuilder("Sku Downloads "), Integer.valueOf(completeCount),
                                Integer.valueOf(targetGuids.size()));
            }
        }

        private void showProgress(CharSequence text) throws Exception {
            // No toast while no activity is resumed; the count still advances.
            if (lifecycleCallbacks.isResumed()) {
                new ToastUtils.Builder()
                        .defaultStyle()
                        .message(text)
                        .show();
            }
        }

        @Override
        synchronized void onSkusRequested(Collection<SkuMetadata> metadataList) {
            // A null metadata maps to "", which is targeted like any guid.
            final Collection<String> idList = Collections2.transform(metadataList, new Function<SkuMetadata, String>() {
                @Override
                public String apply(SkuMetadata metadata) {
                    return toGuid(metadata);
                }

                public String toGuid(SkuMetadata metadata) {
                    return metadata != null ? metadata.getGuid() : "";
                }
            });
            SkuCache.Entry entry = SkuManager2.this.skuCache.getEntry(languageCode);
            // First request: target [b, c] when [a, b, c] is asked for and a is ready. A later
            // request for [c, d] with nothing ready adds only d, giving [b, c, d].
            if (CollectionUtils.isEmpty(targetGuids)) {
                targetGuids = ImmutableList.copyOf(Collections2.filter(idList, Predicates.not(Predicates.in(entry.getReadyGuids()))));
            } else {
                final ImmutableList<String> newIds =
                        ImmutableList.copyOf(Collections2.filter(idList,
                                Predicates.not(Predicates.or(Predicates.in(entry.getReadyGuids()), Predicates.in(targetGuids)))));
                targetGuids = ImmutableList.copyOf(Iterables.concat(targetGuids, newIds));
            }
        }

        @Override
        synchronized void onSkuDownloaded(String guid) {
            // Each targeted guid counts once, so a repeated download report does not raise the
            // count.
            if (targetGuids.contains(guid) && !completedGuids.contains(guid)) {
                completedGuids.add(guid);
                progressSubject.onNext(++completedCount);
            }
        }
    }

    /**
     * The two callbacks downloadSkuMetadata drives: onSkusRequested when a batch starts and
     * onSkuDownloaded per successful result.
     */
    private abstract static class DownloadListener {

        abstract void onSkuDownloaded(String guid);

        abstract void onSkusRequested(Collection<SkuMetadata> metadataList);

    }

    public static Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        // The same instance ProgressReporter reads, so it must be registered with the application
        // for the toast to show.
        return lifecycleCallbacks;
    }

    static boolean isCurrentLanguage(CharSequence defaultLanguage) {
        // True when the current SKU locale differs from the argument, and callers then cancel:
        // with the locale at "en_US", "en_US" gives false and work goes on, while "ja_JP" gives
        // true.
        return !TextUtils.equals(SkuLocaleUtility.getSkuLocale(), defaultLanguage);
    }

    public void putFeatureSkus(String key, List<String> values) {
        // A later put for the same key replaces the list.
        featureSkuMap.put(key, values);
    }

    public List<String> getFeatureSkus(String templateGuid) {
        List<String> result = featureSkuMap.get(templateGuid);
        // A missing or empty list gives the shared immutable empty list.
        return CollectionUtils.isEmpty((Collection<?>) result) ? Collections.emptyList() : result;
    }

    public void clearFeatureSkus() {
        featureSkuMap.clear();
    }

    public boolean isTemplateFiltered(String packId, String templateId) {
        List<String> result = featureSkuMap.get(packId);
        // A missing or empty list filters nothing; otherwise a template not listed is filtered, so
        // with [t1, t2] under the pack, t3 is filtered and t1 is not.
        return !CollectionUtils.isEmpty((Collection<?>) result) && !result.contains(templateId);
    }

    private static String toType(String type, List<Result<String>> list) throws Exception {

        // Maps the finished list of one type back to the type name, which publishLoaded then
        // announces.
        return type;
    }

}
