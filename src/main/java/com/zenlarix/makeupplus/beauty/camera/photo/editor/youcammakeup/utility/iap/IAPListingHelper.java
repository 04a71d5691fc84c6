/*
 * Builds the collection listings shown in panels from three sources: collection infos stored
 * through PanelDataCenter, IAPInplaceHelper's server cache, and IAPPromotionHelper. It also merges
 * payloads and metadata into a combined ListingData. It toggles favorite looks and reads item
 * metadata from a JSON map held in preferences. ListingItem pairs a payload with a mutable
 * selected flag; ListingData holds payloads plus metadata keyed by item GUID.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItem;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class IAPListingHelper {

    /**
     * Each stored collection's meta JSON becomes a Payload, and its read state becomes the
     * selected flag. The list ends in the reverse of the order PanelDataCenter returns.
     */
    public static Single<Collection<ListingItem>> loadPanelListings() {
        return PanelDataCenter.getMakeupCollectionInfos()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(IAPListingHelper::toListingItems)
                .map(IAPListingHelper::reverseList);
    }

    private static List<ListingItem> toListingItems(Collection<MakeupCollectionInfo> collectionInfo) throws Exception {
        List<ListingItem> listings = Lists.newArrayList();
        for (MakeupCollectionInfo info : collectionInfo) {
            IAPWebStoreHelper.Payload collectionMeta = GsonHolder.gson.fromJson(info.getCollectionMeta(), IAPWebStoreHelper.Payload.class);
            ListingItem listing = new ListingItem(collectionMeta, info.isRead());
            listings.add(listing);
        }
        return listings;
    }

    private static Collection<ListingItem> reverseList(List<ListingItem> list) throws Exception {
        // Reverses a fresh copy; Lists.reverse returns a view over that copy, so the caller's list
        // is left unchanged.
        return Lists.reverse(Lists.newArrayList(list));
    }

    public static Single<Boolean> isPanelAvailable(String collectionGuid) {
        return PanelDataCenter.hasMakeupCollection(collectionGuid);
    }

    /**
     * Asks only for premium makeup templates matching the given modes, on the background
     * scheduler, and reverses the returned order.
     */
    public static Single<Collection<String>> loadSupportedPanels(final List<PanelDataCenter.SupportMode> supportModes) {
        return Single.fromCallable((Callable<Collection<String>>) () -> fetchSupportedPanels(supportModes))
                .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                .map(IAPListingHelper::reverseCollection);
    }

    private static Collection<String> fetchSupportedPanels(List<PanelDataCenter.SupportMode> supportModes) throws Exception {
        return PanelDataCenter.getTemplateGuids(Collections.singletonList(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM), supportModes);
    }

    private static Collection<String> reverseCollection(Collection<String> collection) throws Exception {
        return Lists.reverse(Lists.newArrayList(collection));
    }

    /**
     * Flips the stored favorite state of the collection look, as the panel calls it only when
     * the shown state has just changed; gives the new state.
     */
    public static Single<Boolean> syncFavorite(final String collectionGuid) {
        return PanelDataCenter.queryFavorite(collectionGuid)
                .flatMap(favorite -> favorite
                        ? PanelDataCenter.removeFavoriteLook(collectionGuid).map(removed -> false)
                        : PanelDataCenter.addFavoriteLook(collectionGuid).map(record -> true));
    }

    /**
     * The promoted listing items (see getListingItems), read when the returned single runs.
     */
    public static Single<Collection<ListingItem>> queryListingItems() {
        return Single.fromCallable(() -> (Collection<ListingItem>) getListingItems());
    }

    /**
     * Order is natural-place promotions, then costume-place promotions, then IAPPromotionHelper
     * items. The first two groups always come back selected.
     */
    public static List<ListingItem> getListingItems() {
        List<ListingItem> list = new ArrayList<>();
        list.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        list.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_COSTUME));
        list.addAll(IAPPromotionHelper.getListingItems());
        return list;
    }

    /**
     * Payloads are concatenated, so duplicates are kept. On a metadata GUID clash the
     * IAPPromotionHelper entry wins, because it is put last.
     */
    static ListingData buildCombinedListing() {
        IAPListingHelper.ListingData serverListings = IAPInplaceHelper.buildListingSnapshot();
        IAPListingHelper.ListingData collectionListings = IAPPromotionHelper.getListingData();

        List<IAPWebStoreHelper.Payload> payloadList = new ArrayList<>();
        Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();
        payloadList.addAll(serverListings.getPayloads());
        payloadList.addAll(collectionListings.getPayloads());

        metadataMap.putAll(serverListings.getMetadataMap());
        metadataMap.putAll(collectionListings.getMetadataMap());

        return new IAPListingHelper.ListingData(payloadList, metadataMap);
    }

    /**
     * Parses the whole stored map of item GUID to metadata JSON on every call. A missing entry, or
     * one that fails to parse (logged), gives MakeupItemMetadata.EMPTY instead of null.
     */
    public static MakeupItemMetadata getCachedMetadata(final String itemGuid) {
        String originString = PreferenceHelper.getMakeupItemMetadataCache();
        final Map<String, String> metadataMap = GsonHolder.gson.fromJson(originString, new TypeToken<Map<String, String>>() {
        }.getType());
        if (metadataMap != null) {
            String json = metadataMap.get(itemGuid);
            if (json != null) {
                try {
                    JSONObject definitionJsonObj = new JSONObject(json);
                    return new MakeupItemMetadata(definitionJsonObj);
                } catch (JSONException | ParseException e) {
                    Log.e("IAPListingHelper", "", e);
                }
            }
        }

        return MakeupItemMetadata.EMPTY;
    }

    /**
     * The payload is fixed at construction. The selected flag is mutable and not synchronized, so
     * it should be changed from one thread.
     */
    public final static class ListingItem {

        private final IAPWebStoreHelper.Payload payload;
        private boolean selected;

        ListingItem(final IAPWebStoreHelper.Payload payload, boolean selected) {
            this.payload = payload;
            this.selected = selected;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Keeps the references it is given without copying; buildListingSnapshot hands it copies made
     * under its lock.
     */
    static class ListingData {

        private final Collection<IAPWebStoreHelper.Payload> payloads;
        private final Map<String, MakeupItemMetadata> metadataMap ;

        ListingData(Collection<IAPWebStoreHelper.Payload> payloads, Map<String, MakeupItemMetadata> metadataMap) {
            this.payloads = payloads;
            this.metadataMap = metadataMap;
        }

        Collection<IAPWebStoreHelper.Payload> getPayloads() {
            return payloads;
        }

        Map<String, MakeupItemMetadata> getMetadataMap() {
            return metadataMap;
        }
    }
}
