/*
 * Downloads a makeup item by key, keeps track of which keys are in flight, and supports optional
 * one-time callbacks per key. downloadItem marks the key as loading, asks the server for the
 * item's metadata, and starts one download task per metadata entry, sending progress to the
 * listener on the main thread. It completes with the first task's result after all of them finish.
 * A callback stored with putCallback before the metadata arrives is used once, for that download.
 * Both collections are static and shared across all calls.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.download.DownloadProgress;
import com.pf.common.network.download.DownloadResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * MakeupItemDownloader for downloading makeup items
 */
public final class MakeupItemDownloader {
    /**
     * A key stays here from the downloadItem call until the returned Single terminates or is
     * disposed.
     */
    private static final Collection<String> loadingKeys = new HashSet<>();
    /**
     * Each entry is used once: createTasks removes it whether or not it ends up being notified.
     */
    private static final Map<String, DownloadCallback> callbacks = new HashMap<>();

    public static boolean isLoading(String key) {
        return loadingKeys.contains(key);
    }

    public static void putCallback(String key, DownloadCallback callback) {
        callbacks.put(key, callback);
    }

    public static io.reactivex.Single<DownloadResult> downloadItem(final String key, final io.reactivex.functions.Consumer<DownloadProgress> listener) {
        // The key is marked at call time, so the returned Single must be subscribed for doFinally
        // to clear it again.
        loadingKeys.add(key);
        // Because of cache(), later subscribers share one metadata request and one set of
        // downloads instead of starting new ones; nothing runs until the first subscription.
        return new NetworkRequestFactory.GetItemMetadata(Lists.newArrayList(key))
                .buildRequest()
                .flatMap(new io.reactivex.functions.Function<List<MakeupItemMetadata>, io.reactivex.Single<DownloadResult>>() {
                    @Override
                    public io.reactivex.Single<DownloadResult> apply(List<MakeupItemMetadata> metadataList) throws Exception {
                        return downloadAll(metadataList);
                    }

                    private io.reactivex.Single<DownloadResult> downloadAll(List<MakeupItemMetadata> metadataList) {
                        // zip waits for every task and fails if any task fails; selectFirst then
                        // keeps the result of the first metadata entry, since the results follow
                        // the order of the task list.
                        return io.reactivex.Single.zip(createTasks(metadataList), results -> selectFirst(results));
                    }

                    private List< io.reactivex.Single<? extends DownloadResult> > createTasks(List<MakeupItemMetadata> metadataList) {
                        List< io.reactivex.Single<? extends DownloadResult> > tasks = new ArrayList< io.reactivex.Single<? extends DownloadResult> >();
                        NetworkTask networkTask = null;
                        for (MakeupItemMetadata metadata : metadataList) {
                            networkTask = DownloadMakeupHelper.MetadataTaskBuilder.from(metadata)
                                    .withKey(DownloadKey.Factory.create(metadata.getGuid()))
                                    .build();
                            tasks.add(
                                    networkTask.observe(listener, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            );
                        }
                        // The callback is attached to the last task built; with an empty metadata
                        // list no task exists, so the removed callback gets nothing.
                        DownloadCallback callback = callbacks.remove(key);
                        if (callback != null && networkTask != null) {
                            // The callback receives the Disposable of its own subscription so it
                            // can cancel it, then gets progress percentages, completion or the
                            // error.
                            callback.onSubscribe(

                                    networkTask.observe(
                                            (DownloadProgress progressResult) -> reportProgress(callback, progressResult),
                                            io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                                            .subscribe(
                                                    downloadResult -> reportComplete(callback, downloadResult),
                                                    callback::onError

                                            )
                            );
                        }

                        return tasks;
                    }

                    private void reportProgress(DownloadCallback callback, DownloadProgress progressResult) throws Exception {
                        callback.onProgress(progressResult.getProgress());
                    }

                    private void reportComplete(DownloadCallback callback, DownloadResult downloadResult) throws Exception {
                        callback.onComplete();
                    }

                    private DownloadResult selectFirst(Object[] results) throws Exception{
                        return (DownloadResult)results[0];
                    }
                })

                .doFinally(() -> removeLoading(key))
                .cache();

    }

    private static void removeLoading(String key) throws Exception {
        loadingKeys.remove(key);
    }

    public interface DownloadCallback {
        void onSubscribe(io.reactivex.disposables.Disposable disposable);
        void onProgress(double percentage);
        void onError(Throwable throwable);
        void onComplete();
    }
}
