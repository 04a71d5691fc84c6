/*
 * Downloads the consultation brand's makeup looks, named by the item GUIDs taken from the current
 * brand config when the instance is built. downloadLooks fetches metadata for those GUIDs. Then,
 * on a dedicated single-thread scheduler, it downloads and unzips each look in turn, blocking on
 * each one. callback.onEnter fires after every finished look, and callback.onComplete fires once
 * after all of them succeed. countLookDownloads reports how many GUIDs the instance holds.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class ConsultationLookUnit {

    /**
     * Static, so every instance's blocking look downloads share one background thread and run one
     * after another.
     */
    private static final Scheduler downloadScheduler = Schedulers.from(
            Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setName("ConsultationLookUnit" + "thread").setPriority(0).build()
            )
    );

    private final List<String> looks;

    public ConsultationLookUnit() {
        // Read once here, so a later change of brand config is not seen by this instance.
        this.looks = ConsultationModeUnit.getCurrentBrandConfig().getMakeupItemGuids();
    }

    public Single<Integer> countLookDownloads() {
        ConsultationModeUnit.logEvent("Test_Log", "start consultation look get download count single");
        return Single.just(this.looks.size());
    }

    Completable downloadLooks(Activity activity, ConsultationModeUnit.ConsultationCallback callback) {
        ConsultationModeUnit.logEvent("Test_Log", "start downloadLook");
        // With no looks the Completable completes at once, and callback.onComplete is not called.
        if (CollectionUtils.isEmpty(looks)) {
            return Completable.complete();
        }

        // The metadata request is subscribed on the computation scheduler. The blocking downloads
        // are moved to downloadScheduler, and ignoreElement drops the result list. doOnError and
        // doOnComplete sit before the final observeOn, so callback.onComplete runs on the download
        // thread; only the downstream subscriber is moved to the main thread.
        return new NetworkRequestFactory.GetItemMetadata(looks)
                .build(activity).build().subscribeOn(Schedulers.computation())
                .observeOn(downloadScheduler).flatMap((List<MakeupItemMetadata> itemMetadataList) -> {
                    return downloadEachLook(callback, itemMetadataList);
                }).ignoreElement().doOnError((Throwable e) -> {
                    logLookDownloadError(e);
                }).doOnComplete(() -> {
                    finishLookDownload(callback);
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The metadata list is walked in reverse, so [A, B, C] is downloaded as C, then B, then A.
     * Each blockingGet waits for one look; the first failure throws out of the loop, skips the
     * rest, and reaches doOnError through flatMap.
     */
    private static io.reactivex.SingleSource downloadEachLook(ConsultationModeUnit.ConsultationCallback callback, List<MakeupItemMetadata> itemMetadataList) throws Exception {
        List<DownloadTask.DownloadResult> downloadResults = new ArrayList<>();
            for (MakeupItemMetadata itemMetadata : Lists.reverse(itemMetadataList)) {
                final DownloadTask.DownloadResult result = DownloadMakeupHelper.MetadataTaskBuilder.from(itemMetadata)
                        .withCategory(CategoryType.toCategoryName(CategoryType.LOOKS)).withUnzip(true)
                        .withKey(DownloadKey.Factory.create(itemMetadata.getGuid()))
                        .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                        .build().toSingle().blockingGet();

                // Fires once per successfully downloaded look, before the next download starts.
                callback.onEnter();
                ConsultationModeUnit.logEvent("Test_Log", "downloadLook complete:" + result.getFile().getName());
                downloadResults.add(result);
            }
            return Single.just(downloadResults);
    }

    private static void logLookDownloadError(Throwable e) throws Exception {
        ConsultationModeUnit.logErrorEvent("Test_Log", "downloadLook all failed", e);
    }

    private static void finishLookDownload(ConsultationModeUnit.ConsultationCallback callback) throws Exception {
        callback.onComplete();
        ConsultationModeUnit.logEvent("Test_Log", "downloadLook all complete");
    }
}
