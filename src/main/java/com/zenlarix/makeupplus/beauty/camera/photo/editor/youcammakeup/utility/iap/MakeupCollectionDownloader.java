/*
 * Downloads makeup collections and single items, exposing running downloads as NetworkTask objects
 * tracked in a shared map keyed by guid. createDownloadTask and createGuidDownloadTask build a
 * DownloadMakeupHelper request, register a CollectionDownload in tasks and start the download
 * right away. The entry is removed when the download finishes, so getDownloadTask only finds
 * downloads still in flight. Each task publishes progress and its single result through replay
 * subjects, and for a whole collection a ProgressTracker averages per-item progress.
 * downloadCollection is a separate Single-based path that checks availability first, then
 * downloads and updates panel data through PanelDataCenter.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.common.network.DownloadInfo.DownloadProgress;
import com.pf.common.network.DownloadInfo.DownloadResult;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.FutureOptions;
import com.pf.common.network.NetworkKeys;
import com.pf.common.network.NetworkTask;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.rx.RxUtils;
import com.pf.common.util.ObjectUtils;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;

public final class MakeupCollectionDownloader {
    private static final ProgressListener progressListener = MakeupCollectionDownloader::reportProgress;
    /**
     * Shared across threads, hence ConcurrentHashMap. It holds one entry per guid, and a new task
     * for the same guid replaces the old entry.
     */
    private static final Map<String, CollectionDownload> tasks;

    static {
        tasks = new ConcurrentHashMap<>();
    }

    /**
     * Builds a request holding only this guid as a look and starts it at once. A null or empty
     * guid throws before anything is registered.
     */
    public static NetworkTask createGuidDownloadTask(IAPWebStoreHelper.Payload payload, String guid) {
        if (TextUtils.isEmpty(guid)) {
            throw new InvalidParameterException("guid is null or empty");
        }

        DownloadMakeupHelper request = new DownloadMakeupHelper.Builder().looks(Lists.newArrayList(guid)).build();
        return CollectionDownload.createTask(payload, guid, request);
    }

    /**
     * Returns null when no download for that guid is running, because finished tasks are removed
     * from the map.
     */
    public static NetworkTask getDownloadTask(String collectionGuid) {
        return tasks.get(collectionGuid);
    }

    public static NetworkTask createDownloadTask(IAPWebStoreHelper.Payload payload) {
        DownloadMakeupHelper request = buildRequest(payload);
        // Registers the task under the collection guid in collection mode (false): progress is
        // averaged over the sub-items and the collection updater is applied.
        return CollectionDownload.createTaskWithMode(payload, payload.collectionGUID, request, false);
    }

    /**
     * Passes no progress consumer or scheduler, so progress is not observed on this path.
     */
    public static Single<Boolean> downloadCollection(IAPWebStoreHelper.Payload payload, String reason) {
        return downloadCollectionWithCallbacks(payload, reason, null, null);
    }

    public static Single<Boolean> checkCollectionDownloaded(String subItemGuid) {
        return Single.fromCallable(() -> PanelDataCenter.hasDownloadedCollection(subItemGuid));
    }

    /**
     * True when the collection is stored and every item of it is downloaded.
     */
    public static Single<Boolean> isCollectionDownloaded(String collectionGuid) {
        return PanelDataCenter.isCollectionDownloaded(collectionGuid);
    }

    public static Single<Boolean> isCollectionAvailable(String subItemGuid) {
        return PanelDataCenter.checkCollectionAvailable(subItemGuid);
    }

    /**
     * Only the reason "MakeupCollection" triggers an availability check. Any other reason yields
     * false, which makes downloadCollectionWithCallbacks go on to download.
     */
    public static Single<Boolean> checkCollectionStatus(String subItemGuid, String reason) {
        if ("MakeupCollection".equals(reason)) {
            return isCollectionAvailable(subItemGuid);
        }
        return Single.just(false);
    }

    private static Single<Boolean> downloadCollectionWithCallbacks(IAPWebStoreHelper.Payload payload, String reason,
                                                                   Consumer<DownloadProgress> onDownloadResult,
                                                                   Scheduler scheduler) {
        // Runs on the io scheduler. When the check reports the collection as available, the
        // download is skipped and true is returned.
        return checkCollectionStatus(payload.collectionGUID, reason)
                .flatMap((Function) ((Function<Boolean, SingleSource>) b -> onCollectionCheck(payload, onDownloadResult, scheduler, b)))
                .subscribeOn(Schedulers.io());
    }

    private static SingleSource onCollectionCheck(IAPWebStoreHelper.Payload payload, Consumer onDownloadResult, Scheduler scheduler, Boolean downloaded) throws Exception {
        if (downloaded) {
            return Single.just(true);
        } else {
            return startCollectionDownload(payload, onDownloadResult, scheduler);
        }
    }

    private static SingleSource<Boolean> startCollectionDownload(IAPWebStoreHelper.Payload payload, Consumer<DownloadProgress> onDownloadResult,
                                                                 Scheduler scheduler) {
        // Only the success flag of the download result reaches the collection updater, which
        // produces the final Boolean.
        return buildRequest(payload).download(onDownloadResult, scheduler).subscribeOn(Schedulers.io())
                .flatMap((Function<DownloadMakeupHelper.Result, SingleSource<? extends Boolean>>) b -> applyDownloadResult(payload, b));
    }

    private static SingleSource applyDownloadResult(IAPWebStoreHelper.Payload task, DownloadMakeupHelper.Result result) throws Exception {
        return PanelDataCenter.collectionUpdater(task).apply(result.isSuccess());
    }

    /**
     * Sorts sub-items by apiType, compared case-insensitively. SKU items add their skuGUID to
     * skus. MAKEUP_ITEM items go to looks when their type maps to LOOKS and to makeupItems
     * otherwise, and any other apiType is skipped. Example: one SKU, one LOOKS item and one other
     * makeup item give one entry in each list; empty subItems give three empty lists.
     */
    private static DownloadMakeupHelper buildRequest(IAPWebStoreHelper.Payload payload) {
        DownloadMakeupHelper.Builder requestBuilder = new DownloadMakeupHelper.Builder();
        List<String> lookTemplates = new ArrayList<>();
        List<String> panels = new ArrayList<>();
        List<String> products = new ArrayList<>();
        for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
            String apiType = info.apiType;
            if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                products.add(info.skuGUID);
            } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                String type = info.type;
                String guid = info.guid;
                if (MakeupMode.fromType(type) == MakeupMode.LOOKS) {
                    lookTemplates.add(guid);
                } else {
                    panels.add(guid);
                }
            }
        }
        return requestBuilder.looks(lookTemplates)
                .makeupItems(panels)
                .skus(products)
                .build();
    }

    private static void reportProgress(String source, double value) {
    }

    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(String guid, double progress);
    }

    /**
     * NetworkTask view over one running download. It holds no download logic itself and only
     * relays what the subscription in createTaskWithMode pushes into its subjects.
     */
    private static final class CollectionDownload implements NetworkTask {
        private final DownloadMakeupHelper task;
        private final Subject<DownloadResult> resultSubject;
        private final Subject<DownloadProgress> progressSubject;
        /**
         * Volatile because it is written from progress callbacks and read by getProgress, possibly
         * on different threads.
         */
        private volatile double progress;

        private CollectionDownload(DownloadMakeupHelper task,
                                   Subject<DownloadResult> resultSubject,
                                   Subject<DownloadProgress> progressSubject) {
            this.task = task;
            this.resultSubject = resultSubject;
            this.progressSubject = progressSubject;
        }

        @Override
        public boolean isDone() {
            return task.isDone();
        }

        @Override
        public Single<DownloadResult> toSingle() {
            // The result subject replays its one value, so subscribing after the download has
            // ended still delivers the result or the error.
            return resultSubject.firstOrError();
        }

        @Override
        public Single<DownloadResult> toSingle(Consumer<DownloadProgress> progress) {
            // The progress subscription is disposed when the returned Single ends or is disposed,
            // so the consumer does not keep receiving events afterwards.
            Disposable disposable = subscribeProgress(progress, null);
            return resultSubject.firstOrError().doFinally(() -> disposeOnCancel(disposable));
        }

        private static void disposeOnCancel(Disposable disposable) throws Exception {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        @Override
        public Single<DownloadResult> toSingle(Consumer<DownloadProgress> progress, Scheduler scheduler) {
            Disposable disposable = subscribeProgress(progress, scheduler);
            return resultSubject.firstOrError().doFinally(() -> disposeOnComplete(disposable));
        }

        private static void disposeOnComplete(Disposable disposable) throws Exception {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        /**
         * Without a consumer, returns an already-disposed placeholder so the dispose helpers need
         * no null check. With a scheduler, progress is delivered on that scheduler. The progress
         * subject replays every earlier event, so a late subscriber first receives the whole
         * history.
         */
        private Disposable subscribeProgress(Consumer<DownloadProgress> onProgress, Scheduler scheduler) {
            Disposable disposable = Disposables.disposed();
            if (onProgress != null) {
                if (scheduler != null) {
                    disposable = progressSubject.observeOn(scheduler)
                            .subscribe(onProgress, ErrorConsumers.DEFAULT);
                } else {
                    disposable = progressSubject.subscribe(onProgress, ErrorConsumers.DEFAULT);
                }
            }
            return disposable;
        }

        @Override
        public ListenableFuture<DownloadResult> toFuture(FutureOptions options) {
            throw new NotImplementedException("Didn't support toFuture in makeup collection download, use toSingle instead.");
        }

        @Override
        public double getProgress() {
            return progress;
        }

        private static NetworkTask createTask(IAPWebStoreHelper.Payload payload, String guid, DownloadMakeupHelper request) {
            return createTaskWithMode(payload, guid, request, true);
        }

        /**
         * When desire is true (single-guid tasks), raw item progress is forwarded and itemUpdater
         * is applied. When it is false (collections), ProgressTracker averages progress and
         * collectionUpdater is applied. The chain fails on an unsuccessful result, runs the
         * updater, and always removes the map entry. It then emits the first download result and
         * completes, or forwards any error to the result subject. remove(guid, task) leaves a
         * newer task under the same guid in place.
         */
        private static NetworkTask createTaskWithMode(IAPWebStoreHelper.Payload payload, String guid, DownloadMakeupHelper request, boolean desire) {
            // The result replay keeps one value for late callers, while the progress replay is
            // unbounded; toSerialized serializes emissions arriving from different threads.
            Subject<DownloadResult> resultSubject = ReplaySubject.<DownloadResult>createWithSize(1).toSerialized();
            Subject<DownloadProgress> progressSubject = ReplaySubject.<DownloadProgress>create().toSerialized();
            CollectionDownload task = new CollectionDownload(request, resultSubject, progressSubject);
            // Registered before the download starts, so getDownloadTask sees the task immediately.
            tasks.put(guid, task);

            // Start Download
            request.download(!desire
                ? new ProgressTracker(payload, progressSubject, task)
                : p -> updateProgress(task, progressSubject, p), null)
                .doOnSuccess(CollectionDownload::checkDownloadSuccess)
                .flatMap((Function) ((Function<DownloadMakeupHelper.Result, SingleSource>) r -> fetchCollectionPanel(desire, payload, guid, r)))
                .doFinally(() -> tasks.remove(guid, task))
                .doOnSuccess((Consumer<DownloadMakeupHelper.Result>) r -> emitResult(resultSubject, r)) // Signal to subscriber
                .doOnError((Consumer<Throwable>) resultSubject::onError) // In case of error
                .subscribe(RxUtils.defaultObserver());

            // Returned while the download is still running; completion is observed through
            // toSingle.
            return task;
        }

        private static void updateProgress(CollectionDownload task, Subject<DownloadProgress> progressSubject, DownloadProgress p) throws Exception {
            // Single-item mode: the task's progress is the item's own progress, without averaging.
            task.progress = p.getProgress();
            progressSubject.onNext(p);
        }

        /**
         * Turns an unsuccessful result into an error, so the updater is skipped and subscribers
         * receive DownloadFailedException.
         */
        private static void checkDownloadSuccess(DownloadMakeupHelper.Result result) throws Exception {
            if (!result.isSuccess()) {
                throw new YMKNetworkAPI.DownloadFailedException();
            }
        }

        private static SingleSource fetchCollectionPanel(boolean desire, IAPWebStoreHelper.Payload payload, String guid, DownloadMakeupHelper.Result r) throws Exception {
            if (desire) {
                return PanelDataCenter.itemUpdater(payload, guid).apply(r);
            } else {
                return PanelDataCenter.collectionUpdater(payload).apply(r);
            }
        }

        private static void emitResult(Subject<DownloadResult> resultSubject, DownloadMakeupHelper.Result r) throws Exception {
            // Only the first entry's DownloadResult is published. An empty list throws here, and
            // that error reaches the result subject through the doOnError that follows.
            resultSubject.onNext(r.getResults().get(0).getDownloadResult());
            resultSubject.onComplete();
        }

    }

    /**
     * Collection mode: keeps one progress value per sub-item and republishes their average under
     * the collection's guid key.
     */
    private static final class ProgressTracker implements Consumer<DownloadProgress> {
        private final Map<String, Double> progressMap = new HashMap<>();
        private final Object lock = new Object();
        private final Subject<DownloadProgress> subject;
        private final NetworkKeys.Key downloadKey;
        private final CollectionDownload task;

        @Override
        public void accept(DownloadProgress progress) throws Exception {
            onItemProgress(progress);
        }

        /**
         * Seeds every SKU and MAKEUP_ITEM sub-item at 0, using the same classification as
         * buildRequest, so items not yet started still count toward the average.
         */
        private ProgressTracker(IAPWebStoreHelper.Payload payload, Subject<DownloadProgress> subject, CollectionDownload task) {
            this.subject = ObjectUtils.checkNotNull(subject);
            this.downloadKey = DownloadKey.GuidKey.of(payload.collectionGUID);
            this.task = task;
            for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
                String apiType = info.apiType;
                if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                    progressMap.put(info.skuGUID, 0.D);
                } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                    progressMap.put(info.guid, 0.D);
                }
            }
        }

        public void onItemProgress(DownloadProgress progress) {
            // Expects each progress key to be a GuidKey. Updates for guids not seeded in the
            // constructor are dropped.
            DownloadKey.GuidKey key = (DownloadKey.GuidKey) progress.getKey();
            // HashMap is not synchronized, so the lock keeps the map update and the averaging from
            // interleaving when progress arrives on several threads.
            synchronized (lock) {
                if (progressMap.containsKey(key.getGuid())) {
                    progressMap.put(key.getGuid(), progress.getProgress());
                    // Update task progress
                    task.progress = computeAverageProgress();
                    // Publish progress
                    emitProgress(computeAverageProgress());
                }
            }
        }

        private void emitProgress(double d) {
            subject.onNext(new DownloadProgress(downloadKey, d));
        }

        /**
         * Sum over count, capped at 1. Example: three items at 1.0, 0.5 and 0 give 1.5 / 3 = 0.5.
         * A sum that reaches the count returns 1 directly, which also covers an empty map (0 >= 0)
         * and avoids dividing by zero.
         */
        private double computeAverageProgress() {
            double totalProgress = 0;
            for (double progress : progressMap.values()) {
                totalProgress += progress;
            }
            if (totalProgress >= progressMap.size()) {
                return 1;
            }
            return totalProgress / progressMap.size();
        }

    }
}
