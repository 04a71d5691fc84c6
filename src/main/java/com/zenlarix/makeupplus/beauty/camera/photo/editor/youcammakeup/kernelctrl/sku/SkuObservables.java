/*
 * Runs the generic SKU metadata query as one Rx chain: queryMetadata fetches the SKU tree of every
 * feature type from SkuManager2 in order, merges the trees, splits the merged list into blocks,
 * fetches metadata block by block, flattens the results and builds a SkuCaches.SkuResult. A
 * network failure of a single type or block becomes an empty list so the rest carries on. A
 * CancellationException, whether from the network or from checkCancelled between stages, is
 * rethrown and fails the whole chain. queryAllSkuIds reuses the tree fetch without cancellation to
 * list SKU guids, and updateStatusCaches persists a CacheStatus.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.util.ObjectUtils;
import com.pf.common.utility.BlockIterator;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.UncheckedExceptions;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;

final class SkuObservables {

  /**
   * Used by queryAllSkuIds so every checkCancelled call on that path passes.
   */
  private static final Cancellable NEVER_CANCELLED = new Cancellable() {
    @Override public boolean isCancelled() {
      return false;
    }
  };

  static Single<SkuCaches.SkuResult> queryMetadata(RequestSkuTask.SkuRequestSettings settings, Cancellable cancellation) {
    // concatMap keeps blocks in order and sends one metadata request at a time; flatMapIterable
    // then turns each block's collection into single SkuMetadata items for toList.
    return queryAllSkuTrees(settings, cancellation)
        .toObservable()
        .map(list -> splitIntoBlocks(cancellation, list))
        .concatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Collection, io.reactivex.ObservableSource>) collection -> queryBlock(settings, cancellation, collection)))
        .flatMapIterable(io.reactivex.internal.functions.Functions.identity())
        .toList()
        .map(list -> updateSkuCache(cancellation, settings, (List) list));
  }

  private static Collection splitIntoBlocks(Cancellable cancellation, List list) throws Exception {
    ConsultationModeUnit.logEvent("SkuManager", "get all sku tree from server, prepare block iterator for query metadata");
    checkCancelled(cancellation);

    // Splits the sku tree into blocks of at most 30 entries per metadata query
    Iterator<BlockIterator.Block> iterator = new BlockIterator(list.size(), 30);
    // Each entry is a subList view over the merged list, so that list must not be structurally
    // modified while the blocks are queried.
    Collection<Collection> collection = new ArrayList<>();
    while (iterator.hasNext()) {
      BlockIterator.Block block = iterator.next();
      collection.add(list.subList(block.start, block.end));
    }

    ConsultationModeUnit.logEvent("SkuManager", "get all sku tree from server, finish prepare block iterator for query metadata");

    return collection;
  }

  private static io.reactivex.ObservableSource queryBlock(RequestSkuTask.SkuRequestSettings settings, Cancellable cancellation, Collection collection) throws Exception {
    // The outer concatMap hands over a single collection holding all blocks, so this inner
    // concatMap is what walks the blocks one after another.
    return io.reactivex.Observable.<List>fromIterable(collection).concatMap((io.reactivex.functions.Function<List, io.reactivex.ObservableSource>) list -> queryBlockList(settings, cancellation, list));
  }

  private static io.reactivex.ObservableSource queryBlockList(RequestSkuTask.SkuRequestSettings settings, Cancellable cancellation, List list) throws Exception {
    return querySkuMetadata(list, settings, cancellation).toObservable();
  }

  private static SkuCaches.SkuResult updateSkuCache(Cancellable cancellation, RequestSkuTask.SkuRequestSettings settings, List list) throws Exception {
    ConsultationModeUnit.logEvent("SkuManager", "get sku metadata from server finish, begin update cache");
    checkCancelled(cancellation);

    SkuCaches.SkuResultBuilder builder = new SkuCaches.SkuResultBuilder(list);
    ConsultationModeUnit.logEvent("SkuManager", "check sku language and consultation status");
    // && binds tighter than ||, so a quick-launch consultation forces a refresh even when
    // checkLocale is off; otherwise the refresh needs checkLocale and a false isAllSkuIdsPresent
    // for the settings locale.
    if (settings.checkLocale && !SkuMetadataManager.isAllSkuIdsPresent(Collections.singleton(settings.locale))
        || SkuMetadataManager.isQuickLaunchConsultation()) {
      ConsultationModeUnit.logEvent("SkuManager", "sku language changed or consultation expired, evict all sku cache");
      builder.setForceRefresh();
    }
    ConsultationModeUnit.logEvent("SkuManager", "start finding updated skus");
    Collection<String> existingSkuIds = SkuMetadataManager.getSkuIds(settings.locale);
    // blockingGet holds the thread running this map until the panel query finishes.
    Collection<String> panelSkuIds = (Collection) PanelDataCenter.querySkuIds().blockingGet();
    Collection<String> receivedIds = Collections2.transform(list, SkuMetadata::getSkuId);
    // Extra ids are cached ids of this locale found neither in the received metadata nor in the
    // panel: cached {a,b,c}, received {a} and panel {c} give {b}. The filter is a live view over
    // existingSkuIds.
    builder.setExtraIds(Collections2.filter(existingSkuIds, s -> isNewSku(receivedIds, panelSkuIds, s)));
    ConsultationModeUnit.logEvent("SkuManager", "finish finding updated skus");
    return builder.build();
  }

  private static boolean isNewSku(Collection<String> receivedIds, Collection<String> panelSkuIds, String s) {
    return !receivedIds.contains(s) && !panelSkuIds.contains(s);
  }

  static Single<Collection<String>> queryAllSkuIds(RequestSkuTask.SkuRequestSettings settings) {
    // With NEVER_CANCELLED, checkCancelled never throws along this path.
    return queryAllSkuTrees(settings, NEVER_CANCELLED)
        .map(list -> toSkuIds(list));
  }

  private static Collection toSkuIds(List list) throws Exception {
    // The result is a lazy Guava view, so getSkuGuid runs each time an element is read.
    return Collections2.transform(list, new Function<SkuListResponse.SkuInfo2, String>() {
          @Override
          public String apply(SkuListResponse.SkuInfo2 input) {
            return ObjectUtils.requireNonNull(input).getSkuGuid();
          }
        });
  }

  private static Single<List<SkuListResponse.SkuInfo2>> queryAllSkuTrees(RequestSkuTask.SkuRequestSettings settings, Cancellable cancellation) {
    // Feature types are requested strictly one after another in the order getFeatureTypeNames
    // returns them; each emits one list, which flatMapIterable splits into entries before toList
    // merges them.
    return io.reactivex.Observable.fromIterable(SkuManager2.getFeatureTypeNames())
        .concatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, io.reactivex.ObservableSource>) s -> querySkuTreeOfType(settings, cancellation, s)))
        .flatMapIterable(io.reactivex.internal.functions.Functions.identity())
        .toList();
  }

  private static io.reactivex.ObservableSource querySkuTreeOfType(RequestSkuTask.SkuRequestSettings settings, Cancellable cancellation, String s) throws Exception {
    // A failed type yields an empty list so the other types still load; checkCancelled in the map
    // throws CancellationException, which reaches onErrorReturn and is rethrown there.
    return requestSkuTree(s, settings)
        .toObservable()
        .map(response -> extractSkuTrees(cancellation, response))
        .onErrorReturn(e -> emptyTreesOnError(e));
  }

  private static List extractSkuTrees(Cancellable cancellation, SkuListResponse response) throws Exception {
    ConsultationModeUnit.logEvent("SkuManager", " get sku tree returned with response");
    checkCancelled(cancellation);
    return response.getSkus();
  }

  private static List emptyTreesOnError(Throwable e) throws Exception {
    // Throws for cancellation so it is not mistaken for an ordinary failure.
    rethrowCancellation(e);
    ConsultationModeUnit.logErrorEvent("SkuManager", " get sku tree failed, return empty collection", e);
    return Collections.emptyList();
  }

  private static Single<SkuListResponse> requestSkuTree(String type, RequestSkuTask.SkuRequestSettings settings) {
    ConsultationModeUnit.logEvent("SkuManager", "querySkuTreeByType type=" + type
        + ", brandId=" + settings.brandId
        + ", secretIds=" + settings.secretIds
        + ", priority=" + settings.priority);
    return new NetworkRequestFactory.SkuTreeFetch(type, settings)
        .setPriority(settings.priority)
        .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
        .build();
  }

  private static Single<Collection<SkuMetadata>> querySkuMetadata(
      Collection<SkuListResponse.SkuInfo2> skuTree, RequestSkuTask.SkuRequestSettings settings, Cancellable cancellation) {
    // Copies the settings with secretIds replaced by the guids of this block's trees, so each
    // metadata request names only its own block of SKUs.
    RequestSkuTask.SkuRequestSettings settingsWithSkuList = new RequestSkuTask.SkuRequestSettings.Builder(settings)
        .secretIds(Collections2.transform(skuTree, new Function<SkuListResponse.SkuInfo2, String>() {
          @Override
          public String apply(SkuListResponse.SkuInfo2 input) {
            return ObjectUtils.requireNonNull(input).getSkuGuid();
          }
        }))
        .build();

    ConsultationModeUnit.logEvent("SkuManager", "begin query sku " + skuTree + " metadata from server with priority " + settingsWithSkuList.priority);
    // Errors become an empty collection, so a failed block just adds no metadata; cancellation,
    // including the checkCancelled in onMetadataLoaded, is rethrown instead.
    return (Single) new NetworkRequestFactory.SkuMetadataFetch(settingsWithSkuList, skuTree)
        .setPriority(settingsWithSkuList.priority)
        .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
        .build()
        .map(response -> onMetadataLoaded(cancellation, (Collection) response))
        .onErrorReturn(e -> emptyMetadataOnError(e));
  }

  private static Collection onMetadataLoaded(Cancellable cancellation, Collection response) throws Exception {
    ConsultationModeUnit.logEvent("SkuManager", "get skumetadata from server success");
    checkCancelled(cancellation);
    return response;
  }

  private static Collection emptyMetadataOnError(Throwable e) throws Exception {
    rethrowCancellation(e);
    ConsultationModeUnit.logEvent("SkuManager", "get sku metadata failed, return empty collection");
    return Collections.emptyList();
  }

  private static void checkCancelled(Cancellable cancellation) {
    if (cancellation.isCancelled()) {
      ConsultationModeUnit.logEvent("SkuManager", "Cancel reuqest generic sku");
      // Thrown so the surrounding onErrorReturn handlers see a CancellationException and rethrow
      // it instead of substituting empty data.
      throw new CancellationException();
    }
  }

  private static void rethrowCancellation(Throwable e) {
    if (e instanceof CancellationException) {
      // Whatever propagate returns is thrown, so the error handler exits with an exception and the
      // stream fails instead of receiving an empty list.
      throw UncheckedExceptions.propagate(e);
    }
  }

  static void updateStatusCaches(CacheStatus response) {
    ConsultationModeUnit.logEvent("SkuManager", "update sku status cache");
    // Called from SkuDownloadTask's map once the SKU group request returns: the status is saved
    // first, then its modified date.
    SkuMetadataManager.saveSkuStatus(response);

    ConsultationModeUnit.logEvent("SkuManager", "update brand sku status cache");
    SkuMetadataManager.setSkuStatusModifiedDate(response);

    ConsultationModeUnit.logEvent("SkuManager", "finish query generic sku metadata flow, return result");
  }
}
