/*
 * Wraps one generic SKU download: the constructor builds an observable that asks RequestSkuTask
 * for the SKU group on SkuManager2.skuScheduler, refreshes the status caches and SKU preference,
 * then downloads series logos followed by the group's metadata through
 * SkuManager2.downloadSkuMetadata. A failed group query, or a set genericDownloadBlocked flag,
 * comes out as one Result carrying the error rather than as a stream error. cancel marks the task
 * and forwards to the downloader, and getSkuIds reports the group's ids once the group has
 * arrived.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ProductItemInfoUnit;
import com.pf.common.utility.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

final class SkuDownloadTask implements Cancellable {
  private final SkuManager2 repository;
  private final RequestSkuTask downloader;
  private final CacheStatus response;
  private final SkuRequestConfig config;
  final io.reactivex.Observable<Result<String>> skuObservable;
  /**
   * Stays empty until the SKU group arrives in the observable.
   */
  private Collection<String> skuIds = Collections.emptyList();
  /**
   * Volatile so a cancel from another thread is seen by isCancelled.
   */
  private volatile boolean cancelled;

  SkuDownloadTask(SkuManager2 repository, CacheStatus response, SkuRequestConfig config, boolean backgroundRequest) {
    this.repository = repository;
    this.downloader = createDownloader(response, config, backgroundRequest);
    // Runs before config and response are assigned; this works because the lambdas read those
    // fields only when the observable emits.
    this.skuObservable = createObservable();
    this.config = config;
    this.response = response;
  }

  void updateSkuIds(Collection<SkuMetadata> skuMetadataList) {
    // Guava's transform returns a live view, so later changes to the passed collection show up in
    // getSkuIds.
    this.skuIds = Collections2.transform(skuMetadataList, SkuMetadata::getSkuId);
  }

  public void cancel() {
    // The flag makes repeated calls forward to the downloader only once.
    if (!cancelled) {
      cancelled = true;
      downloader.cancel();
    }
  }

  Collection<String> getSkuIds() {
    return skuIds;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  private static RequestSkuTask createDownloader(CacheStatus response, SkuRequestConfig config, boolean backgroundRequest) {
    return RequestSkuTask.newRequestTask(response, config.tag, backgroundRequest, config.defaultHost);
  }

  private io.reactivex.Observable<Result<String>> createObservable() {
    return buildObservable(downloader);
  }

  private io.reactivex.Observable<Result<String>> buildObservable(RequestSkuTask downloader) {
    Log.d("SkuManager", " create download generic sku observable");
    return downloader.requestSkuMetadata(SkuManager2.skuScheduler)
        .map(result -> {
          SkuObservables.updateStatusCaches(response);

          SkuMetadataManager.setSkuPreference(new SkuPreference(Collections.singleton(config.tag)));

          return result;
        })
        .toObservable()
        .flatMap(result -> {
          if (!result.isPresent()) {
            Log.d("SkuManager", " query skumetadata failed, return error");
            return io.reactivex.Observable.just(new Result<>(result.getError()));
          }

          // A set block flag turns a successful query into a CancellationException result and
          // skips both downloads.
          if (repository.genericDownloadBlocked.get()) {
            Log.d("SkuManager", " query skumetadata failed, return error");
            return io.reactivex.Observable.just(new Result<>(new CancellationException()));
          }

          RequestSkuTask.SkuGroup skuGroup = (RequestSkuTask.SkuGroup) result.getValue();

          updateSkuIds(skuGroup.skus);

          Log.d("SkuManager", "begin download sku series logo");
          // Logo download errors are swallowed so the metadata download still runs; the config is
          // copied with the settings locale as its tag.
          return ProductItemInfoUnit.downloadSkuSeriesLogos(skuGroup.skus)
              .onErrorResumeNext((io.reactivex.functions.Function<Throwable, io.reactivex.CompletableSource>) throwable -> io.reactivex.Completable.complete())
              .doOnComplete(() -> Log.d("SkuManager", "download sku series logo finish"))
              .andThen(repository.downloadSkuMetadata(skuGroup.skus, SkuRequestConfig.withTag(config, downloader.settings.locale), true));
        });
  }
}
