/*
 * Downloads a makeup collection in stages: item metadata and per-item downloads for two guid
 * lists, then SKU data, then clearing deleted marks in the panel data. A Builder collects the
 * three guid lists. download() zips the metadata-guid and template-guid pipelines, registers
 * user-made looks, fetches SKUs, and ends with unmarkDefaults, which yields a DownloadResult. Each
 * started or reused network task goes into a shared set that cancel() walks under the instance
 * lock, the same lock held while tasks are created. A volatile flag makes the later pipeline
 * stages throw CancellationException.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities

import android.support.v4.util.Pair
import com.google.common.collect.Lists
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequestConfig
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.CustomLookTemplates
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory
import com.pf.common.network.DownloadKey
import com.pf.common.network.DownloadReport
import com.pf.common.network.NetworkTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.network.NetworkTaskRegistry
import com.pf.common.rx.Singles
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Only Builder.build() creates instances. The fields below hold the builder's own list objects,
 * not copies, so adding guids to the same builder afterwards changes what this downloader fetches.
 */
class MakeupCollectionDownloader private constructor(builder: Builder) {
    private val metadataGuids: List<String> = builder.metadataGuids
    private val templateGuids: List<String> = builder.templateGuids
    private val skuGuids: List<String> = builder.skuGuids
    private val priority: NetworkTaskManager.TaskPriority = builder.priority
    private val retryOnFailure: Boolean = builder.retryOnFailure

    /**
     * Holds adapters only for tasks this instance built itself; tasks reused from
     * NetworkTaskRegistry are never added here.
     */
    private val downloadHandles = Lists.newArrayList<DownloadMakeupHelper.TaskHandle>()

    /**
     * Every task the download pipelines observe, whether built or reused, is added here, and this
     * set is what cancel() walks.
     */
    private val handles = CopyOnWriteArraySet<NetworkTask>()

    /**
     * Written by cancel() and read on RxJava computation threads, so the write must be visible to
     * the checks between stages.
     */
    @Volatile
    private var cancelled: Boolean = false

    fun download(progressConsumer: Consumer<DownloadReport.Progress>, scheduler: Scheduler): Single<DownloadResult> {
        // Fails only when all three lists are empty. With just SKU guids, both download calls
        // below yield empty lists and the flow goes straight to the SKU fetch.
        if (CollectionUtils.isEmpty(metadataGuids) && CollectionUtils.isEmpty(templateGuids) && CollectionUtils.isEmpty(skuGuids)) {
            return Single.error(IllegalArgumentException("guid is empty"))
        }

        // Metadata guids are downloaded with forceRefresh true and template guids with false.
        return Single.zip(
                download(metadataGuids, true, progressConsumer, scheduler),
                download(templateGuids, false, progressConsumer, scheduler),
                BiFunction<List<DownloadItemInfo>, List<DownloadItemInfo>, List<DownloadItemInfo>> { downloadItemInfos1, downloadItemInfos2 ->
                    if (cancelled) {
                        throw CancellationException()
                    }

                    // Each adapter for a self-built task gets cancel() once both lists have
                    // arrived; tasks reused from the registry are left alone.
                    downloadHandles.forEach { it.cancel() }
                    val items = downloadItemInfos1.plus(downloadItemInfos2)
                    for (info in items) {
                        val guid = info.guid
                        // User-made looks need extra registration after download
                        if (PanelDataCenter.getLookType(guid) === PanelDataCenter.LookType.USERMADE) {
                            CustomLookTemplates.register(guid)
                        }
                    }
                    items
                }
        )
                .flatMap { downloadedItemInfos ->
                    if (cancelled) {
                        throw CancellationException()
                    }

                    // SKU fetches start only after both item downloads succeed. The pair carries
                    // the item list and the SKU results into unmarkDefaults.
                    this.fetchSkuGuids().flatMap { skuIds -> Single.just(Pair.create(downloadedItemInfos, skuIds)) }
                }
                .flatMap { downloadedItemInfosAndSkuGuids ->
                    if (cancelled) {
                        throw CancellationException()
                    }

                    unmarkDefaults(downloadedItemInfosAndSkuGuids).map { downloadedItemInfos -> DownloadResult(downloadedItemInfos, true) }
                }
    }

    // Marks this downloader as cancelled once any tracked handle reports true
    fun cancel(): Boolean {
        var done = false
        synchronized(this) {
            for (handle in handles) {
                // handle.cancel() sits left of || so every handle is asked to cancel, even after
                // one has already returned true.
                done = handle.cancel() || done
            }
        }
        if (done) {
            cancelled = true
        }
        // Returns the sticky flag: once true, later calls return true even if no handle cancels
        // now. With no handles and no earlier success it returns false.
        return cancelled
    }

    /**
     * Sorts each downloaded guid into style, skin-tone or pattern lists by a case-insensitive
     * match against the look, palette and pattern infos of its process results. For example, guid
     * "AbC" matching a look info "abc" goes to styleGuids. A guid is added once per matching
     * process result, so it can repeat, and it may land in several lists.
     */
    private fun unmarkDefaults(result: Pair<List<DownloadItemInfo>, List<String>>): Single<List<DownloadItemInfo>> {
        val downloadedItemInfos = result.first
        val skuGuids = result.second

        val styleGuids = ArrayList<String>()
        val skinToneGuids = ArrayList<String>()
        val patternGuids = ArrayList<String>()
        // Pair.first is a nullable platform type; a null list skips the sorting and is passed
        // through as the result.
        if (downloadedItemInfos != null) {
            for (downloadedItemInfo in downloadedItemInfos) {
                val guid = downloadedItemInfo.guid
                for (processResult in downloadedItemInfo.processResults) {
                    val lookInfos = processResult.lookInfos
                    val paletteInfos = processResult.paletteInfos
                    val patternInfos = processResult.patternInfos

                    if (lookInfos.any { guid.equals(it.guid, true) }) {
                        styleGuids.add(guid)
                    }

                    if (paletteInfos.any { guid.equals(it.guid, true) }) {
                        skinToneGuids.add(guid)
                    }

                    if (patternInfos.any { guid.equals(it.guid, true) }) {
                        patternGuids.add(guid)
                    }
                }
            }
        }

        // unmarkDeleted returns a Completable here; toSingleDefault emits the unchanged item list
        // once it completes.
        return PanelDataCenter.unmarkDeleted(styleGuids, skinToneGuids, patternGuids, skuGuids).toSingleDefault(downloadedItemInfos)
    }

    /**
     * Turns a guid list into one Single of per-item results: fetch metadata, validate it, start or
     * reuse one download task per metadata entry, then combine the task Singles.
     */
    private fun download(template_guids: List<String>, forceRefresh: Boolean, progressConsumer: Consumer<DownloadReport.Progress>, scheduler: Scheduler): Single<List<DownloadItemInfo>> {
        // An empty list resolves at once, so the zip in download() still receives a value.
        if (CollectionUtils.isEmpty(template_guids)) {
            return Single.just(emptyList())
        }

        // Metadata is fetched at this instance's priority; the per-item Singles built below are
        // finally combined by Singles.successfulAsList.
        return NetworkRequestFactory.GetItemMetadata(template_guids, false, true)
                .withPriority(this.priority)
                .fetch()
                .subscribeOn(Schedulers.computation())
                .map { metadatas ->
                    if (metadatas.size <= 0) {
                        // An empty metadata response is treated as an error, not as an empty
                        // result.
                        throw YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero")
                    }

                    for (item in metadatas) {
                        // Exact float comparison: only a version of exactly 2 is rejected, while
                        // values such as 2.5 or 3 pass.
                        if (item.version == 2f) {
                            throw YMKNetworkAPI.TemplateVersionTooLowException()
                        }
                    }

                    metadatas
                }
                .map { metadatas ->
                    metadatas.map { metadata ->
                        val handle = synchronized(this@MakeupCollectionDownloader) {
                            // Runs under the lock shared with cancel(), so the cancelled check,
                            // the task lookup or creation, and the add to handles happen as one
                            // step relative to cancel()'s walk.
                            if (cancelled) {
                                throw CancellationException()
                            }

                            // Reuse a running download for the same guid, otherwise start a new one
                            val handle = NetworkTaskRegistry.find(DownloadKey.Guid.of(metadata.guid)) ?:
                                    DownloadMakeupHelper.MetadataTaskBuilder.from(metadata)
                                    .withPriority(priority)
                                    .withKey(DownloadKey.Guid.of(metadata.guid))
                                    .withForceRefresh(forceRefresh)
                                    .withGuid(metadata.guid)
                                    .withRetry(retryOnFailure)
                                    .withCancelable(false)
                                    .withSourceType(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION)
                                    .build()
                                    .also {
                                        // The cast expects build() to return a
                                        // DownloadMakeupHandle; any other type throws
                                        // ClassCastException.
                                        downloadHandles.add(DownloadMakeupHelper.HandleAdapter(it as DownloadMakeupHelper.DownloadMakeupHandle))
                                    }

                            handles.add(handle)

                            handle
                        }

                        // Progress goes to the caller's consumer on the given scheduler. The
                        // complete report's key is cast to DownloadKey.Guid, matching withKey
                        // above for built tasks.
                        handle
                                .observe(progressConsumer, scheduler)
                                .subscribeOn(Schedulers.computation())
                                .map { completeReport ->
                                    val guid = (completeReport.key as DownloadKey.Guid).guid

                                    // A composite handle supplies its whole processResults list,
                                    // while a single handle's one processResult is wrapped in a
                                    // one-element list.
                                    if (handle is DownloadMakeupHelper.CompositeDownloadHandle) {
                                        DownloadItemInfo(guid, handle.processResults, completeReport)
                                    } else {
                                        DownloadItemInfo(guid, listOf((handle as DownloadMakeupHelper.DownloadMakeupHandle).processResult), completeReport)
                                    }
                                }
                    }
                }
                .flatMap { Singles.successfulAsList(it) }
    }

    /**
     * No SKU guids gives an empty list at once; otherwise one fetch runs per guid and the results
     * are combined.
     */
    private fun fetchSkuGuids(): Single<List<String>> {
        if (CollectionUtils.isEmpty(skuGuids)) {
            return Single.just(emptyList())
        }

        val singles = skuGuids.map { this.fetchSkuGuid(it) }

        return Singles.successfulAsList(singles)
    }

    /**
     * Fetches one SKU at high priority with forced refresh, in the background, and as cancelable.
     */
    private fun fetchSkuGuid(guid: String): Single<String> {
        val config = SkuRequestConfig.SkuRequestConfigBuilder()
                .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                .withForceRefresh(true)
                .withBackground(true)
                .withCancelable(true)
                .withTaskType("MAKEUP_COLLECTION")
                .build()

        // firstOrError keeps only the value of the first emitted item and errors if the stream
        // ends without one.
        return SkuManager2.getInstance().downloadSkuByGuids(config, guid).map { it.value }.firstOrError().subscribeOn(Schedulers.computation())
    }

    /**
     * Result for one downloaded guid: its process results and the task's completion report.
     */
    class DownloadItemInfo(val guid: String, val processResults: List<TemplateUtils.ProcessResult>, val completeReport: DownloadReport.Complete)

    /**
     * download() only builds this with success true; failures arrive instead as errors of the
     * returned Single.
     */
    class DownloadResult(val downloadItemInfos: List<DownloadItemInfo>, val success: Boolean)

    /**
     * The add methods append without removing duplicates. priority and retryOnFailure are fixed
     * here at NORMAL and false.
     */
    class Builder {
        val metadataGuids = ArrayList<String>()
        val templateGuids = ArrayList<String>()
        val skuGuids = ArrayList<String>()
        val priority: NetworkTaskManager.TaskPriority = NetworkTaskManager.TaskPriority.NORMAL
        val retryOnFailure: Boolean = false

        fun addMetadataGuids(guids: List<String>): Builder {
            metadataGuids.addAll(guids)
            return this
        }

        fun addTemplateGuids(guids: List<String>): Builder {
            templateGuids.addAll(guids)
            return this
        }

        fun addSkuGuids(guids: List<String>): Builder {
            skuGuids.addAll(guids)
            return this
        }

        fun build(): MakeupCollectionDownloader {
            return MakeupCollectionDownloader(this)
        }
    }
}
