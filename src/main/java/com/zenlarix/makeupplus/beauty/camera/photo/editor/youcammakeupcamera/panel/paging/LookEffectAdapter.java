/*
 * Backs the look picker list: a flexible adapter whose rows come from a paged list of look keys,
 * where collection keys can also add child rows, so public positions are flat positions across
 * keys and visible children. reloadLookList waits for the IAP store, then refreshLooks chains shop
 * items, default-list guids and downloaded looks into one ordered key list. setLookItems then puts
 * the original-look key first, rebuilds pagingUtils and restores the previous selection by guid.
 * The panel passed in as lookStore owns the shared guid lists and disposables that these steps
 * fill and read, and a delete removes a key and row and may drop the collection divider.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.DefaultLookPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInplaceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPListingHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IapStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.MakeupCollectionDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BaseLookLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectItem.BaseLookItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectItem.CollectionLookItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectItem.PlaceholderLookItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import w.paging.PagingUtils;

public class LookEffectAdapter<T extends BaseLookItem> extends eu.davidea.flexibleadapter.FlexibleAdapter implements PagingUtils.Callback<BaseLookItem> {
    private static final String TAG = "LookEffectAdapter";

    /* package */ interface CompletionCallback {
        /**
         * Called once when a delete started by selectItem ends with success or error, and at once
         * when the position has no item.
         */
        void doFinally();
    }

    /**
     * Starts at the key at index 0, so getDefaultPosition() is 0 until setExpanded records the
     * selected look.
     */
    private String activeLookId = "default_original_looks";
    /* package */ final Set<String> deletingGuids = new HashSet<>();
    /**
     * Volatile because buildLookList reads it on the background scheduler, which may not be the
     * thread that sets it.
     */
    private volatile boolean collectionsEnabled = true;

    /**
     * Holds the shared lists (collectionListings, shopGuids, downloadedGuids, defaultGuids,
     * defaultListGuids) that refreshLooks fills and the position mapping reads, and collects
     * delete subscriptions through addDisposable.
     */
    private final LookEffectPanel lookStore;
    /* package */ final LiveCameraView owner;
    /**
     * Null until setLookItems runs, which puts "default_original_looks" at index 0 with the
     * collection keys from buildLookList right after it; this is why the position loops expand
     * only indices 1..collectionListings.size().
     */
    private PagingUtils<String, BaseLookItem> pagingUtils;
    private boolean expanded;
    /* package */ TouchListener touchListener = TouchListener.DEFAULT_LISTENER;
    /**
     * Told of a click on a row before the row's download state toggles; null hears nothing.
     */
    /* package */ BaseLookLoader.ClickListener clickListener;
    /* package */ final Single<Collection<ShopItem>> shopItemsObservable = ShopItemRepository.fetchItemsSingle();

    /**
     * Receives the look id of the row each time activateItem selects a valid position, or "" when
     * the row gives no item.
     */
    private ConsultationLookHowToUnit.ItemActivatedListener itemActivatedListener;

    LookEffectAdapter(final LookEffectPanel dataHolder, final LiveCameraView owner) {
        super(new ArrayList<>());
        lookStore = dataHolder;
        this.owner = owner;
    }

    /* package */ LookEffectPanel getLookStore() {
        return lookStore;
    }

    /* package */ void addDeletingGuid(final String guid) {
        deletingGuids.add(guid);
    }

    /* package */ void removeDeletingGuid(final String guid) {
        deletingGuids.remove(guid);
    }

    /**
     * Returns the flat position of the key, also searching inside expanded collections.
     */
    public int indexOfLook(final String key) {
        // With no keys loaded, no row can match.
        if (pagingUtils == null || pagingUtils.size() <= 0) {
            return -1;
        }
        // flatPosition counts the rows passed so far: one for each key, plus one for each child of
        // an expanded collection in the collection slots. Example: keys [original, C1, divider, A]
        // with C1 expanded to two children give rows original 0, C1 1, children 2 and 3, divider
        // 4, so A returns 5.
        int flatPosition = 0;
        for (int i = 0; i < pagingUtils.size(); i++) {
            if (ObjectUtils.equal(key, pagingUtils.getKeys().get(i))) {
                return flatPosition;
            }

            if (!CollectionUtils.isEmpty(lookStore.collectionListings) && i > 0 && i <= lookStore.collectionListings.size()) {
                final Optional<BaseLookItem> lookItemNullable = pagingUtils.getItem(i);
                final BaseLookItem lookItem = lookItemNullable.isPresent() ? lookItemNullable.get() : null;
                // Children are searched only inside expanded collections, so the id of a child in
                // a collapsed collection gives -1.
                if (lookItem instanceof CollectionLookItem && ((CollectionLookItem) lookItem).isExpanded()) {
                    CollectionLookItem collection = (CollectionLookItem) lookItem;
                    for (BaseLookItem lookEffectItem : collection.getSubItems()) {
                        ++flatPosition;
                        if (ObjectUtils.equal(lookEffectItem.getLookId(), key)) {
                            return flatPosition;
                        }
                    }
                }
            }
            ++flatPosition;
        }

        return -1;
    }

    /** Binds all rows again, e.g. after a favorite mark changed. */
    /* package */ void refreshDisplay() {
        notifyDataSetChanged();
    }

    /* package */ void setTouchListener(final TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Track the deleting guids
     */
    /* package */ void trackDeletion(final io.reactivex.disposables.Disposable deletion, final String guid) {
        // Marks the guid as deleting and adds the subscription to the panel's disposables.
        addDeletingGuid(guid);
        lookStore.addDisposable(deletion);
    }

    // could be faster?
    @Override
    public int getItemCount() {
        if (pagingUtils == null) {
            return 0;
        }

        // Each key counts as one row, and each collection in slots 1..collectionListings.size()
        // adds getVisibleChildCount() more; keys [original, C1, C2, divider] with 3 and 0 visible
        // children give 4 + 3 = 7.
        int flatPosition = 0;
        for (int i = 0; i < pagingUtils.size(); i++) {
            if (!CollectionUtils.isEmpty(lookStore.collectionListings) && i > 0 && i <= lookStore.collectionListings.size()) {
                final Optional<BaseLookItem> lookItemNullable = pagingUtils.getItem(i);
                final BaseLookItem lookItem = lookItemNullable.isPresent() ? lookItemNullable.get() : null;
                if (lookItem instanceof CollectionLookItem) {
                    flatPosition += ((CollectionLookItem) lookItem).getVisibleChildCount();
                }
            }
            ++flatPosition;
        }
        return flatPosition;
    }

    public int getLookCount() {
        // Counts keys only, not child rows, unlike getItemCount.
        return pagingUtils == null ? 0 : pagingUtils.size();
    }

    public int getSelectedPosition() {
        // The first selected flat position, or -1 when nothing is selected.
        return getSelectedItemCount() > 0 ? getSelectedPositions().get(0) : -1;
    }

    public int getDefaultPosition() {
        // Flat position of the look last recorded by setExpanded, or -1 when that look is no
        // longer listed.
        return indexOfLook(activeLookId);
    }

    /**
     * @param position which item to select
     */
    /* package */ void activateItem(final int position) {
        // Out-of-range positions, including -1 from a failed indexOfLook, clear the selection and
        // do not notify the listener.
        if (!isValidPosition(position)) {
            clearSelection();
            return;
        }

        // toggleSelection would deselect a row that is already selected, so it is called only for
        // a row not yet selected.
        if (!isSelected(position)) {
            toggleSelection(position);
        }
        notifyDataSetChanged();

        BaseLookItem activeLook = getLookItem(position);
        // The listener gets "" when the position gives a null item.
        String guid = activeLook != null ? activeLook.getLookId() : "";
        if (itemActivatedListener != null) {
            itemActivatedListener.onItemActivated(guid);
        }
    }

    private Pair<Integer, Integer> resolveFlatPosition(final int flatPosition) {
        // Maps a flat row to (key index, child index), where child index -1 means the key's own
        // row. flatPositionHead is the flat row of key i, and a collection claims rows head..head
        // + visible children. Example with keys [original, C1, C2, divider], C1 showing 3 children
        // and C2 none: row 1 gives (1, -1), row 2 gives (1, 0), row 5 gives (2, -1), row 6 gives
        // (3, -1), and a row past the end gives (-1, -1).
        int flatPositionHead = 0;
        for (int i = 0; i < getLookCount(); i++) {
            if (!CollectionUtils.isEmpty(lookStore.collectionListings) && i > 0 && i <= lookStore.collectionListings.size()) {
                final Optional<BaseLookItem> lookItemNullable = pagingUtils.getItem(i);
                final BaseLookItem lookItem = lookItemNullable.isPresent() ? lookItemNullable.get() : null;
                if (lookItem instanceof CollectionLookItem) {
                    final CollectionLookItem lookCollection = (CollectionLookItem) lookItem;
                    // Checked before the head equality below, so a collection's own row gives
                    // child index flatPosition - head - 1 = -1.
                    if (lookCollection.getVisibleChildCount() + flatPositionHead >= flatPosition) {
                        return new Pair<>(i,
                                flatPosition - flatPositionHead - 1); // second element is index in collection
                    }
                    flatPositionHead += lookCollection.getVisibleChildCount();
                }
            }
            if (flatPositionHead == flatPosition) {
                return new Pair<>(i, -1); // -1 means it's a single look or a collection itself is selected
            }
            flatPositionHead++;
        }
        return new Pair<>(-1, -1);
    }

    @Override
    public eu.davidea.flexibleadapter.items.IFlexible getItem(int position) {
        return getLookItem(position);
    }

    public BaseLookItem getLookItem(final int position) {
        final Pair<Integer, Integer> dataPosition = resolveFlatPosition(position);
        // A key whose item is not loaded yet becomes a PlaceholderLookItem carrying that key, so
        // callers get a row before paging fills it.
        if (dataPosition.first >= 0) {
            final Optional<BaseLookItem> item = pagingUtils.getItem(dataPosition.first);
            // A non-negative child index is used only when the item really is a collection.
            if (dataPosition.second >= 0 && item.isPresent() && item.get() instanceof CollectionLookItem) {
                return ((CollectionLookItem) item.get()).getSubItems().get(dataPosition.second);
            }
            try {
                return item.isPresent() ? item.get()
                        : new PlaceholderLookItem(isValidPosition(dataPosition.first) ? pagingUtils.getKeys().get(dataPosition.first) : "default_original_looks");
            } catch (Throwable tr) {
                Log.log(TAG, "", tr);
                return new PlaceholderLookItem("default_original_looks");
            }
        }

        // Positions that resolve to no key also get the original-look placeholder instead of null.
        return new PlaceholderLookItem("default_original_looks");
    }

    public void setItemFlag(final int position, final boolean doFlag) {
        // Sets the flag on whatever getLookItem returns, which is a fresh placeholder for an
        // unresolved position.
        ObjectUtils.checkNotNull(getLookItem(position)).setDownloadEnabled(doFlag);
    }

    String getLookId(final int n) {
        final BaseLookItem lookItem = getLookItem(n);
        // Returns the item's data path, not its look id.
        return ObjectUtils.checkNotNull(lookItem).getDataPath();
    }

    /* package */
    void selectItem(final int position, final CompletionCallback cb) {
        final BaseLookItem lookItem = getLookItem(position);
        if (lookItem == null) {
            cb.doFinally();
            return;
        }
        // Collections go to deleteLook, which calls PanelDataCenter.deleteCollection; any other
        // type goes to downloadLook, which calls PanelDataCenter.deleteLook. Both branches cast to
        // LookEffectItem, so the items here must be LookEffectItem instances.
        if (lookItem.lookType == LookType.MAKEUP_COLLECTION) {
            deleteLook((LookEffectItem) lookItem, position, cb);
        } else {
            final LookEffectItem shopItem = (LookEffectItem) lookItem;
            downloadLook(shopItem, position, cb);
        }
    }

    private void downloadLook(final LookEffectItem item, final int position, final CompletionCallback cb) {
        // Deletes the look, then in doFinally on the main thread clears its favorite mark, removes
        // its key and row, drops it from the shop repository and may fix the divider. doFinally
        // runs on completion, error or disposal, so cb fires in each case.
        lookStore.addDisposable(PanelDataCenter.deleteLook(item.getLookId(), item.isFavorite(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    item.setFavorite(false);
                    if (pagingUtils.remove(item.getLookId())) {
                        notifyItemRemoved(position);
                    }
                    if (item.isShop() && ShopItemRepository.contains(item.getLookId())) {
                        ShopItemRepository.remove(item.getLookId());
                    }
                    if (lookStore.shouldRevalidateDivider()) {
                        revalidateCollectionDivider();
                    }
                    cb.doFinally();

                })
                .toSingle(() -> ((BaseLookItem) item).isUpdatable())
                .subscribe(this::onDeleteSucceeded, LookEffectAdapter::onDeleteFailed));
    }

    private void onDeleteSucceeded(final Boolean hideRedDot) {
        Log.log(TAG, "deleteItem succeed hide red dot: " + hideRedDot);
        // The flag is the deleted item's isUpdatable() value, emitted by toSingle; true hides the
        // panel's red dot.
        if (hideRedDot) {
            lookStore.setRedDotVisible(false);
        }
    }

    private static void onDeleteFailed(Throwable tr) {
        // Errors are only logged, because doFinally has already updated the row.
        Log.e(TAG, "deleteItem error: ", tr);
    }

    private void deleteLook(final LookEffectItem item, final int position, final CompletionCallback cb) {
        // Cleanup runs only on completion. On error, cb is called and the error goes to
        // RxSchedulers.ERROR_CONSUMER, so the key and the collection setting stay in place.
        lookStore.addDisposable(PanelDataCenter.deleteCollection(item.getLookId())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    if (pagingUtils.remove(item.getLookId())) {
                        notifyItemRemoved(position);
                    }

                    revalidateCollectionDivider();
                    PreferenceHelper.removeCollectionSetting(item.getLookId());
                    cb.doFinally();
                })
                .doOnError(error -> cb.doFinally())
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER));
    }

    private void revalidateCollectionDivider() { // re-validate the collection divider
        // The divider's flat position is taken before anything is removed and is reused for
        // notifyItemRemoved below; it is -1 when there is no divider.
        int dividerPosition = indexOfLook("collection_divider");
        int lastCollectionPosition = dividerPosition - 1;
        // Looks at the row just above the divider; when that row is a collection whose last child
        // is a DIVIDER entry, that child is removed. A divider at flat row 1 or missing skips this
        // step.
        if (lastCollectionPosition > 0) {
            BaseLookItem lookItem = getLookItem(lastCollectionPosition);
            if (lookItem != null && lookItem.lookType == LookType.MAKEUP_COLLECTION) {
                CollectionLookItem collectionLookItem = (CollectionLookItem) lookItem;
                BaseLookItem lastLookItem = collectionLookItem.getSubItems().get(collectionLookItem.getSubItems().size() - 1);
                if (lastLookItem.lookType == LookType.DIVIDER) {
                    ((CollectionLookItem) lookItem).getSubItems().remove(lastLookItem);
                }
            }
        }

        // The divider key is dropped when it is the last key or sits at index 1, right after the
        // original look, meaning no collection key comes before it. The keys must not be empty,
        // since size() - 1 is read first.
        if (ObjectUtils.equal(pagingUtils.getKeys().get(pagingUtils.size() - 1), "collection_divider") ||
                pagingUtils.getKeys().size() > 1 && ObjectUtils.equal(pagingUtils.getKeys().get(1), "collection_divider")) {
            pagingUtils.remove("collection_divider");
            notifyItemRemoved(dividerPosition);
        }
    }

    /* package */
    void clearNewFlag(final int position) {
        // Does nothing unless selection is locked, and isSelectionLocked returns false in this
        // class.
        if (!isSelectionLocked()) {
            return;
        }

        final BaseLookItem lookItem = getLookItem(position);
        if (lookItem == null) {
            return;
        }

        lookItem.setFavorite(false);
    }

    /* package */
    Single<Boolean> hasDataChanged() {
        // Builds a guid list shaped like buildLookList's (collections and divider, shop items,
        // downloaded non-shop looks, default looks) and compares its size with getItemCount() - 1,
        // where the -1 removes the original-look row. A size difference answers true at once;
        // otherwise the selected look's content is compared on the background scheduler.
        final List<String> guids = new ArrayList<>();
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            if (collectionsEnabled && !IAPInfo.getInstance().hasPremiumAccess()) {
                final List<String> collectionGuids = getCollectionGuids();
                guids.addAll(collectionGuids);
                if (!CollectionUtils.isEmpty(collectionGuids)) {
                    guids.add("collection_divider");
                }
            }
            guids.addAll(getShopItemGuids());
        }
        guids.addAll(excludeShopItems(
                PanelDataCenter.getLookGuids(getLookTypeNames(),
                        ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
                        YMKPrimitiveData.SourceType.DOWNLOAD)));
        guids.addAll(
                PanelDataCenter.getLookGuidsBySource(
                        ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                        ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)));
        if (guids.size() != getItemCount() - 1) {
            return Single.just(true);
        }

        // check selection changed
        return Single.fromCallable(this::isSelectedChanged)
                .subscribeOn(AppContext.BACKGROUND_SCHEDULER);
    }

    protected List<String> getCollectionGuids() {
        // Lists each promoted collection guid. For collections already loaded as items, it also
        // lists the ids of sub-items whose on-disk downloaded state matches their
        // DOWNLOAD_COMPLETED state; blockingGet blocks the calling thread once per sub-item.
        final List<String> results = new ArrayList<>();
        for (IAPListingHelper.ListingItem collection : lookStore.collectionListings) {
            results.add(collection.getPayload().collectionGUID);
            int flatCollectionPos = indexOfLook(collection.getPayload().collectionGUID);
            // A collection that is not loaded resolves to a placeholder and adds only its own
            // guid.
            if (getLookItem(flatCollectionPos) instanceof PlaceholderLookItem) {
                continue;
            }
            CollectionLookItem collectionLookItem = (CollectionLookItem) getLookItem(flatCollectionPos);
            if (collectionLookItem != null) {
                for (BaseLookItem lookItem : collectionLookItem.getSubItems()) {
                    if (MakeupCollectionDownloader.checkCollectionDownloaded(lookItem.getLookId()).blockingGet() == (lookItem.downloadState == LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED)) {
                        results.add(lookItem.getLookId());
                    }
                }
            }
        }
        return results;
    }

    /* package */ Single<Boolean> checkDefaultListChanged() {
        return PanelDataCenter.loadGuidsBySource(toSourceTypes(getDefaultSourceTypes()))
                .flatMap(this::compareDefaultList);
    }

    private SingleSource compareDefaultList(final List<String> defaultList) {
        // True when the loaded default list differs in size or lacks any stored guid; for example
        // stored [a, b] against loaded [a, c] has the same size but lacks b, so the result is
        // true.
        return Single.just(defaultList.size() != lookStore.defaultListGuids.size() || !defaultList.containsAll(lookStore.defaultListGuids));
    }

    /* package */ List<String> getDefaultSourceTypes() {
        return Lists.newArrayList(
                YMKPrimitiveData.SourceType.DEFAULT.name(),
                YMKPrimitiveData.SourceType.DOWNLOAD.name());
    }

    private static List<YMKPrimitiveData.SourceType> toSourceTypes(final List<String> sourceNames) {
        final List<YMKPrimitiveData.SourceType> sources = new ArrayList<>();
        for (String name : sourceNames) {
            // valueOf throws IllegalArgumentException for a name that is not a SourceType
            // constant.
            sources.add(YMKPrimitiveData.SourceType.valueOf(name));
        }
        return sources;
    }

    /* package */
    boolean isSelectionLocked() {
        return false;
    }

    private boolean isSelectedChanged() {
        final BaseLookItem activeLook = getLookItem(getSelectedPosition());
        if (activeLook == null) {
            return false;
        }

        // Compares the selected item's cached content with the content now stored for the same
        // look id.
        return !activeLook.getLookData()
                .getContent()
                .equals(PanelDataCenter.getLookData(activeLook.getLookId()).getContent());
    }

    /**
     * Reloads the looks and the shop collections.
     */
    /* package */ Single<List<String>> refreshLooks() {
        if (pagingUtils != null) {
            // Clears the pager before the reload chain starts. The chain order matters, because
            // buildLookList reads shopGuids and collectionListings, which the earlier steps fill.
            pagingUtils.reset();
        }
        return Single.defer(this::getShopItems)
                .flatMap(collection -> refreshShopCollections((Collection<ShopItem>) collection))
                .flatMap(this::refreshDefaultLists)
                .flatMap(this::refreshDownloadedLooks);
    }

    private SingleSource<Collection<ShopItem>> getShopItems() {
        return shopItemsObservable;
    }

    private SingleSource<Boolean> refreshShopCollections(final Collection<ShopItem> shopItems) {
        // shopGuids is rebuilt from the repository, not from the emitted shopItems argument; the
        // Single then emits true once forceSyncAll completes.
        lookStore.shopGuids.clear();
        if (ShopItemRepository.hasShopItems()) {
            lookStore.shopGuids.addAll(getShopItemGuids());
        }

        return IAPInplaceHelper.forceSyncAll()
                .andThen(Single.just(true));
    }

    private SingleSource<Boolean> refreshDefaultLists(Boolean syncSuccess) {
        return PanelDataCenter.loadGuidsBySource(toSourceTypes(getDefaultSourceTypes()))
                .map(defaultLookList -> storeDefaultList(syncSuccess, defaultLookList));
    }

    private Boolean storeDefaultList(Boolean syncSuccess, List<String> defaultLookList) {
        // Replaces defaultListGuids, which compareDefaultList checks later, and passes syncSuccess
        // through unchanged.
        lookStore.defaultListGuids.clear();
        lookStore.defaultListGuids.addAll(defaultLookList);
        return syncSuccess;
    }

    private SingleSource<List<String>> refreshDownloadedLooks(Boolean syncSuccess) {
        // Collection listings are rebuilt first and stay empty for premium users, so then no
        // collection keys or divider follow.
        lookStore.collectionListings.clear();
        if (!IAPInfo.getInstance().hasPremiumAccess()) {
            lookStore.collectionListings.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        }

        return PanelDataCenter.loadLookGuids(getLookTypeNames(),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
                YMKPrimitiveData.SourceType.DOWNLOAD)
                .observeOn(AppContext.BACKGROUND_SCHEDULER)
                .map(this::buildLookList);
    }

    private List<String> buildLookList(final List<String> downloaded) {
        // Default looks are included only when isDefaultLookEnabled. The order is collections and
        // the divider (both only when collectionsEnabled and any collection is listed), then shop
        // guids, downloaded non-shop guids and default guids. The collection keys land right after
        // the index-0 original look, matching the slots that the position code expands.
        final List<String> guids = isDefaultLookEnabled() ? PanelDataCenter.getLookGuidsBySource(
                ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)) : Collections.emptyList();

        lookStore.downloadedGuids.clear();
        lookStore.downloadedGuids.addAll(excludeShopItems(downloaded));

        lookStore.defaultGuids.clear();
        lookStore.defaultGuids.addAll(guids);

        final List<String> nonpaginatedList = new LinkedList<>();
        if (collectionsEnabled) {
            for (IAPListingHelper.ListingItem collection : lookStore.collectionListings) {
                nonpaginatedList.add(collection.getPayload().collectionGUID);
            }
            if (!CollectionUtils.isEmpty(lookStore.collectionListings)) {
                nonpaginatedList.add("collection_divider");
            }
        }
        nonpaginatedList.addAll(lookStore.shopGuids);
        nonpaginatedList.addAll(lookStore.downloadedGuids);
        nonpaginatedList.addAll(lookStore.defaultGuids);
        return nonpaginatedList;
    }

    private static List<String> getLookTypeNames() {
        final PanelDataCenter.LookType[] values = PanelDataCenter.LookType.values();
        final ImmutableList.Builder<String> types = new ImmutableList.Builder<>();
        for (final PanelDataCenter.LookType value : values) {
            // User-made looks are left out of every query that uses these names.
            if (value != PanelDataCenter.LookType.USERMADE) {
                types.add(value.getTypeName());
            }
        }
        return types.build();
    }

    /* package */ io.reactivex.Completable reloadLookList() {
        // Waits for the IAP store before reloading, runs the reload on the background scheduler
        // and installs the keys on the main thread; the boolean from setLookItems is dropped.
        return IapStore.INSTANCE.getCompletable()
                .andThen(refreshLooks()
                        .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(this::setLookItems)
                        .ignoreElement());
    }

    private boolean setLookItems(final List<String> allGuids) {
        try {
            // The selected guid is read from the old pager before it is replaced, because flat
            // positions change with the new key list.
            final BaseLookItem currentLook = getSelectedPosition() != -1 ? getLookItem(getSelectedPosition()) : null;
            final String currentLookGUID = currentLook != null ? currentLook.getLookId() : "";

            final LinkedList<String> guids = new LinkedList<>();
            guids.add("default_original_looks");
            guids.addAll(allGuids);

            // lookStore is passed to the new pager and registered as its listener, and this
            // adapter is set as its callback, which routes onItemsChanged here.
            pagingUtils = new PagingUtils<>(guids, lookStore);
            pagingUtils.addListener(lookStore);
            pagingUtils.setCallback(this);

            if (!TextUtils.isEmpty(currentLookGUID)) {
                // Restores the selection by guid; if the look is gone, indexOfLook gives -1 and
                // activateItem clears the selection.
                activateItem(indexOfLook(currentLookGUID));
            }

            return true;
        } catch (Throwable tr) {
            // Failures are logged at debug level and reported as false.
            Log.d(TAG, "setLookItems failed! ", tr);
        }

        return false;
    }

    @Override
    public void onItemsChanged(List list) {
        // Refills shopGuids from the repository; the returned Single is not subscribed here.
        refreshShopCollections(list);
    }

    private static boolean isDefaultLookEnabled() {
        // Defaults are shown when quick launch is off or consultation mode is on, and only if the
        // default-look preference does not disable them.
        boolean enableDefaultList =
                !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() || ConsultationModeUnit.getInstance().isEnabled();
        return enableDefaultList && !DefaultLookPreference.getInstance().isDefaultLookDisabled();
    }

    /* package */ boolean isExpanded() {
        return expanded;
    }

    /* package */ void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Requires setLookItems to have run, since pagingUtils is read without a null check. When
        // expanding, the look id of the selected row becomes activeLookId if that row is within
        // the flat item count.
        if (expanded && !CollectionUtils.isEmpty(pagingUtils.getKeys())) {
            final int selectedPosition = getSelectedPosition();
            if (selectedPosition > -1 && selectedPosition < getItemCount()) {
                activeLookId = getLookItem(selectedPosition).getLookId();
            }
        }
        setMode(expanded ? 0 : 1);
        notifyDataSetChanged();
    }

    io.reactivex.Observable<List<YMKPrimitiveData.LookData>> getLookDataList() {
        // Loads data for keys only, so collection children are not included; setLookItems must
        // have run first.
        return PanelDataCenter.loadLookData(pagingUtils.getKeys()).toObservable();
    }

    public static boolean isCustomLook(YMKPrimitiveData.LookData lookData) {
        return lookData.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    private static Collection<String> getShopItemGuids() {
        final Collection<String> guids = new ArrayList<>();
        Collection<ShopItem> items = ShopItemRepository.getItems();
        for (ShopItem item : items) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    /**
     * Remove the shop items from lookGuids
     */
    private static Collection<String> excludeShopItems(final Collection<String> lookGuids) {
        // With no shop items, the input collection itself is returned, not a copy.
        if (!ShopItemRepository.hasShopItems()) {
            return lookGuids;
        }
        Collection<ShopItem> items = ShopItemRepository.getItems();
        final Collection<String> result = new ArrayList<>();
        result.addAll(lookGuids);
        for (ShopItem item : items) {
            // Matching ignores case and skips empty shop guids; each shop item removes at most one
            // matching string from the result.
            for (String guidString : lookGuids) {
                if (!TextUtils.isEmpty(item.getGuid())
                        && item.getGuid().equalsIgnoreCase(guidString)) {
                    result.remove(guidString);
                    break;
                }
            }
        }
        return result;
    }

    /* package */ void setItemActivatedListener(ConsultationLookHowToUnit.ItemActivatedListener itemActivatedListener) {
        this.itemActivatedListener = itemActivatedListener;
    }

    /* package */ boolean isValidPosition(int position) {
        // Valid flat positions run from 0 to getItemCount() - 1.
        return position > -1 && position < getItemCount();
    }

    /* package */ void setCollectionsEnabled(boolean collectionsEnabled) {
        this.collectionsEnabled = collectionsEnabled;
    }

    /* package */ boolean isCollectionsEnabled() {
        return collectionsEnabled;
    }

    /* package */ interface TouchListener {
        boolean onTouch(View view, MotionEvent motionEvent, int position);

        /**
         * By default no touch event is consumed.
         */
        TouchListener DEFAULT_LISTENER = (view, motionEvent, position) -> false;
    }
}
