/*
 * Decides whether brand SKUs need downloading, counts them and downloads them one brand name at a
 * time. A single cached server query yields a map from brand name to SKU metadata: the makeup
 * list, then a SKU update request, then a SkuManager2 metadata lookup for the brand names. The
 * count, check and download paths all read that map through getSkuStatusSingle, so within one
 * instance the query runs once unless it fails. downloadSkus drains a queue of the brand names,
 * which the code uses as language codes, and runs a LanguageSkuDownloader for each name that has
 * SKUs. The static prepareSkuDownload separately has SkuManager2 initialize local SKUs for the
 * same names.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuUpdateResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.Result;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.checker.SkuCheckHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuLocaleUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionHelper;
import com.pf.common.utility.StringUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 专门用来处理商品的下载和确认的人.
 */
public final class ConsultationSkuDownloader {
  /**
   * 商品的解析结果, 每次下载前, 执行 {@link #checkSkuDownloadNeeded()} 和 {@link #countSkuDownloads()}, 还有
   * {@link #downloadSkus(Activity, ConsultationModeUnit.ConsultationCallback)} 是需要这个资料的, 为了降低网路负担, 此缓存使用 {@link AtomicReference} 作为
   * 缓存机制.
   */
  private final AtomicReference<Single<Result<Map<String, Collection<SkuMetadata>>>>> skuStatusCache = new AtomicReference<>();

  /**
   * 检查商品是否需要下载.
   *
   * @return 如果需要下载, 回传 {@link Boolean#TRUE}, 不需要的话, 则是回传 {@link Boolean#FALSE}
   */
  SingleSource<Boolean> needsSkuDownload() {
    // Delegates to checkSkuDownloadNeeded, so it shares the cached SKU status with counting and
    // downloading.
    return checkSkuDownloadNeeded();
  }

  /**
   * 计算商品的下载数量.
   *
   * @return 商品的下载数量
   */
  Single<Integer> countSkuDownloads() {
    ConsultationModeUnit.logEvent("Test_Log", "start create consultation sku get download count single");
    // The count is the number of metadata entries summed over all brand names; for example, 3 SKUs
    // under one name and 2 under another give 5.
    return getSkuStatusSingle()
        .map(new Function<Result<Map<String, Collection<SkuMetadata>>>, Collection<SkuMetadata>>() {
          @Override
          public Collection<SkuMetadata> apply(@NonNull Result<Map<String, Collection<SkuMetadata>>> result) throws Exception {
            // A TemplateNotFoundException result yields an empty list and a count of 0; any other
            // error fails this Single.
            return extractSkuMetadata(result);
          }
        })
        .map(new Function<Collection<SkuMetadata>, Integer>() {
          @Override
          public Integer apply(@android.support.annotation.NonNull Collection<SkuMetadata> vector) throws Exception {
            return vector.size();
          }
        });
  }

  /**
   * 开启所有的商品下载任务.
   *
   * @param activity 要执行下载的 activity, 主要用于弹出对话框让用户和其他资源管理
   * @return 下载任务的执行体
   */
  Completable downloadSkus(final Activity activity, final ConsultationModeUnit.ConsultationCallback callback) {
    // The queue is filled from the brand names when this method is called, and each pass polls one
    // name. A second subscription after a full run therefore finds the queue empty and downloads
    // nothing.
    final Collection<String> allBrandNames = ConsultationModeUnit.getBrandNames();
    final Queue<String> queue = new ConcurrentLinkedQueue(allBrandNames);
    ConsultationModeUnit.logEvent("Test_Log", "start download sku");
    // With no brand names there is nothing to queue, so the Completable is complete at once.
    if(CollectionUtils.isEmpty(allBrandNames)){
      return Completable.complete();
    }
    // Each pass downloads one name's SKUs and emits the queue, and repeatUntil resubscribes until
    // the queue is empty. lastElement and ignoreElement then reduce the passes to one completion.
    // For example, names A, B and C give three sequential passes, and the loop stops after the
    // third; an error in any pass ends the loop.
    return Single.fromCallable(new Callable<Queue>() {
      @Override
      public Queue call() throws Exception {
        return queue;
      }
    })
        .flatMap(new Function<Queue, SingleSource<?>>() {
          @Override
          public SingleSource<?> apply(@NonNull Queue languages) throws Exception {
            return downloadSkusFromQueue(activity, callback, queue);
          }
        })
        .repeatUntil((BooleanSupplier) queue::isEmpty)
        .lastElement()
        .ignoreElement()
        .subscribeOn(Schedulers.io())
        .doOnError(new Consumer<Throwable>() {
          @Override
          public void accept(Throwable e) throws Exception {
            ConsultationModeUnit.logErrorEvent("Test_Log", "download sku failed", e);
          }
        })
        .doFinally(new Action() {
          @Override
          public void run() throws Exception {
            ConsultationModeUnit.logEvent("Test_Log", "download sku end");
          }
        });

  }

  /**
   * 下载队列中下一个语言的商品, 完成后回传该队列.
   */
  private SingleSource<?> downloadSkusFromQueue(final Activity activity, final ConsultationModeUnit.ConsultationCallback callback, final Queue queue) throws Exception {
    return downloadNextLanguage(activity, callback, queue)
        .toSingleDefault(queue);
  }

  /**
   * 从队列取出下一个语言, 下载该语言的商品.
   */
  private Completable downloadNextLanguage(final Activity activity, final ConsultationModeUnit.ConsultationCallback callback, final Queue<String> languages) {
    // A null or empty poll result completes without a download; the repeat loop then checks the
    // queue again.
    final String languageCode = languages.poll();
    if (StringUtils.isEmpty(languageCode)) {
      return Completable.complete();
    } else {
      // All passes share the cached status, so the server is queried at most once per successful
      // run.
      return getSkuStatusSingle()
          .flatMapCompletable(new Function<Result<Map<String, Collection<SkuMetadata>>>, CompletableSource>() {
            @Override
            public CompletableSource apply(@android.support.annotation.NonNull Result<Map<String, Collection<SkuMetadata>>> mapResult) throws Exception {
              return downloadLanguageSkus(languageCode, activity, callback, mapResult);
            }
          });
    }
  }

  /**
   * 下载指定语言的商品.
   *
   * @param languageCode 要处理的语言
   * @param activity     对应的 activity
   * @param mapResult    找到的 SKU 资料
   * @return 返回下载对应语言的任务
   */
  private static CompletableSource downloadLanguageSkus(final String languageCode, final Activity activity, final ConsultationModeUnit.ConsultationCallback callback,
                                                        final Result<Map<String, Collection<SkuMetadata>>> mapResult) throws Exception {
    // A missing template means the server has no SKUs and is treated as nothing to download; every
    // other error is rethrown and ends the whole repeat loop.
    if (!mapResult.isPresent()) {
      if (mapResult.getError() instanceof YMKNetworkAPI.TemplateNotFoundException) {
        return Completable.complete();
      }
      throw ExceptionHelper.toException(mapResult.getError());
    }
    final Map<String, Collection<SkuMetadata>> allSkus = mapResult.getValue();
    // Only this name's collection is used; a name absent from the map gives null and is skipped
    // like an empty collection.
    final Collection<SkuMetadata> skus = allSkus.get(languageCode);
    if (CollectionUtils.isEmpty(skus)) {
      return Completable.complete();
    } else {
      final SkuDownloader.LanguageSkuDownloader downloader = new SkuDownloader.LanguageSkuDownloader(activity, languageCode, skus);
      ConsultationModeUnit.logEvent("Test_Log", "start download sku in language " + languageCode);
      // fromFuture waits on the Future returned by download(false, callback) on the subscribing
      // thread, which downloadSkus sets to the io scheduler.
      return Completable.fromFuture(downloader.download(false, callback));
    }
  }

  /**
   * 交由 {@link SkuManager2} 处理所有品牌的商品资料.
   *
   * @return 下载操作的执行体
   */
  static Completable prepareSkuDownload() {
    // Returns SkuManager2's Completable for the current brand names and SKU locale; it does not
    // use or fill the cached status.
    return SkuManager2.getInstance()
        .initLocalSkus(ConsultationModeUnit.getBrandNames(), SkuLocaleUtility.getSkuLocale());
  }

  /**
   * 获取网路上所有的商品资料.
   *
   * @return 商品的清单
   */
  private Single<Result<Map<String, Collection<SkuMetadata>>>> getSkuStatusSingle() {
    // fetchSkuStatus() is evaluated, and logs, on every call even when a value is already stored.
    // The stored Single is shared by the count, check and download paths until it fails.
    skuStatusCache.compareAndSet(null, fetchSkuStatus());
    final Single<Result<Map<String, Collection<SkuMetadata>>>> cached = skuStatusCache.get();
    // On failure, the stored Single is removed only if it is still the one stored, so a newer
    // query placed by another caller is kept; the next call then builds a fresh request.
    return cached.doOnError(new Consumer<Throwable>() {
      @Override
      public void accept(Throwable e) throws Exception {
        skuStatusCache.compareAndSet(cached, null);
      }
    });
  }

  /**
   * 从网路上询问商品的更新若有.
   *
   * @return 回传更新后的商品
   */
  private static Single<Result<Map<String, Collection<SkuMetadata>>>> fetchSkuStatus() {
    ConsultationModeUnit.logEvent("Test_Log", "get status for checking sku status");
    // cache() runs the chain once, on first subscription, and replays its result, success or
    // error, to later subscribers; that error replay is why getSkuStatusSingle drops a failed
    // Single.
    return new NetworkRequestFactory.MakeupListFetch()
        .build()
        .flatMap(new Function<CacheStatus, SingleSource<Result<Map<String, Collection<SkuMetadata>>>>>() {
          @Override
          public SingleSource<Result<Map<String, Collection<SkuMetadata>>>> apply(@NonNull CacheStatus cacheStatus) throws Exception {
            return syncSkuStatus(cacheStatus);
          }
        }).cache();
  }

  /**
   * 主要用来指定是否服务器上的商品有需要更新的需求
   *
   * @param cacheStatus 服务器回传的状态
   * @return 回传一份检查版本的结果, 一般来说由 {@link #refreshSkuMetadata(CacheStatus, SkuUpdateResponse)}
   * 会回传真正的执行结果.
   */
  private static SingleSource<Result<Map<String, Collection<SkuMetadata>>>> syncSkuStatus(final CacheStatus cacheStatus) throws Exception {
    ConsultationModeUnit.logEvent("Test_Log", "finish get status from server, call  initConsultationSku to check sku update data");
    // Sends the SKU status list from the first response. The update response is passed on, but
    // refreshSkuMetadata does not read it.
    return new NetworkRequestFactory.SkuUpdateRequest(cacheStatus.getSkuStatusList())
        .build()
        .flatMap(new Function<SkuUpdateResponse, SingleSource<Result<Map<String, Collection<SkuMetadata>>>>>() {
          @Override
          public SingleSource<Result<Map<String, Collection<SkuMetadata>>>> apply(@NonNull SkuUpdateResponse skuUpdateResponse) throws Exception {
            return refreshSkuMetadata(cacheStatus, skuUpdateResponse);
          }
        });
  }

  /**
   * 根据商品快取状态, 取得各品牌的商品资料.
   *
   * @param cacheStatus       先前的商品快取状态
   * @param skuUpdateResponse 从服务器找回来的更新资料, 此处未使用
   * @return 返回一个依照状况异步回传的结果
   */
  private static SingleSource<Result<Map<String, Collection<SkuMetadata>>>> refreshSkuMetadata(final CacheStatus cacheStatus, final SkuUpdateResponse skuUpdateResponse) throws Exception {
    // The final map comes from SkuManager2 for the brand names, based on the cache status alone.
    return SkuManager2.getInstance().queryMetadataForGuids(cacheStatus, ConsultationModeUnit.getBrandNames());
  }

  /**
   * 主要来提供是否继续让下载人员来处理, 还是说, 目前的状态好了, {@link #getSkuStatusSingle()} 会拿到所有的品牌商品, 所以这个方法在确认是不是都存到资料库, 回传对应的结果而已.
   *
   * @return 回传一份操作值, 只会回传 {@link Boolean#TRUE} 或 {@link Boolean#FALSE} 两种
   */
  private SingleSource<Boolean> checkSkuDownloadNeeded() {
    return getSkuStatusSingle()
        .map(new Function<Result<Map<String, Collection<SkuMetadata>>>, Boolean>() {
          @Override
          public Boolean apply(@NonNull Result<Map<String, Collection<SkuMetadata>>> result) throws Exception {
            // A download is needed when the database check fails or any brand name has no local
            // metadata for the feature type names. The fetched result is not inspected, but an
            // error in it still fails this Single.
            return Boolean.valueOf(!SkuCheckHelper.isSkuReady(AppContext.getDatabase()) || hasMissingSkuMetadata());
          }

          boolean hasMissingSkuMetadata() {
            // Returns true at the first name with an empty list; with no brand names it returns
            // false.
            for (final String languageCode : ConsultationModeUnit.getBrandNames()) {
              if (CollectionUtils.isEmpty(SkuMetadataManager.getSkuMetadataList(SkuManager2.getFeatureTypeNames(), languageCode))) {
                return true;
              }
            }
            return false;
          }
        });
  }

  /**
   * 获取目前地 SKU 资料.
   *
   * @return SKU 资料
   */
  private static Collection<SkuMetadata> extractSkuMetadata(final Result<Map<String, Collection<SkuMetadata>>> result) throws Exception {
    ConsultationModeUnit.logEvent("Test_Log", "finish get sku metadata");
    if (result.isPresent()) {
      ConsultationModeUnit.logEvent("Test_Log", "finish get sku metadata, success");
      final Collection<SkuMetadata> skuMetadataList = new ArrayList<>();
      // Flattens each name's collection into one list and keeps entries that appear under more
      // than one name.
      for (final Collection<SkuMetadata> metadataList : result.getValue().values()) {
        skuMetadataList.addAll(metadataList);
      }
      return skuMetadataList;
    } else if (result.getError() instanceof YMKNetworkAPI.TemplateNotFoundException){
      ConsultationModeUnit.logEvent("Test_Log", "No sku in server, return empty list");
      return Collections.emptyList();
    } else {
      ConsultationModeUnit.logEvent("Test_Log", "finish get sku metadata, failed");
      throw ExceptionHelper.toException(result.getError());
    }
  }

}
