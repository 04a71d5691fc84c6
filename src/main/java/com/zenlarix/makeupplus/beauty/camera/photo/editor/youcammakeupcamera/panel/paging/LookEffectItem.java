/*
 * Models the entries of a makeup-look grid shown through a FlexibleAdapter, where each entry is
 * bound to a LookViewHolder and must be bound by a LookEffectAdapter. BaseLookItem holds a look
 * guid, optional database metadata, a lazily cached LookData, a favorite flag read at
 * construction, and a per-item in-place download state that binding and clicks move between
 * values. Subclasses change where thumbnails come from, which layout is used, and whether look
 * data is real or the shared default original look. That default is loaded once, blocking, when
 * BaseLookItem is first initialised, and every item without data of its own falls back to it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.MakeupCollectionDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit.LookThumbnails;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.download.DownloadProgress;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Contract the grid uses to show one look: its id, its look data (synchronously or as an
 * Observable), its display name, its thumbnail, and its shop and favorite flags.
 */
public interface LookEffectItem
{
    String getLookId();

    /**
     * May complete after a background load. Implementations that already hold data emit it at
     * once.
     */
    Observable<YMKPrimitiveData.LookData> getDataObservable();

    boolean isDataLoaded();

    String getName();

    void loadThumbnail(@NonNull final ImageView imageView);

    boolean isShop();

    boolean isFavorite();

    void setFavorite(boolean value);

    MakeupItemMetadata getMetadata();

    /**
     * Values of BaseLookItem.downloadState. bindItem sets LOCKED, CAN_DOWNLOAD, DOWNLOAD_COMPLETED
     * or DOWNLOADING for downloadable look types, and onItemClick swaps CAN_DOWNLOAD and
     * DOWNLOADING. UNKNOWN remains for types whose binding never sets a state.
     */
    enum InPlaceDownloadState
    {
        UNKNOWN,
        LOCKED,
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED,
    }

    /**
     * Shared base for all grid items; bindViewHolder and createViewHolder adapt the adapter's raw
     * callbacks to the typed bindItem and createLookViewHolder that subclasses override.
     */
    abstract static class BaseLookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements LookEffectItem
    {
        /**
         * Look data for the "default_original_looks" guid, assigned in the static block at the end
         * of this class. It is returned whenever an item has no real data of its own, and it is
         * never stored in cachedData.
         */
        static final YMKPrimitiveData.LookData defaultOriginalLook;

        /**
         * Stays null until a real look is loaded. isDataLoaded is exactly the test cachedData !=
         * null, so any non-default result of getLookData or getDataObservable makes the item count
         * as loaded.
         */
        @Nullable
        private YMKPrimitiveData.LookData cachedData;

        private final MakeupItemMetadata metadata;
        /**
         * Becomes "" when the metadata constructor gets null metadata. The guid constructor stores
         * its argument as given.
         */
        private final String lookId;

        @NonNull
        final LookType lookType;

        private boolean favorite;

        /**
         * Kept on the item rather than the view holder, so a state set by a click or a download
         * callback is still there when the row is bound again.
         */
        InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;

        /**
         * The cast holds because createViewHolder returns the LookViewHolder built by
         * createLookViewHolder.
         */
        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
        {
            this.bindItem(adapter, (LookViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter)
        {
            return this.createLookViewHolder(view, adapter);
        }

        /**
         * Used when metadata is already at hand, as for shop and premium items. The guid comes
         * from the metadata and the look type is stored as given, with no built-in check.
         */
        BaseLookItem(final MakeupItemMetadata metadata, final LookType lookType)
        {
            this.metadata = metadata;
            this.lookId = (metadata != null) ? metadata.getGuid() : "";
            this.lookType = ObjectUtils.requireNonNull(lookType);
            // Blocks the constructing thread for up to five seconds, as loadFavorite explains.
            loadFavorite();
        }

        /**
         * Used when only a guid is known. For ORIGINAL and PLACEHOLDER the method returns early,
         * so neither the database lookup nor loadFavorite runs, and favorite stays false.
         */
        BaseLookItem(final String lookId, LookType lookType)
        {
            this.lookId = lookId;
            switch (ObjectUtils.requireNonNull(lookType)) {
                case ORIGINAL:
                case PLACEHOLDER:
                    metadata = null;
                    this.lookType = lookType;
                    return;

                default:
                    // getLookData runs here, before lookType is assigned, and it also fills
                    // cachedData. DOWNLOADED is narrowed to BUILT_IN when PanelDataCenter reports
                    // a built-in look; otherwise it stays DOWNLOADED.
                    if (lookType == LookType.DOWNLOADED) {
                        lookType = PanelDataCenter.isBuiltInLook(getLookData()) ? LookType.BUILT_IN : LookType.DOWNLOADED;
                    }

                    this.lookType = lookType;

                    // Metadata is reached in two steps: the look row gives a metadata id, and
                    // MakeupItemDao loads that id. If no look row exists, metadata stays null.
                    final LookInfo eventMetadata = LookDao.findByGuid(AppContext.getDatabase(), lookId);

                    if (eventMetadata != null) {
                        final long metadataId = eventMetadata.getMetadataId();
                        metadata = MakeupItemDao.queryById(AppContext.getDatabase(), metadataId);
                    } else {
                        metadata = null;
                    }

                    break;
            }

            loadFavorite();
        }

        @Override
        public final String getLookId()
        {
            // Maps both null and "" to "", so callers never receive null.
            return !TextUtils.isEmpty(lookId) ? lookId : "";
        }

        @Override
        public MakeupItemMetadata getMetadata()
        {
            return metadata;
        }

        /**
         * Answers from the cache when it can. Otherwise it queries PanelDataCenter synchronously
         * and caches the answer unless its guid is "default_original_looks". In that case the
         * shared default is returned and nothing is cached, so every later call queries again
         * until real data appears.
         */
        public YMKPrimitiveData.LookData getLookData()
        {
            if (isDataLoaded()) {
                return ObjectUtils.requireNonNull(cachedData);
            } else {
                final YMKPrimitiveData.LookData data = PanelDataCenter.getLookData(lookId);

                if (!"default_original_looks".equals(data.getGuid())) {
                    cachedData = data;
                    return cachedData;
                }

                return defaultOriginalLook;
            }
        }

        /**
         * The same caching rule as getLookData, applied asynchronously. doAfterNext stores the
         * data only after the downstream consumer has received it, so that consumer still sees
         * isDataLoaded() as false while it runs.
         */
        @Override
        public Observable<YMKPrimitiveData.LookData> getDataObservable()
        {
            if (isDataLoaded()) {
                return Observable.just(ObjectUtils.requireNonNull(cachedData));
            } else {
                // The lambda writes the field through this local reference to the enclosing item.
                BaseLookItem item = this;
                return PanelDataCenter.loadLookData(lookId).toObservable().doAfterNext((io.reactivex.functions.Consumer<YMKPrimitiveData.LookData>) data -> {
                    if (!"default_original_looks".equals(data.getGuid())) {
                        item.cachedData = data;
                    }
                });
            }
        }

        @Override
        public boolean isDataLoaded()
        {
            return cachedData != null;
        }

        /**
         * Prefers the metadata display name, then the metadata name. If neither is usable, it asks
         * PanelDataCenter to name the look data.
         */
        @Override
        public String getName()
        {
            if (metadata != null) {
                String name = metadata.getDisplayName();

                if (!TextUtils.isEmpty(name)) {
                    return name;
                }

                name = metadata.getName();

                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }

            // When data is not loaded, it names defaultOriginalLook instead of calling
            // getLookData, so reading a name never triggers a synchronous look query.
            return PanelDataCenter.getLookName(isDataLoaded() ? getLookData() : defaultOriginalLook);
        }

        /**
         * Returns false until data is loaded, even for a downloadable look. Once loaded, it
         * returns true for DOWNLOAD, CUSTOM and MAKEUP_PREMIUM source types.
         */
        public boolean isDownloadSource()
        {
            if (!isDataLoaded()) {
                return false;
            }

            final YMKPrimitiveData.SourceType sourceType = getLookData().getSourceType();

            return sourceType == YMKPrimitiveData.SourceType.DOWNLOAD
                    || sourceType == YMKPrimitiveData.SourceType.CUSTOM
                    || sourceType == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        /**
         * The "new" flag on the loaded look data drives this. bindItem passes the result to the
         * holder as the updatable mark.
         */
        public boolean isUpdatable()
        {
            return isDataLoaded() && getLookData().isNew();
        }

        /**
         * Does nothing unless data is loaded and its source type is DOWNLOAD. Then it writes the
         * flag into the in-memory LookData and passes it to PanelDataCenter.setLookNew, so
         * isUpdatable returns the same value afterwards.
         */
        public void setDownloadEnabled(boolean value)
        {
            if (isDataLoaded()) {
                YMKPrimitiveData.LookData lookData = getLookData();

                if (lookData.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
                    lookData.setNew(value);
                    PanelDataCenter.setLookNew(lookData, value);
                }
            }
        }

        /**
         * May load look data synchronously through getLookData. A null or empty path is returned
         * as "".
         */
        public String getDataPath()
        {
            String path = getLookData().getPath();

            if (TextUtils.isEmpty(path)) {
                return "";
            }

            return path;
        }

        @Override
        public final boolean isShop()
        {
            return lookType == LookType.SHOP;
        }

        @Override
        public boolean isFavorite()
        {
            return favorite;
        }

        @Override
        public void setFavorite(final boolean value)
        {
            this.favorite = value;
        }

        /**
         * Two items with the same non-empty guid are equal even if they are different subclasses.
         * If either guid is empty, only the same instance is equal; two new BaseLookItem(null
         * metadata) items with id "" are therefore unequal.
         */
        @Override
        public final boolean equals(final Object obj)
        {
            if ((obj instanceof BaseLookItem) && !TextUtils.isEmpty(this.lookId)) {
                final BaseLookItem other = (BaseLookItem) obj;

                if (!TextUtils.isEmpty(other.lookId)) {
                    return this.lookId.equals(other.lookId);
                }
            }

            return (this == obj);
        }

        /**
         * Hashes the raw lookId field, not the normalised value of getLookId.
         */
        @Override
        public final int hashCode()
        {
            return this.lookId.hashCode();
        }

        /**
         * The Consultation preference chooses between two grid layouts. Several subclasses
         * override this choice.
         */
        @Override
        public int getLayoutRes()
        {
            return QuickLaunchPreferenceHelper.Consultation.isEnabled() ? R.layout.camera_effect_grid_item_consultation : R.layout.camera_effect_grid_item;
        }

        public LookViewHolder createLookViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter)
        {
            return new LookViewHolder(view, adapter);
        }

        /**
         * Binds this item's state into the holder. It throws IllegalArgumentException for any
         * adapter that is not a LookEffectAdapter, because the touch, click, selection,
         * placeholder and deletion handling all read fields of that adapter.
         */
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads)
        {
            if (!(adapter instanceof LookEffectAdapter)) {
                throw new IllegalArgumentException(
                        "Incompatible adapter! Need " + LookEffectAdapter.class.getSimpleName() + " but get " +
                                adapter.getClass().getSimpleName()
                );
            }

            LookEffectAdapter lookEffectAdapter = (LookEffectAdapter) adapter;
            // The position is captured when the row is bound. A row that moves without being
            // rebound reports its old position to the adapter's touch listener.
            holder.itemView.setOnTouchListener((view, event) -> handleTouch(lookEffectAdapter, position, view, event));

            if (lookEffectAdapter.owner.shouldShowPlaceholder()) {
                holder.showPlaceholder();
            } else {
                holder.hidePlaceholder();
            }

            // The holder's item id is the adapter position, not a value derived from the guid.
            holder.setItemId((long) position);

            // The first-item flag is set only outside consultation mode.
            if (!QuickLaunchPreferenceHelper.Consultation.isEnabled()) {
                holder.setFirstItem(position == 0);
            }

            holder.setLookItem(this);
            holder.setTitle(getName());
            holder.setUpdatable(isUpdatable());

            switch (lookType) {
                // These types are treated as already local, and downloadState is left as it was.
                case PLACEHOLDER:
                case ORIGINAL:
                case BUILT_IN:
                    holder.showDownloadComplete();
                    break;

                case PREMIUM:
                case SHOP:
                case DOWNLOADED:
                case VIDEO_CONSULTATION: {
                    // Counts as local if real data is cached or the adapter's look store reports
                    // it downloaded. For example, an uncached look that the store reports
                    // downloaded becomes DOWNLOAD_COMPLETED.
                    boolean onLocal = isDataLoaded() || lookEffectAdapter.getLookStore().isDownloaded();
                    // canDownload decides first. The base canDownload returns true, so a base item
                    // gets DOWNLOAD_COMPLETED when onLocal is true and CAN_DOWNLOAD otherwise.
                    downloadState = !canDownload() ? InPlaceDownloadState.LOCKED
                            : onLocal ? InPlaceDownloadState.DOWNLOAD_COMPLETED
                                    : InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.setDownloadState(downloadState);

                    // Position 0 and items without metadata never look for a running download
                    // task.
                    if ((position == 0) || (getMetadata() == null)) {
                        break;
                    }

                    NetworkTask task;

                    // Premium looks are tracked by MakeupCollectionDownloader. Every other type is
                    // looked up in DownloadTasks by its Look download key.
                    if (lookType == LookType.PREMIUM) {
                        task = MakeupCollectionDownloader.getDownloadTask(getLookId());
                    } else {
                        task = DownloadTasks.find(DownloadKey.Look.of(getLookId()));
                    }
                    // With no running task, the state computed above stands.
                    if (task == null) {
                        break;
                    }

                    holder.showProgress();
                    downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();

                    // Unless the adapter lists this guid as being deleted, the holder follows the
                    // running task. Progress arrives on the Android main thread, and the
                    // subscription is passed to trackDeletion together with the guid. For a guid
                    // that is being deleted, a Double in the first payload is turned into a
                    // percentage instead; for example, 0.35 gives 35.
                    if (!lookEffectAdapter.deletingGuids.contains(getLookId())) {
                        LookDownloadTasks.LookDownloadListener downloadListener = new LookDownloadTasks.LookDownloadListener(lookEffectAdapter);
                        BaseLookItem baseItem = this;
                        lookEffectAdapter.trackDeletion(task.observe(progress -> updateProgress(holder, progress), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe((io.reactivex.functions.Consumer<DownloadResult>) result -> baseItem.onDownloadSuccess(downloadListener, holder, result),
                                        (io.reactivex.functions.Consumer<Throwable>) error -> baseItem.onDownloadError(downloadListener, error)), getLookId());
                    } else if (!CollectionUtils.isEmpty(payloads)) {
                        if (payloads.get(0) instanceof Double) {
                            holder.setProgress((int) ((double) ((Double) payloads.get(0)) * 100.0D));
                        }
                    }

                    break;
                }

                default:
                    break;
            }

            // Like the touch listener, the click handler captures the bound position and holder.
            holder.itemView.setOnClickListener(v -> onItemClick(lookEffectAdapter, position, holder, v));

            // A favorite shows its favorite mark and never a purchase badge.
            if (this.isFavorite()) {
                holder.setFavoriteVisible(true);
                holder.hideBadge();
                holder.setBadgeVisible(false);
            } else {
                holder.setFavoriteVisible(false);
                // The badge image is set only for items ShopItemRepository knows. The badge is
                // visible for such items or for MAKEUP_COLLECTION items; otherwise it is null and
                // hidden.
                if (needsPurchase()) {
                    holder.setBadge(ShopItemRepository.isShopItem(getLookId()) ? ShopItemRepository.getThumbnailUri(getLookId()) : null);
                    holder.setBadgeVisible(ShopItemRepository.isShopItem(getLookId()) || lookType == LookType.MAKEUP_COLLECTION);
                } else {
                    holder.hideBadge();
                    holder.setBadgeVisible(false);
                }
            }

            //
            // Works with Look Consultation
            //
            bindConsultation(lookEffectAdapter, holder, position);
        }

        /**
         * Passes the bound position to the adapter's touch listener and returns its result as the
         * touch-consumed flag.
         */
        private static boolean handleTouch(final LookEffectAdapter lookEffectAdapter, final int position, final View view, final MotionEvent event)
        {
            return lookEffectAdapter.touchListener.onTouch(view, event, position);
        }

        /**
         * Multiplies the progress by 100 and truncates. A fraction of 0.999 shows as 99, and 1.0
         * shows as 100.
         */
        private static void updateProgress(final LookViewHolder holder, final DownloadProgress progress) throws Exception
        {
            holder.setProgress((int) (progress.getProgress() * 100.0));
        }

        /**
         * Calls the listener first, then records completion on this item and updates the holder
         * that was bound when the subscription started.
         */
        private void onDownloadSuccess(LookDownloadTasks.LookDownloadListener downloadListener, LookViewHolder holder, DownloadResult result) throws Exception
        {
            downloadListener.onComplete(getMetadata());
            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            holder.showDownloadComplete();
        }

        /**
         * Only the listener is told. downloadState and the holder are left as they are.
         */
        private void onDownloadError(LookDownloadTasks.LookDownloadListener downloadListener, Throwable error) throws Exception
        {
            downloadListener.onFailed(getMetadata());
        }

        /**
         * Hook for subclasses. Returning false makes bindItem set LOCKED for downloadable look
         * types.
         */
        public boolean canDownload()
        {
            return true;
        }

        boolean isDownloading()
        {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        /**
         * In the base rule, only shop items need a purchase, and only until their download is
         * recorded as complete. CollectionLookItem replaces this rule.
         */
        boolean needsPurchase()
        {
            return isShop() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        /**
         * True only when consultation mode is on and ConsultationLookHowToUnit has a how-to for
         * the guid.
         */
        private static boolean isConsultationLook(@Nullable final String lookId)
        {
            return QuickLaunchPreferenceHelper.Consultation.isEnabled() && ConsultationLookHowToUnit.hasHowTo(lookId);
        }

        /**
         * Shows how-to text only for a consultation look at the adapter's selected position. Every
         * other row has its how-to, tip and cue hidden, which also clears them on recycled rows.
         */
        private void bindConsultation(final LookEffectAdapter adapter, final LookViewHolder holder, final int position)
        {
            //
            // If current defined form consultation session, shows how-to
            //
            if (isConsultationLook(getLookId()) && isConsultationSelected(adapter, this, position)) {
                holder.setHowToText(ConsultationLookHowToUnit.getHowToText(getLookId()));
            } else {
                holder.setHowToVisible(false);
                holder.setTipVisible(false);
                holder.setCueVisible(false);
            }
        }

        private boolean isConsultationSelected(final LookEffectAdapter adapter, final LookEffectItem lookItem, final int position)
        {
            return adapter.getSelectedPosition() == position && ConsultationLookHowToUnit.hasHowTo(lookItem.getLookId());
        }

        /**
         * Blocks for at most five seconds on the favorite query. On any failure or timeout, the
         * value is logged and favorite keeps its previous value, which is false during
         * construction.
         */
        private void loadFavorite()
        {
            try {
                this.favorite = (Boolean) PanelDataCenter.queryFavorite(this.lookId).timeout(5L, TimeUnit.SECONDS).blockingGet();
            } catch (Throwable th) {
                Log.d("BaseItem", this.toString(), th);
            }

            Log.debug("BaseItem", this.toString() + " isFavorite=" + this.favorite);
        }

        @Override
        public String toString()
        {
            // Gives strings such as "type=SHOP id=abc". These appear in the favorite log lines.
            return "type=" + lookType + " id=" + lookId;
        }

        /**
         * The adapter's click listener runs first, if set, and then the in-place state changes.
         * Here a click only swaps CAN_DOWNLOAD and DOWNLOADING and updates the holder; the state
         * changes themselves start and stop nothing in this class.
         */
        private void onItemClick(final LookEffectAdapter adapter, final int position, final LookViewHolder holder, final View v)
        {
            if (adapter.clickListener != null) {
                adapter.clickListener.onClick(v, position);
            }

            switch (downloadState) {
                case UNKNOWN:
                    Log.debug("BaseItem", "state " + downloadState);
                    break;
                case LOCKED:
                    Log.debug("BaseItem", "from StateLocked to StateLocked");
                    break;

                case CAN_DOWNLOAD:
                    downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    break;

                case DOWNLOADING:
                    downloadState = LookEffectItem.InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.showDownloadReady();
                    break;

                case DOWNLOAD_COMPLETED: {
                    Log.debug("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                }
                break;
            }
        }

        static {
            // Runs once, blocking, on whichever thread first initialises BaseLookItem. All
            // subclasses and the fallback paths in getLookData and getName depend on it.
            defaultOriginalLook = (YMKPrimitiveData.LookData) PanelDataCenter.loadLookData("default_original_looks").blockingGet();
        }
    }

    /**
     * Expandable group item whose guid is the payload's collection GUID. Its own look data is
     * always the default original look, and its children are the looks shown when it is expanded.
     */
    static class CollectionLookItem extends BaseLookItem implements eu.davidea.flexibleadapter.items.IExpandable
    {
        private final IAPWebStoreHelper.Payload payload;
        /**
         * Filled through addChild in insertion order. getName and loadThumbnail read the child at
         * index 0.
         */
        protected final List<BaseLookItem> children = new ArrayList<>();
        private boolean expanded;

        CollectionLookItem(final IAPWebStoreHelper.Payload payload)
        {
            super(payload.collectionGUID, LookType.MAKEUP_COLLECTION);
            this.payload = payload;
        }

        @Override
        public boolean isExpanded()
        {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded)
        {
            this.expanded = expanded;
        }

        @Override
        public List<BaseLookItem> getSubItems()
        {
            return this.children;
        }

        void addChild(BaseLookItem lookItem)
        {
            children.add(lookItem);
        }

        /**
         * Returns 0 while collapsed. When expanded, it returns the number of children, for example
         * 4 children give 4.
         */
        int getVisibleChildCount()
        {
            if (!isExpanded()) {
                return 0;
            }
            return !CollectionUtils.isEmpty(getSubItems()) ? getSubItems().size() : 0;
        }

        public IAPWebStoreHelper.Payload getPayload()
        {
            return payload;
        }

        /**
         * A collection has no look of its own. Together with isDataLoaded returning true, this
         * keeps the base class from querying PanelDataCenter for the collection GUID.
         */
        @Override
        public YMKPrimitiveData.LookData getLookData()
        {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.LookData> getDataObservable()
        {
            return Observable.just(defaultOriginalLook);
        }

        /**
         * Collections always sit at the top level of the adapter's hierarchy.
         */
        @Override
        public int getExpansionLevel()
        {
            return 0;
        }

        /**
         * Named after its first child, or "" when it has no children.
         */
        @Override
        public String getName()
        {
            return !CollectionUtils.isEmpty(children) ? children.get(0).getName() : "";
        }

        @Override
        public int getLayoutRes()
        {
            return R.layout.camera_collection_grid_item;
        }

        @Override
        public boolean isDataLoaded()
        {
            return true;
        }

        @Override
        public boolean isUpdatable()
        {
            return false;
        }

        /**
         * Shows the purchase badge only to users without premium access, and only while the group
         * is collapsed.
         */
        @Override
        boolean needsPurchase()
        {
            return !IAPInfo.getInstance().hasPremiumAccess() && !isExpanded();
        }

        /**
         * Nothing is loaded when the payload lists no sub-items or its first sub-item has a null
         * guid. Otherwise the first child's metadata supplies the image, and EMPTY metadata also
         * loads nothing.
         */
        @Override
        public void loadThumbnail(@NonNull ImageView imageView)
        {
            MakeupItemMetadata metadata = (CollectionUtils.isEmpty(payload.subItems) || payload.subItems.get(0).guid == null)
                    ? MakeupItemMetadata.EMPTY : children.get(0).metadata;

            // This is an identity test against the shared EMPTY sentinel.
            if (metadata == MakeupItemMetadata.EMPTY) {
                return;
            }

            MakeupImageUtils.loadMakeupImage(metadata, imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        /**
         * After the common binding, the back-to-collection control is shown only when expanded,
         * and the collapse indicator only when collapsed.
         */
        @Override
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads)
        {
            super.bindItem(adapter, holder, position, payloads);
            holder.itemView.findViewById(R.id.backCollection).setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
            holder.setCollapseVisibility(isExpanded() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Created as DOWNLOADED, but the base constructor may change its type to BUILT_IN. That change
     * decides whether binding treats it as local or follows downloads.
     */
    static class DownloadedLookItem extends BaseLookItem
    {
        public DownloadedLookItem(final String lookId)
        {
            super(lookId, LookType.DOWNLOADED);
        }

        /**
         * With cached data, the image loads at once. Otherwise the view gets the default image,
         * and the data loads asynchronously and is drawn on the main thread. Load errors go to
         * RxSchedulers.ERROR_CONSUMER.
         */
        @Override
        public void loadThumbnail(@NonNull final ImageView imageView)
        {
            if (isDataLoaded()) {
                loadImage(imageView, getLookData());
            } else {
                Context context = imageView.getContext();

                if (context instanceof Activity && PermissionChecker.check((Activity) context).pass()) {
                    // Show the default image until the look data is loaded.
                    imageView.setImageResource(R.drawable.store_natural_default);
                }

                DownloadedLookItem baseItem = this;
                getDataObservable()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.LookData>) data -> baseItem.onDataLoaded(imageView, data), RxSchedulers.ERROR_CONSUMER);
            }
        }

        private void onDataLoaded(ImageView imageView, YMKPrimitiveData.LookData data) throws Exception
        {
            loadImage(imageView, data);
        }

        /**
         * Skips loading when the view's context is an Activity whose permission check fails. Asset
         * paths are loaded through their asset URI, all other paths as files, with the default
         * image as the Glide placeholder.
         */
        private void loadImage(ImageView imageView, YMKPrimitiveData.LookData data)
        {
            Context context = imageView.getContext();

            String path = data.getPath();

            if ((context instanceof Activity) && !PermissionChecker.check((Activity) context).pass()) {
                return;
            }

            com.bumptech.glide.RequestManager requestManager = Glide.with(context);

            (AssetUtils.isAssetPath(path) ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }
    }

    /**
     * Behaves exactly like DownloadedLookItem but uses the premium grid layout.
     */
    static class PremiumDownloadedLookItem extends DownloadedLookItem
    {
        public PremiumDownloadedLookItem(String lookId)
        {
            super(lookId);
        }

        @Override
        public int getLayoutRes()
        {
            return R.layout.camera_premium_grid_item;
        }
    }

    /**
     * Collection variant for looks already on the device. The constructor's unlocked flag, not
     * real cached data, decides isDataLoaded, and pending decides isUpdatable.
     */
    static class LocalLookItem extends CollectionLookItem
    {
        private final boolean unlocked;
        /**
         * Look data of the first child added. Later children leave it unchanged.
         */
        private YMKPrimitiveData.LookData lookData;
        private boolean pending;

        LocalLookItem(final IAPWebStoreHelper.Payload payload, final boolean unlocked, final boolean pending)
        {
            super(payload);
            this.unlocked = unlocked;
            this.pending = pending;
        }

        /**
         * Reversed by setDownloadEnabled. For example, setDownloadEnabled(true) sets pending to
         * false, so the item reports itself updatable.
         */
        @Override
        public boolean isUpdatable()
        {
            return !pending;
        }

        @Override
        public void setDownloadEnabled(boolean value)
        {
            pending = !value;
        }

        /**
         * Affects binding and naming, because the base code treats a loaded item as local. Its
         * getLookData still returns the default look.
         */
        @Override
        public boolean isDataLoaded()
        {
            return unlocked;
        }

        /**
         * Returns the EMPTY sentinel rather than the metadata field.
         */
        @Override
        public MakeupItemMetadata getMetadata()
        {
            return MakeupItemMetadata.EMPTY;
        }

        /**
         * The first child's look data is queried synchronously before the child is stored, and
         * kept for thumbnails.
         */
        @Override
        void addChild(final BaseLookItem lookItem)
        {
            if (lookData == null) {
                lookData = PanelDataCenter.getLookData(lookItem.lookId);
            }

            super.addChild(lookItem);
        }

        /**
         * Draws the first child's look image when that look is not a default look and the context
         * is not a finished Activity. Otherwise it falls back to the collection's metadata
         * thumbnail.
         */
        @Override
        public void loadThumbnail(@NonNull ImageView imageView)
        {
            YMKPrimitiveData.LookData lookData = this.lookData;

            if ((lookData == null) || (PanelDataCenter.isDefaultLook(lookData.getGuid()))) {
                super.loadThumbnail(imageView);
                return;
            }

            Context context = imageView.getContext();
            String path = this.lookData.getPath();

            if ((!(context instanceof Activity) || ActivityUtils.isAlive((Activity) context))) {
                com.bumptech.glide.RequestManager requestManager = Glide.with(context);
                (AssetUtils.isAssetPath(path) ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path)))
                        .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                        .into(imageView);
                return;
            }

            super.loadThumbnail(imageView);
        }
    }

    /**
     * Premium look that carries a second guid, separate from its look id, which is available
     * through getGuid.
     */
    static class PremiumLookItem extends BaseLookItem
    {
        private final String guid;

        PremiumLookItem(final MakeupItemMetadata metadata, final String guid)
        {
            super(metadata, LookType.PREMIUM);
            // Called for its side effect: unless PanelDataCenter answers with the default look,
            // the data is cached here, so isDataLoaded is already true at the first bind.
            getLookData();
            this.guid = guid;
        }

        PremiumLookItem(final String lookGuid, final String guid)
        {
            super(lookGuid, LookType.PREMIUM);
            getLookData();
            this.guid = guid;
        }

        /**
         * Items without real metadata draw from their look data, as DownloadedLookItem does. Items
         * with metadata use MakeupImageUtils instead.
         */
        @Override
        public void loadThumbnail(@NonNull final ImageView imageView)
        {
            if (getMetadata() == MakeupItemMetadata.EMPTY || getMetadata() == null) {
                if (isDataLoaded()) {
                    loadImage(imageView, getLookData());
                } else {
                    Context context = imageView.getContext();

                    if (context instanceof Activity && PermissionChecker.check((Activity) context).pass()) {
                        // Show the default image until the look data is loaded.
                        imageView.setImageResource(R.drawable.store_natural_default);
                    }

                    PremiumLookItem item = this;
                    getDataObservable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.LookData>) data -> item.onDataLoaded(imageView, data), RxSchedulers.ERROR_CONSUMER);
                }
            } else {
                MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
            }
        }

        private void onDataLoaded(ImageView imageView, YMKPrimitiveData.LookData data) throws Exception
        {
            loadImage(imageView, data);
        }

        /**
         * Follows the same permission gate and asset-or-file choice as
         * DownloadedLookItem.loadImage.
         */
        private void loadImage(ImageView imageView, YMKPrimitiveData.LookData data)
        {
            Context context = imageView.getContext();

            String path = data.getPath();

            if ((context instanceof Activity) && !PermissionChecker.check((Activity) context).pass()) {
                return;
            }

            com.bumptech.glide.RequestManager requestManager = Glide.with(context);

            (AssetUtils.isAssetPath(path) ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean isUpdatable()
        {
            return false;
        }

        /**
         * Without premium access, it is false regardless of source type.
         */
        @Override
        public boolean isDownloadSource()
        {
            return IAPInfo.getInstance().hasPremiumAccess() && super.isDownloadSource();
        }

        String getGuid()
        {
            return guid;
        }

        /**
         * The shop button, when the layout has one, appears only on the selected row and only for
         * users without premium access.
         */
        @Override
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads)
        {
            super.bindItem(adapter, holder, position, payloads);
            View shopButton = holder.itemView.findViewById(R.id.shopButton);
            LookEffectAdapter lookEffectAdapter = (LookEffectAdapter) adapter;
            if (shopButton != null) {
                shopButton.setVisibility(position == lookEffectAdapter.getSelectedPosition() && !IAPInfo.getInstance().hasPremiumAccess() ?
                        View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getLayoutRes()
        {
            return R.layout.camera_premium_grid_item;
        }
    }

    /**
     * Store item built from metadata. Its SHOP type makes isShop true, so it needs a purchase
     * until its download is recorded as complete.
     */
    final static class ShopLookItem extends BaseLookItem
    {
        ShopLookItem(final MakeupItemMetadata metadata)
        {
            super(metadata, LookType.SHOP);
            // Caches the look data at construction, as PremiumLookItem does.
            getLookData();
        }

        @Override
        public void loadThumbnail(@NonNull final ImageView imageView)
        {
            // EMPTY metadata draws nothing. Any other metadata goes through MakeupImageUtils with
            // the default image as the fallback.
            if (getMetadata() == MakeupItemMetadata.EMPTY) {
                return;
            }

            MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isUpdatable()
        {
            return false;
        }
    }

    /**
     * The "no makeup" entry. The ORIGINAL type skips the database lookup and the favorite query,
     * and its data is always the shared default look.
     */
    final static class OriginalLookItem extends BaseLookItem
    {
        OriginalLookItem()
        {
            super("default_original_looks", LookType.ORIGINAL);
        }

        @Override
        public YMKPrimitiveData.LookData getLookData()
        {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.LookData> getDataObservable()
        {
            return Observable.just(defaultOriginalLook);
        }

        /**
         * Draws a bundled resource chosen by LookThumbnails, skipping it when the Activity
         * permission check fails.
         */
        @Override
        public void loadThumbnail(@NonNull final ImageView imageView)
        {
            Context context = imageView.getContext();

            if ((context instanceof Activity) && !PermissionChecker.check((Activity) context).pass()) {
                return;
            }

            Glide.with(context)
                    .load(Integer.valueOf(LookThumbnails.getOriginalResId()))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean isDataLoaded()
        {
            return true;
        }

        @Override
        public boolean isUpdatable()
        {
            return false;
        }
    }

    final static class PlaceholderLookItem extends BaseLookItem
    {
        PlaceholderLookItem(final String guid)
        {
            super(guid, LookType.PLACEHOLDER);
        }

        @Override
        public String getName()
        {
            return "";
        }

        @Override
        public YMKPrimitiveData.LookData getLookData()
        {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.LookData> getDataObservable()
        {
            return Observable.just(defaultOriginalLook);
        }

        @Override
        public void loadThumbnail(@NonNull final ImageView imageView)
        {
            Context context = imageView.getContext();

            if ((context instanceof Activity) && PermissionChecker.check((Activity) context).pass()) {
                imageView.setImageResource(R.drawable.store_natural_default);
            }
        }
    }

    /**
     * Separator entry. DIVIDER goes through the general branch of the guid constructor, so a look
     * lookup and a favorite query run for "collection_divider".
     */
    final static class DividerLookItem extends BaseLookItem
    {
        DividerLookItem()
        {
            super("collection_divider", LookType.DIVIDER);
        }

        @Override
        public int getLayoutRes()
        {
            return R.layout.camera_divider_grid_item;
        }

        /**
         * Reports no data, so isDownloadSource also returns false.
         */
        @Override
        public boolean isDataLoaded()
        {
            return false;
        }

        @Override
        public String getName()
        {
            return "";
        }

        @Override
        public YMKPrimitiveData.LookData getLookData()
        {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.LookData> getDataObservable()
        {
            return Observable.just(defaultOriginalLook);
        }

        @Override
        public boolean isUpdatable()
        {
            return false;
        }

        /**
         * Only marks the divider visible. No listeners are attached and the adapter type is not
         * checked.
         */
        @Override
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads)
        {
            holder.setDividerVisible(true);
        }

        /**
         * Dividers have no thumbnail.
         */
        @Override
        public void loadThumbnail(@NonNull ImageView imageView)
        {
        }
    }
}
