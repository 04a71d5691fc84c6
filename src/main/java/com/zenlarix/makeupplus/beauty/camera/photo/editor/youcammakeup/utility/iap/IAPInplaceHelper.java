/*
 * Keeps an in-memory cache of collection payloads, shop items and item metadata, built from two
 * persisted string values, and answers listing and metadata queries from it.
 * fetchMakeupCollections refreshes those persisted values from the network when they have expired.
 * reloadCache then parses them, fetches metadata for every sub-item, and swaps the three caches in
 * one locked step. Every read and every clear or fill of the caches synchronizes on the same lock,
 * so a query never sees a half-replaced cache. A failed reload, or expired or empty persisted
 * payloads in syncInplaceData, empties the caches instead of keeping old data.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ShopItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.DataHandlers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IAPInplaceHelper {
    /**
     * Keyed by each metadata's own GUID. The concurrent containers only make single operations
     * safe; keeping the three collections consistent with each other relies on the lock below.
     */
    private static final Map<String, MakeupItemMetadata> metadataCache = new ConcurrentHashMap<>();

    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();

    /**
     * Guards the three collections as one unit: clear-then-fill and multi-collection reads must
     * both hold it.
     */
    private static final Object lock = new Object();

    /**
     * Returns only payloads whose collection GUID belongs to a cached shop item.
     * The filtered payloads and the metadata map are copied under the lock, so later cache
     * replacements do not show through after the lock is released.
     */
    static IAPListingHelper.ListingData buildListingSnapshot() {
        synchronized (lock) {
            Collection<String> availableCollectionGuids = new ArrayList<>();
            for (ShopItem shopItem : shopItems) {
                availableCollectionGuids.add(shopItem.getGuid());
            }
            // Example: cached shop items with GUIDs A and B, and payloads whose collection GUIDs
            // are A, C and one null payload, leave only the A payload.
            Collection<IAPWebStoreHelper.Payload> filtered = new ArrayList<>(Collections2.filter(payloads, input -> isPayloadInCollection(availableCollectionGuids, input)));
            return new IAPListingHelper.ListingData(filtered, new ConcurrentHashMap<>(metadataCache));
        }
    }

    /**
     * Null payloads are dropped rather than throwing. The lookup is a linear contains over the
     * GUID list, so the cost grows with shop items times payloads.
     */
    private static boolean isPayloadInCollection(final Collection<String> collectionGuids, final IAPWebStoreHelper.Payload payload) {
        return payload != null && collectionGuids.contains(payload.collectionGUID);
    }

    /**
     * Picks the shop items whose promotion key equals the place's key, then the payloads of those
     * collections, all marked selected. The ListingItem objects are built once, under the lock.
     */
    public static Collection<IAPListingHelper.ListingItem> getPromotedPayloads(final ShopItem.PromotionPlace promotionPlace) {
        synchronized (lock) {
            Collection<String> collectionGuids = new ArrayList<>();
            for (ShopItem shopItem : shopItems) {
                // TextUtils.equals accepts null on either side, so a shop item with no promotion
                // place matches only a place whose type name is also null.
                if (TextUtils.equals(promotionPlace.getTypeName(), shopItem.getPromotionPlace())) {
                    collectionGuids.add(shopItem.getGuid());
                }
            }

            // Every call builds new ListingItem objects, so one caller's setSelected does not
            // change another caller's items; the Payload objects themselves are shared.
            return new ArrayList<>(Collections2.transform(Collections2.filter(payloads, input -> matchesCollection(collectionGuids, input)), IAPInplaceHelper::toListingItem));
        }
    }

    private static boolean matchesCollection(final Collection<String> collectionGuids,
                                             final IAPWebStoreHelper.Payload payload) {
        return payload != null && collectionGuids.contains(payload.collectionGUID);
    }

    private static IAPListingHelper.ListingItem toListingItem(final IAPWebStoreHelper.Payload payload) {
        return new IAPListingHelper.ListingItem(payload, true);
    }

    /**
     * Never returns null: an unknown GUID, or a cache emptied by a failed reload, gives
     * MakeupItemMetadata.EMPTY. ConcurrentHashMap rejects a null key, so a null itemGuid throws.
     */
    public static MakeupItemMetadata getMetadata(final String itemGuid) {
        synchronized (lock) {
            MakeupItemMetadata metadata = metadataCache.get(itemGuid);
            if (metadata == null) {
                metadata = MakeupItemMetadata.EMPTY;
            }
            return metadata;
        }
    }

    /**
     * Does nothing on the China store. Fresh, non-empty persisted payloads only rebuild the memory
     * cache on the io scheduler, with no network fetch. Otherwise the cache is cleared right here,
     * when the method is called rather than when the Completable is subscribed, and an
     * already-complete Completable is returned.
     */
    public static io.reactivex.Completable syncInplaceData() {
        if (StoreProvider.CURRENT.isChina()) {
            return io.reactivex.Completable.complete();
        }

        if (!BannerAdUnitCache.makeupCollectionPayloads.isExpired() && !TextUtils.isEmpty(BannerAdUnitCache.makeupCollectionPayloads.getValue())) {
            return reloadCache().subscribeOn(io.reactivex.schedulers.Schedulers.io());
        } else {
            synchronized (lock) {
                clearCache();
            }
            return io.reactivex.Completable.complete();
        }
    }

    /**
     * The network fetch runs only when the persisted payloads have expired, but the cache reload
     * always follows. A fetch error is logged and still propagates, so andThen never subscribes
     * reloadCache and the caller sees the error.
     */
    public static io.reactivex.Completable forceSyncAll() {
        if (StoreProvider.CURRENT.isChina()) {
            return io.reactivex.Completable.complete();
        }
        return fetchMakeupCollections().andThen(reloadCache());
    }

    private static io.reactivex.Completable fetchMakeupCollections() {
        if (BannerAdUnitCache.makeupCollectionPayloads.isExpired()) {
            final CollectionSnapshot collectionLookup = new CollectionSnapshot();
            // Shop item GUIDs are sent in batches, one CollectionRequest per batch. flatMap merges
            // the replies in arrival order, and toList waits for all of them. One failed batch
            // fails the whole chain, so nothing is saved.
            return new NetworkRequestFactory.LookFetch(BannerAdUnitCache.makeupCollectionSource, "MakeupCollection", true, true).request()
                    .flattenAsObservable(response -> parseCollectionResponse(collectionLookup, response))
                    .flatMap(guids -> fetchCollectionItems(guids))
                    .toList()
                    .doOnSuccess(result -> saveCollectionData(collectionLookup, result))
                    .doOnError(IAPInplaceHelper::logCollectionError)
                    .ignoreElement();
        } else {
            return io.reactivex.Completable.complete();
        }
    }

    private static Iterable<List<String>> parseCollectionResponse(CollectionSnapshot collectionLookup, ShopItemListResponse response) throws Exception {
        // The raw response JSON is kept so loadShopItems can parse the shop items again later.
        // Example: 65 GUIDs are partitioned into batches of 30, 30 and 5, which means three
        // requests.
        collectionLookup.version = response.getJson().toString();
        return Lists.partition(Lists.transform(response.getShopItems(), ShopItem::getGuid), 30);
    }

    private static ObservableSource<CollectionResponse> fetchCollectionItems(List<String> guids) throws Exception {
        NetworkRequestFactory.CollectionRequest request = new NetworkRequestFactory.CollectionRequest(guids);
        return request.request().toObservable();
    }

    private static void saveCollectionData(CollectionSnapshot collectionLookup, List<CollectionResponse> result) throws Exception {
        Log.debug("IAPInplaceHelper", "makeup collection success " + result);
        // An empty result leaves json null, so the check below skips saving. Both persisted values
        // are written only together.
        if (!CollectionUtils.isEmpty((Collection<?>) result)) {
            collectionLookup.json = GsonHolder.gson.toJson(result);
        }

        if (!TextUtils.isEmpty(collectionLookup.version) && !TextUtils.isEmpty(collectionLookup.json)) {
            BannerAdUnitCache.makeupCollectionResponse.setValue(collectionLookup.version);
            BannerAdUnitCache.makeupCollectionResponse.save();

            BannerAdUnitCache.makeupCollectionPayloads.setValue(collectionLookup.json);
            BannerAdUnitCache.makeupCollectionPayloads.save();
        }
    }

    private static void logCollectionError(Throwable error) throws Exception {
        Log.debug("IAPInplaceHelper", "makeup collection failed ", error);
    }

    /**
     * Callers must hold the lock, because the three clears are separate operations.
     */
    private static void clearCache() {
        metadataCache.clear();
        payloads.clear();
        shopItems.clear();
    }

    /**
     * Adds without clearing, so it must run right after clearCache to replace rather than merge.
     */
    private static void populateCache(List<IAPWebStoreHelper.Payload> payloadList, List<ShopItem> shopItemList, Map<String, MakeupItemMetadata> metadataLookup) {
        metadataCache.putAll(metadataLookup);

        payloads.addAll(payloadList);
        shopItems.addAll(shopItemList);
    }

    /**
     * Each call gets its own temporary lists, filled by doOnSuccess side effects, so concurrent
     * reloads do not share state. The cache is replaced only once shop items, payloads and
     * metadata have all loaded. Any error clears the cache and is then swallowed, so this
     * Completable always completes.
     */
    private static io.reactivex.Completable reloadCache() {
        final List<IAPWebStoreHelper.Payload> payloadList = new CopyOnWriteArrayList<>();
        final List<ShopItem> shopItemList = new CopyOnWriteArrayList<>();
        return loadShopItems()
                .doOnSuccess(shopItemList::addAll)
                .flatMap(IAPInplaceHelper::loadPayloadsThen)
                .doOnSuccess(payloadList::addAll)
                .flatMap(IAPInplaceHelper::fetchMetadataMap)
                .doOnSuccess(metadataLookup -> replaceCache(payloadList, shopItemList, metadataLookup))
                .doOnError(IAPInplaceHelper::clearOnFailure)
                .ignoreElement()
                .onErrorComplete();
    }

    /**
     * The shop item list is ignored here; this step only makes payload loading start after shop
     * items have loaded successfully.
     */
    private static SingleSource<List<IAPWebStoreHelper.Payload>> loadPayloadsThen(List<ShopItem> shopItemList) throws Exception {
        return loadPayloads();
    }

    private static void replaceCache(List<IAPWebStoreHelper.Payload> payloadList, List<ShopItem> shopItemList, Map<String, MakeupItemMetadata> metadataLookup) throws Exception {
        synchronized (lock) {
            clearCache();
            populateCache(payloadList, shopItemList, metadataLookup);
        }
    }

    private static void clearOnFailure(Throwable error) throws Exception {
        synchronized (lock) {
            clearCache();
        }
    }

    private static Single<List<ShopItem>> loadShopItems() {
        // RxJava 2's fromCallable fails on a null value, so a missing stored value errors the
        // reload, which then clears the cache.
        return Single.fromCallable((Callable<String>) BannerAdUnitCache.makeupCollectionResponse::getValue)
                .map(IAPInplaceHelper::parseShopItems);
    }

    private static List<ShopItem> parseShopItems(String json) throws Exception {
        return new ShopItemListResponse(json).getShopItems();
    }

    private static Single<List<IAPWebStoreHelper.Payload>> loadPayloads() {
        return Single.fromCallable((Callable<String>) BannerAdUnitCache.makeupCollectionPayloads::getValue)
                .map(IAPInplaceHelper::parsePayloads);
    }

    private static List<IAPWebStoreHelper.Payload> parsePayloads(String json) throws Exception {
        List<IAPWebStoreHelper.Payload> payloadList = new ArrayList<>();
        Type listType = new TypeToken<List<CollectionResponse>>() {}.getType();
        List<CollectionResponse> responses = GsonHolder.gson.fromJson(json, listType);
        // Flattens the payloads collection by collection, keeping the order of responses and of
        // the items within each.
        for (CollectionResponse response : responses) {
            for (CollectionResponse.CollectionItem collectionItem : response.getItems()) {
                payloadList.add(collectionItem.payload);
            }
        }
        return payloadList;
    }

    private static Single<Map<String, MakeupItemMetadata>> fetchMetadataMap(final List<IAPWebStoreHelper.Payload> payloads) {
        // Copies the payload list at subscribe time, so the steps below work on a fixed list.
        return Single.fromCallable((Callable<ArrayList<IAPWebStoreHelper.Payload>>) () -> new ArrayList<>(payloads))
                .map(IAPInplaceHelper::collectSubItemGuids)
                .flatMap(IAPInplaceHelper::prefetchAssets)
                .doOnSuccess(IAPInplaceHelper::validateMetadata)
                .map(IAPInplaceHelper::toMetadataMap);
    }

    private static List<String> collectSubItemGuids(ArrayList<IAPWebStoreHelper.Payload> payloads) throws Exception {
        List<IAPWebStoreHelper.SubItemInfo> serverSubItemGuids = new ArrayList<>();
        for (IAPWebStoreHelper.Payload payload : payloads) {
            serverSubItemGuids.addAll(payload.subItems);
        }

        // Lists.transform is a lazy view, so getSubItemGuid runs each time an element is read. A
        // null sub-item throws at that moment. Duplicate GUIDs are passed on unchanged.
        return Lists.transform(serverSubItemGuids, IAPInplaceHelper::getSubItemGuid);
    }

    private static String getSubItemGuid(IAPWebStoreHelper.SubItemInfo subItem) {
        return Objects.requireNonNull(subItem).guid;
    }

    private static SingleSource<List<MakeupItemMetadata>> prefetchAssets(List<String> serverIds) throws Exception {
        // Metadata already in the local cache is used first; any error from that future falls back
        // to a network metadata request for the same IDs.
        return Single.fromFuture(new DataHandlers.MakeupItemMetadataDataHandler(serverIds).getFromCache())
                .onErrorResumeNext(new NetworkRequestFactory.GetItemMetadata(serverIds, false, true).request());
    }

    /**
     * An empty list, or any item whose version status is 2, fails the reload, which clears the
     * cache instead of showing partial data.
     */
    private static void validateMetadata(List<MakeupItemMetadata> metadataList) throws Exception {
        if (CollectionUtils.isEmpty((Collection<?>) metadataList)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
        }

        for (MakeupItemMetadata metadata : metadataList) {
            if (metadata.getVersionStatus() == 2) {
                throw new YMKNetworkAPI.TemplateVersionTooLowException();
            }
        }
    }

    /**
     * If two entries share a GUID, the later one wins.
     */
    private static Map<String, MakeupItemMetadata> toMetadataMap(List<MakeupItemMetadata> metadataList) throws Exception {
        Map<String, MakeupItemMetadata> metadataLookup = new HashMap<>();
        for (MakeupItemMetadata metadata : metadataList) {
            metadataLookup.put(metadata.getGuid(), metadata);
        }
        return metadataLookup;
    }

    /**
     * Mutable holder shared by the steps of one fetch chain. It is created once per
     * fetchMakeupCollections call, so re-subscribing the same Completable reuses it.
     */
    private static final class CollectionSnapshot {
        private String version;
        private String json;
    }
}
