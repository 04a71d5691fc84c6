/*
 * Keeps an in-memory set of promotion collections, their payloads and item metadata, filled from
 * two persisted cache entries and read by the listing and lookup methods. fetchPromotions first
 * refreshes those entries from the network when they have expired. Then loadFromCache parses the
 * cached collection list and collections, queries metadata for every sub-item, and replaces the
 * three static stores under LOCK. Readers also take LOCK, so they see either the old set or the
 * new one, never a half-cleared one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.DataHandlers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IAPPromotionHelper {
   /**
    * Metadata keyed by item guid, filled from the map built in queryMetadata.
    */
   private static final Map<String, MakeupItemMetadata> METADATA_MAP = new ConcurrentHashMap();
   /**
    * Holds payloads from every cached collection, including ones whose collection guid is not in
    * PROMOTION_GUIDS; the readers filter on each call.
    */
   private static final Collection<IAPWebStoreHelper.Payload> PAYLOADS = new CopyOnWriteArrayList();
   private static final Collection<String> PROMOTION_GUIDS = new CopyOnWriteArrayList();
   /**
    * The collections are each concurrent, but a reload clears and refills all three; holding LOCK
    * for that step and for every read keeps the three consistent with each other.
    */
   private static final Object LOCK = new Object();

   static IAPListingHelper.ListingData getListingData() {
      synchronized(LOCK) {
         // The filtered payloads and the metadata are copied while LOCK is held, so the result
         // does not change when the cache reloads. Null payloads and payloads whose
         // collection is not a promotion guid are left out.
         Collection<IAPWebStoreHelper.Payload> payloads = new ArrayList<>(Collections2.filter(PAYLOADS, payload -> payload != null && PROMOTION_GUIDS.contains(payload.collectionGUID)));
         return new IAPListingHelper.ListingData(payloads, new HashMap<>(METADATA_MAP));
      }
   }

   /**
    * Returns a fresh ArrayList, so callers may change it without touching the stores.
    */
   public static Collection<IAPListingHelper.ListingItem> getListingItems() {
      synchronized(LOCK) {
         // The ListingItem objects are built once while LOCK is held, all marked true.
         Collection<IAPListingHelper.ListingItem> items = new ArrayList<>(Collections2.transform(Collections2.filter(PAYLOADS, payload -> payload != null && PROMOTION_GUIDS.contains(payload.collectionGUID)), payload -> new IAPListingHelper.ListingItem(payload, true)));
         return items;
      }
   }

   /**
    * An unknown guid gives MakeupItemMetadata.EMPTY rather than null, so callers need no null
    * check.
    */
   public static MakeupItemMetadata getMetadata(String guid) {
      synchronized(LOCK) {
         MakeupItemMetadata metadata = (MakeupItemMetadata)METADATA_MAP.get(guid);
         if (metadata == null) {
            metadata = MakeupItemMetadata.EMPTY;
         }

         return metadata;
      }
   }

   /**
    * On the China store nothing is fetched and the stores keep whatever they held. Otherwise
    * loading starts only after the update completes; if the update fails, andThen never runs
    * loadFromCache and the error reaches the subscriber.
    */
   public static Completable fetchPromotions() {
      return StoreProvider.CURRENT.isChina() ? Completable.complete() : updateCollectionCache().andThen(loadFromCache());
   }

   // Downloads the promotion collections and stores them in the cache when the cache has expired.
   private static Completable updateCollectionCache() {
      // Only PROMOTION_COLLECTIONS is checked, because a successful update saves both entries
      // together.
      if (!BannerAdUnitCache.PROMOTION_COLLECTIONS.isExpired()) {
         return Completable.complete();
      } else {
         // Shared by the two lambdas below: the first stage stores the collection list JSON, the
         // last stage stores the collections JSON.
         final IAPPromotionHelper.CollectionGuids cache = new IAPPromotionHelper.CollectionGuids();
         return (new NetworkRequestFactory.FetchDefaultRequest()).withStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build().flattenAsObservable((CollectionListResponse response) -> {
               // The whole list response is stored as JSON; loadPromotionGuids parses it back
               // later.
               cache.collectionGuid = GsonHolder.GSON.toJson(response);
               List<String> guidList = new ArrayList<>();
               Iterator<CollectionListResponse.CollectionEntry> entries = response.getCollections().iterator();

               // Guids are taken in entry order. For example, 65 guids become chunks of 30, 30 and
               // 5, each fetched by its own CollectionRequest. toList emits only after every chunk
               // succeeds, so one failed chunk fails the update and nothing is saved.
               while(entries.hasNext()) {
                  CollectionListResponse.CollectionEntry entry = entries.next();
                  guidList.add(entry.guid);
               }

               // Collections are requested in chunks of 30 guids.
               return Lists.partition(guidList, 30);
         }).flatMap((List<String> chunk) -> (new NetworkRequestFactory.CollectionRequest(chunk)).build().toObservable()).toList().doOnSuccess((List<CollectionResponse> responses) -> {
               Log.d("IAPPromotionHelper", "makeup collection success " + responses);
               // An empty result leaves makeupGuid null, which stops the save below.
               if (!CollectionUtils.isEmpty(responses)) {
                  cache.makeupGuid = GsonHolder.GSON.toJson(responses);
               }

               // Both entries are saved only when both JSON strings are non-empty, so the list and
               // the collections are replaced together.
               if (!TextUtils.isEmpty(cache.collectionGuid) && !TextUtils.isEmpty(cache.makeupGuid)) {
                  BannerAdUnitCache.PROMOTION_COLLECTION_LIST.setValue(cache.collectionGuid);
                  BannerAdUnitCache.PROMOTION_COLLECTION_LIST.save();
                  BannerAdUnitCache.PROMOTION_COLLECTIONS.setValue(cache.makeupGuid);
                  BannerAdUnitCache.PROMOTION_COLLECTIONS.save();
               }

         }).doOnError((Throwable throwable) -> {
               // The error is only logged here and still propagates to fetchPromotions.
               Log.d("IAPPromotionHelper", "makeup collection failed ", throwable);
         }).ignoreElement();
      }
   }

   /**
    * Called only with LOCK held, from loadFromCache.
    */
   private static void clear() {
      METADATA_MAP.clear();
      PAYLOADS.clear();
      PROMOTION_GUIDS.clear();
   }

   /**
    * Appends rather than replaces; loadFromCache calls clear first so reloads don't duplicate
    * entries.
    */
   private static void addAll(List<IAPWebStoreHelper.Payload> payloads, List<String> guids, Map<String, MakeupItemMetadata> metadataMap) {
      METADATA_MAP.putAll(metadataMap);
      PAYLOADS.addAll(payloads);
      PROMOTION_GUIDS.addAll(guids);
   }

   /**
    * Each stage of the chain passes on only its own result, so the guids and payloads are kept in
    * these locals until the metadata arrives and all three can be stored together.
    */
   private static Completable loadFromCache() {
      final List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList();
      final List<String> guids = new CopyOnWriteArrayList();
      return loadPromotionGuids().doOnSuccess((List<String> loadedGuids) -> guids.addAll(loadedGuids))
         .flatMap((List<String> loadedGuids) -> IAPPromotionHelper.loadPayloads())
         .doOnSuccess((List<IAPWebStoreHelper.Payload> loadedPayloads) -> payloads.addAll(loadedPayloads))
         .flatMap((List<IAPWebStoreHelper.Payload> loadedPayloads) -> IAPPromotionHelper.queryMetadata(loadedPayloads))
         .doOnSuccess((Map<String, MakeupItemMetadata> metadataMap) -> {
            // Clearing and refilling happen in one LOCK block, so a reader never sees the stores
            // empty partway through a reload.
            synchronized(LOCK) {
               clear();
               addAll(payloads, guids, metadataMap);
            }
         }).doOnError((Throwable throwable) -> {
            // Any failure (parsing, metadata lookup, version check) empties all three stores, and
            // onErrorComplete hides the error from the caller.
            synchronized(LOCK) {
               clear();
            }
         }).ignoreElement().onErrorComplete();
   }

   private static Single<List<String>> loadPromotionGuids() {
      // The cached value is read at subscription time; a null value makes fromCallable fail with
      // NullPointerException, which loadFromCache handles by clearing.
      return Single.fromCallable((Callable<String>) BannerAdUnitCache.PROMOTION_COLLECTION_LIST::getValue).map((String json) -> {
            TypeToken<CollectionListResponse> typeToken = new TypeToken<CollectionListResponse>() {
            };
            CollectionListResponse response = (CollectionListResponse)GsonHolder.GSON.fromJson(json, typeToken.getType());
            List<String> guidList = new ArrayList<>();
            Iterator<CollectionListResponse.CollectionEntry> entries = response.getCollections().iterator();

            while(entries.hasNext()) {
               CollectionListResponse.CollectionEntry entry = entries.next();
               guidList.add(entry.guid);
            }

            return guidList;
      });
   }

   private static Single<List<IAPWebStoreHelper.Payload>> loadPayloads() {
      return Single.fromCallable((Callable<String>) BannerAdUnitCache.PROMOTION_COLLECTIONS::getValue).map((String json) -> {
            List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
            // The anonymous subclass keeps the List<CollectionResponse> element type at runtime,
            // so Gson builds CollectionResponse objects.
            TypeToken<List<CollectionResponse>> typeToken = new TypeToken<List<CollectionResponse>>() {
            };
            Iterator<CollectionResponse> responses = ((List<CollectionResponse>)GsonHolder.GSON.fromJson(json, typeToken.getType())).iterator();

            // The items of all collections are flattened into one list; for example, collections
            // with 3 and 2 items give 5 payloads.
            while(responses.hasNext()) {
               Iterator<CollectionResponse.CollectionItem> items = responses.next().getItems().iterator();

               while(items.hasNext()) {
                  CollectionResponse.CollectionItem item = items.next();
                  payloads.add(item.payload);
               }
            }

            return payloads;
      });
   }

   private static Single<Map<String, MakeupItemMetadata>> queryMetadata(List<IAPWebStoreHelper.Payload> payloads) {
      // The payload list is copied when the Single is subscribed, and the copy is iterated.
      return Single.fromCallable((Callable<List<IAPWebStoreHelper.Payload>>) () -> new ArrayList<>(payloads)).map((List<IAPWebStoreHelper.Payload> copy) -> {
            List<IAPWebStoreHelper.SubItemInfo> subItems = new ArrayList<>();
            Iterator<IAPWebStoreHelper.Payload> iterator = copy.iterator();

            while(iterator.hasNext()) {
               IAPWebStoreHelper.Payload payload = iterator.next();
               subItems.addAll(payload.subItems);
            }

            // Lists.transform gives a lazy view, and a null sub-item maps to an empty guid. The
            // guids are looked up first in the metadata cache; only when that future fails is
            // GetItemMetadata requested from the network.
            return Lists.transform(subItems, info -> info != null ? info.guid : "");
      }).flatMap((List<String> guids) -> Single.fromFuture((new DataHandlers.MakeupItemMetadataDataHandler(guids)).getFromCache()).onErrorResumeNext((new NetworkRequestFactory.GetItemMetadata(guids, false, true)).build()))
      .doOnSuccess((List<MakeupItemMetadata> metadataList) -> {
            // An empty metadata list fails the load, and loadFromCache then clears the stores.
            if (CollectionUtils.isEmpty(metadataList)) {
               throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
            } else {
               Iterator<MakeupItemMetadata> iterator = metadataList.iterator();

               while(iterator.hasNext()) {
                  MakeupItemMetadata metadata = iterator.next();
                  // A single item with version status 2 rejects the whole load, not just that
                  // item.
                  if (metadata.getVersionStatus() == 2) {
                     throw new YMKNetworkAPI.TemplateVersionTooLowException();
                  }
               }

            }
      }).map((List<MakeupItemMetadata> metadataList) -> {
            // Keyed by getGuid; if two entries share a guid, the later one wins.
            Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();
            Iterator<MakeupItemMetadata> iterator = metadataList.iterator();

            while(iterator.hasNext()) {
               MakeupItemMetadata metadata = iterator.next();
               metadataMap.put(metadata.getGuid(), metadata);
            }

            return metadataMap;
      });
   }

   // JSON of the collection list and of the fetched collections, cached only when both are present.
   private static final class CollectionGuids {
      private String collectionGuid;
      private String makeupGuid;
   }
}
