/*
 * Defines the look entries shown in a camera effect grid as a shared interface plus a
 * FlexibleAdapter item base. The base resolves look data lazily, caches it and binds it into a
 * view holder, and its subclasses differ in how they load images and report availability.
 * BaseLookItem takes its metadata either from a favorite record found by id or straight from the
 * caller, and every construction subscribes to that id's favorite state. Binding requires a
 * BaseLookLoader adapter, from which it reads edit mode, the data source, listeners and the ids
 * already downloading. The in-place download state is recomputed on each bind, then changed by
 * clicks or download callbacks, while the "default_original_looks" id is served from one shared
 * static look instead of a per-item cache.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteLookDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteLookRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LookDownloadHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit.ThumbnailPlaceholder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.DownloadProgress;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.List;

public interface LookEffectItem {

    /**
     * In-place download states; bindHolder picks one on every bind, onStateClick toggles between
     * CAN_DOWNLOAD and DOWNLOADING, and a successful tracked download moves to DOWNLOAD_COMPLETED.
     */
    enum InPlaceDownloadState {
        UNKNOWN,
        LOCKED,
        /** ready to download*/
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED
    }

    String getLookId();

    String getLookName();

    boolean isUserSourced();

    boolean isAvailable();

    boolean isThumbnailStyle();

    void loadImage(ImageView imageView);

    void updateFavoriteState(boolean isFavorite);

    boolean isLoaded();

    io.reactivex.Observable<YMKPrimitiveData.LookData> observeLook();

    MakeupItemMetadata getMetadata();

    boolean isFavorite();

    void setFavorite(boolean isFavorite);

    abstract class BaseLookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements LookEffectItem {

        /**
         * Set only for looks whose guid is not the original-look id, so in this base class
         * isLoaded stays false for the original look.
         */
        @Nullable
        private YMKPrimitiveData.LookData cachedLook;
        private final String lookId;
        @Nullable
        private final MakeupItemMetadata metadata;

        /**
         * Read once, blocking, when the class is initialized; every item that resolves to the
         * original look shares this instance.
         */
        static final YMKPrimitiveData.LookData defaultOriginalLook = PanelDataCenter.observeLookData("default_original_looks").blockingGet();

        /**
         * Per-item rather than per-holder state: it survives rebinds, but bindHolder overwrites it
         * each time.
         */
        LookEffectItem.InPlaceDownloadState downloadState = LookEffectItem.InPlaceDownloadState.UNKNOWN;

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {
            // The cast assumes the holder came from createHolder; any other holder type throws
            // ClassCastException.
            bindHolder(adapter, (LookItemViewHolder) holder, position, list);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return createHolder(view, adapter);
        }

        /**
         * Metadata is found only through a favorite record, so a look with no record keeps null
         * metadata and takes its name from look data.
         */
        BaseLookItem(@NonNull String lookId) {
            this.lookId = lookId;

            final FavoriteLookRecord favoriteLook = FavoriteLookDao.findByLookId(AppContext.getDatabase(), lookId);
            if (favoriteLook != null) {
                final long metadataId = favoriteLook.getMetadataId();
                metadata = MakeupItemDao.queryById(AppContext.getDatabase(), metadataId);
            } else {
                metadata = null;
            }

            // isFavorite stays false until the first emission arrives on the main thread.
            observeFavorite();
        }

        BaseLookItem(@Nullable MakeupItemMetadata metadata) {
            this.metadata = metadata;
            // Null metadata gives an empty id, which makes equals fall back to identity.
            this.lookId = null != metadata ? metadata.getGuid() : "";

            observeFavorite();
        }

        @NonNull
        @Override
        public final String getLookId() {
            // Guards against a null or empty guid taken from metadata, so callers always get a
            // non-null string.
            return !TextUtils.isEmpty(lookId) ? lookId : "";
        }

        @Nullable
        @Override
        public MakeupItemMetadata getMetadata() {
            return metadata;
        }

        @NonNull
        public YMKPrimitiveData.LookData getLookData() {
            // Returns the cache when present; otherwise it reads synchronously and caches the
            // result. The original look is returned as the shared instance and never cached, so
            // each call for it queries PanelDataCenter again.
            if (this.isLoaded()) {
                return cachedLook;
            }

            final YMKPrimitiveData.LookData lookData = PanelDataCenter.getLookDataById(lookId);
            final boolean isOriginalLook = "default_original_looks".equals(lookData.getGuid());
            if (!isOriginalLook) {
                cachedLook = lookData;
                return cachedLook;
            }
            return defaultOriginalLook;
        }

        @NonNull
        @Override
        public io.reactivex.Observable<YMKPrimitiveData.LookData> observeLook() {
            // Cached items emit synchronously via Observable.just; otherwise doAfterSuccess stores
            // the emitted data once it has been delivered.
            if (isLoaded()) {
                return io.reactivex.Observable.just(cachedLook);
            } else {
                return PanelDataCenter.observeLookData(lookId)
                        .doAfterSuccess((io.reactivex.functions.Consumer<YMKPrimitiveData.LookData>) lookData -> cacheLook(lookData)).toObservable();
            }
        }

        private void cacheLook(YMKPrimitiveData.LookData lookData) throws Exception {
            final boolean isOriginalLook = "default_original_looks".equals(lookData.getGuid());
            if (!isOriginalLook) {
                this.cachedLook = lookData;
            }
        }

        @Override
        public boolean isLoaded() {
            return null != cachedLook;
        }

        @NonNull
        public String getLookName() {
            // Order of preference: metadata name, then cowork name, then the display name from
            // look data, and that last step can trigger a synchronous look-data read.
            if (null != metadata) {
                final String lookName = metadata.getName();
                if (!TextUtils.isEmpty(lookName)) {
                    return lookName;
                } else {
                    final String cowork = metadata.getCoworkName();
                    if (!TextUtils.isEmpty(cowork)) {
                        return cowork;
                    }
                }
            }
            return PanelDataCenter.getDisplayName(getLookData());
        }

        @Override
        public boolean isUserSourced() {
            // Unloaded items answer false without starting a load, so the result can change after
            // the look is cached.
            if (!this.isLoaded()) {
                return false;
            }
            final YMKPrimitiveData.SourceType type = getLookData().getSourceType();
            return type == YMKPrimitiveData.SourceType.DOWNLOAD || type == YMKPrimitiveData.SourceType.CUSTOM;
        }

        public boolean isPaid() {
            return getLookData().isPaid();
        }

        @Override
        public void updateFavoriteState(final boolean isFavorite) {
            // Only downloaded looks persist the change; unloaded items and other source types are
            // skipped silently.
            if (!this.isLoaded()) {
                return;
            }
            final YMKPrimitiveData.LookData data = getLookData();
            if (data.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
                data.setFavorite(isFavorite);
                PanelDataCenter.updateFavorite(data, isFavorite);
            }
        }

        @NonNull
        public String getLookTitle() {
            final String path = getLookData().getPath();
            return TextUtils.isEmpty(path) ? "" : path;
        }

        @Override
        public boolean isFavorite() {
            // Holds whichever of observeFavorite or setFavorite wrote last.
            return isFavorite;
        }

        @Override
        public void setFavorite(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        @Override
        public boolean equals(Object o) {
            // Two items with non-empty ids are equal when the ids match, whatever their subclass;
            // in every other case only the same instance is equal.
            if (o instanceof BaseLookItem && !TextUtils.isEmpty(lookId)) {
                final BaseLookItem another = (BaseLookItem) o;
                if (!TextUtils.isEmpty(another.lookId)) {
                    return lookId.equals(another.lookId);
                }
            }
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            // The consultation setting is read on each call, so the layout follows its current
            // value.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled()) {
                return R.layout.camera_effect_grid_item_consultation;
            }
            return R.layout.camera_effect_grid_item;
        }

        public LookItemViewHolder createHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new LookItemViewHolder(view, adapter);
        }

        public void bindHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookItemViewHolder holder, int position, List<Object> list) {
            // Binding reads listeners, config, the data source and download tracking from
            // BaseLookLoader, so any other adapter type is rejected.
            if (!(adapter instanceof BaseLookLoader)) {
                throw new IllegalArgumentException("Incompatible adapter! Need " + BaseLookLoader.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
            }
            final BaseLookLoader imageAdapter = (BaseLookLoader) adapter;
            holder.effectDeleteIcon.setOnClickListener(v -> {
                // The icon is hidden before the listener is told, and the position used is the one
                // captured at this bind.
                if (!holder.effectDeleteIcon.isEnabled()) {
                    return;
                }
                holder.setDeleteIconVisible(false);
                imageAdapter.stateListener.onDeleteClick(position);
            });
            // Shown only in consultation mode for a user-sourced (downloaded or custom) look.
            holder.setDeleteIconVisible(isShopDownloadable(imageAdapter, this));
            holder.itemView.setOnTouchListener((v, event) -> imageAdapter.touchListener.onTouch(v, event, position));

            final boolean isEditMode = imageAdapter.config.isEditMode();
            if (isEditMode) {
                holder.enterEditMode();
            } else {
                holder.exitEditMode();
            }
            holder.setTag(Long.valueOf(position));

            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled()) {
                // First-item marking applies only outside consultation mode.
                holder.setFirstItem(0 == position);
            }

            holder.loadThumbnail(this);

            holder.setName(getLookName());
            holder.setPaid(isPaid());

            // isReady is true only when the look is uncached and the data source is not ready.
            // Example: an available, uncached item with an unready source gets CAN_DOWNLOAD, while
            // a ready source or a cached look gives DOWNLOAD_COMPLETED. An unavailable item is
            // LOCKED either way.
            final boolean isReady = !this.isLoaded() && !imageAdapter.getDataSource().isReady();
            this.downloadState = this.isAvailable() ? (isReady ? LookEffectItem.InPlaceDownloadState.CAN_DOWNLOAD : LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED) : LookEffectItem.InPlaceDownloadState.LOCKED;
            holder.setInPlaceDownloadState(this.downloadState);

            // Position 0 and items without metadata never check for a running task; when a task
            // exists for this look, the state is forced to DOWNLOADING.
            if (position != 0 && null != this.getMetadata()) {
                @Nullable final NetworkTask networkTask = NetworkTaskManager.get(DownloadKey.Factory.forLook(this.getLookId()));
                if (null != networkTask) {
                    holder.setDownloadingState();
                    this.downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    // Subscribes once per id; ids the adapter already tracks get their progress
                    // from the bind payload instead.
                    if (!imageAdapter.downloadingIds.contains(this.getLookId())) {
                        LookDownloadHelper.ItemDownloadTracker tracker = new LookDownloadHelper.ItemDownloadTracker(imageAdapter);
                        imageAdapter.trackDownload(networkTask
                                .observe(progress -> onDownloadProgress(holder, progress), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe((io.reactivex.functions.Consumer<DownloadResult>) result -> onDownloadSuccess(tracker, holder, result),
                                        (io.reactivex.functions.Consumer<Throwable>) error -> onDownloadError(tracker, error)), this.getLookId());
                    } else {
                        // A Double first payload is taken as a fraction, so 0.42 shows 42.
                        if (!CollectionUtils.isEmpty(list) && list.get(0) instanceof Double) {
                            holder.setDownloadProgress((int) (((Double) list.get(0)) * 100));
                        }
                    }
                }
            }

            //-- set state button
            holder.itemView.setOnClickListener(v -> onStateClick(imageAdapter, position, holder, v));

            // The favorite icon takes precedence and hides the hot-sale icon.
            if (this.isFavorite()) {
                holder.setFavoriteIconVisible(true);
                holder.clearHotSaleIcon();
                holder.setHotSaleIconVisible(false);
            } else {
                holder.setFavoriteIconVisible(false);
                // Only in-place items that aren't completed reach here; the icon is visible only
                // when the shop repository has an image for the id and the item is not
                // shop-downloadable.
                if (this.shouldShowDownloadButton()) {
                    holder.loadHotSaleIcon(ShopItemRepository.hasImage(this.getLookId())
                            ? ShopItemRepository.getImageUri(this.getLookId()) : null);
                    holder.setHotSaleIconVisible(isShopDownloadable(imageAdapter, this)
                            || !ShopItemRepository.hasImage(this.getLookId()) ? false : true);
                } else {
                    holder.clearHotSaleIcon();
                    holder.setHotSaleIconVisible(false);
                }
            }

            bindConsultationHowTo(imageAdapter, holder, position);
        }

        private static void onDownloadProgress(LookItemViewHolder viewHolder, final DownloadProgress progress) throws Exception {
            // Progress fraction is scaled and truncated, so 0.999 shows 99.
            viewHolder.setDownloadProgress((int) (progress.getProgress() * 100));
        }

        /**
         * The tracker is notified before the state is marked completed and the holder switches to
         * its downloaded look.
         */
        private void onDownloadSuccess(LookDownloadHelper.ItemDownloadTracker tracker, LookItemViewHolder viewHolder, final DownloadResult result) throws Exception {
            tracker.onDownloaded(this.getMetadata());
            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            viewHolder.showDownloaded();
        }

        /**
         * Only the tracker is informed; downloadState is left unchanged here.
         */
        private void onDownloadError(LookDownloadHelper.ItemDownloadTracker tracker, Throwable error) throws Exception {
            tracker.onDownloadFailed(this.getMetadata());
        }

        private void onStateClick(BaseLookLoader imageAdapter, int position, LookItemViewHolder viewHolder, View stateButton) {
            // The adapter's click listener runs first in every state. Then CAN_DOWNLOAD and
            // DOWNLOADING swap, and the other states only log.
            if (imageAdapter.clickListener != null) {
                imageAdapter.clickListener.onClick(stateButton, position);
            }
            switch (downloadState) {
                case UNKNOWN:
                    Log.d("BaseItem", "state " + String.valueOf(downloadState));
                    break;
                case LOCKED:
                    Log.d("BaseItem", "from StateLocked to StateLocked");
                    break;
                case CAN_DOWNLOAD:
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    viewHolder.showDownloading();
                    break;
                case DOWNLOADING:
                    downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                    viewHolder.showDownloadIcon();
                    break;
                case DOWNLOAD_COMPLETED:
                    // Falls through to the empty default.
                    Log.d("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                default:
            }
        }

        boolean isDownloading() {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        private boolean shouldShowDownloadButton() {
            // The base returns false from isInPlaceCapable, so only subclasses overriding it, such
            // as InPlaceLookItem, can return true.
            return this.isInPlaceCapable() && this.downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        private boolean isShopDownloadable(BaseLookLoader imageAdapter, @NonNull LookEffectItem item) {
            // All three must hold; isUserSourced is false for uncached looks and for network
            // looks.
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled() &&
                    imageAdapter.isConsultationMode() && item.isUserSourced();
        }

        private static boolean isHowToMatch(@NonNull String lookId) {
            // Checks the id only; the overload below also requires the item to sit at the
            // adapter's selected position.
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled()
                    && ConsultationLookHowToUnit.hasHowTo(lookId);
        }

        private void bindConsultationHowTo(@NonNull BaseLookLoader imageAdapter, @NonNull LookItemViewHolder viewHolder, int position) {
            // How-to controls appear only for the selected item in consultation mode when a how-to
            // exists; otherwise all three how-to views are hidden.
            if (isHowToMatch(getLookId()) && isHowToMatch(imageAdapter, this, position)) {
                viewHolder.setLookButtonType(ConsultationLookHowToUnit.getHowTo(getLookId()));
            } else {
                viewHolder.setHowToVisible(false);
                viewHolder.setHowToIconVisible(false);
                viewHolder.setHowToTextVisible(false);
            }
        }

        private boolean isHowToMatch(BaseLookLoader imageAdapter, LookEffectItem item, int position) {
            return imageAdapter.getSelectedPosition() == position
                    && ConsultationLookHowToUnit.hasHowTo(item.getLookId());
        }

        /**
         * Defaults to false, and is then written by observeFavorite on the main thread and by
         * setFavorite.
         */
        private boolean isFavorite;

        // Ensure if item is favourite (used to display favourite icon)
        private void observeFavorite() {
            // Each emission overwrites isFavorite; an error is only logged and the last value is
            // kept.
            PanelDataCenter.observeFavoriteState(lookId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Boolean>) isFavorite -> {
                        Log.d("BaseItem", "FavoriteLookInfoDao.exists succeed is favorite: " + String.valueOf(isFavorite));
                        this.isFavorite = isFavorite;
                    }, (io.reactivex.functions.Consumer<Throwable>) error -> {
                        Log.e("BaseItem", "FavoriteLookInfoDao.exists error", error);
                    });
        }

        /**
         * Gates shouldShowDownloadButton and therefore the hot-sale icon path.
         */
        public boolean isInPlaceCapable() {
            return false;
        }

    }

    /**
     * In-place item: always available and never paid, so bindHolder sets it to CAN_DOWNLOAD or
     * DOWNLOAD_COMPLETED, never LOCKED.
     */
    final class InPlaceLookItem extends BaseLookItem {

        InPlaceLookItem(@Nullable MakeupItemMetadata metadata) {
            super(metadata);
            // An eager read caches the look (unless it is the original look), so isLoaded is
            // already true at the first bind.
            getLookData();
        }

        @Override
        public void loadImage(ImageView imageView) {
            // Identity check against the EMPTY sentinel skips loading and leaves the view's
            // current image.
            if (MakeupItemMetadata.EMPTY == getMetadata()) {
                return;
            }
            MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isInPlaceCapable() {
            return true;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean isThumbnailStyle() {
            return false;
        }

        @Override
        public boolean isPaid() {
            return false;
        }

    }

    /**
     * Thumbnail-style item whose availability follows the metadata lock flag; null metadata counts
     * as unavailable and binds as LOCKED.
     */
    final class ThumbnailLookItem extends BaseLookItem {

        ThumbnailLookItem(@Nullable MakeupItemMetadata metadata) {
            super(metadata);
            getLookData();
        }

        @Override
        public void loadImage(ImageView imageView) {
            MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.THUMBNAIL, R.drawable.store_natural_default);
        }

        @Override
        public boolean isAvailable() {
            if (null == getMetadata()) {
                return false;
            }
            return !getMetadata().isLocked();
        }

        @Override
        public boolean isThumbnailStyle() {
            return true;
        }

    }

    /**
     * Item backed by a network look; its name and image come from that look, not from metadata or
     * look data.
     */
    final class NetworkLookItem extends BaseLookItem {
        private final DoNetworkBrand.Look look;

        public NetworkLookItem(DoNetworkBrand.Look look, @Nullable MakeupItemMetadata metadata) {
            super(metadata);
            this.look = look;
            // Make sure everything is ready
            getLookData();
        }

        @NonNull
        @Override
        public String getLookName() {
            return look.getName();
        }

        @Override
        public void updateFavoriteState(boolean isFavorite) {
            // Favorite state is not updated for network looks
        }

        @Override
        public void loadImage(ImageView imageView) {
            MakeupImageUtils.loadImage(look.getImageUrl(), imageView, R.drawable.store_natural_default);
        }

        @Override
        public boolean isUserSourced() {
            return false;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean isThumbnailStyle() {
            return false;
        }

        @Override
        public boolean isPaid() {
            return false;
        }

    }

    /**
     * Built from a look id; it reads look data lazily from loadImage rather than eagerly in its
     * constructor.
     */
    class StoredLookItem extends BaseLookItem {

        public StoredLookItem(@NonNull String lookId) {
            super(lookId);
        }

        @Override
        public void loadImage(ImageView imageView) {
            // Cached looks load directly; otherwise a placeholder may be set and the image loads
            // when observeLook emits on the main thread.
            if (this.isLoaded()) {
                loadLookImage(imageView, getLookData());
            } else {
                Context context = imageView.getContext();
                if (context instanceof Activity) {
                    // The placeholder is set only when an Activity context passes the permission
                    // check; other contexts skip it.
                    if (PermissionChecker.check((Activity) context).pass()) {
                        imageView.setImageResource(R.drawable.store_natural_default);
                    }
                }
                observeLook().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.LookData>) lookData -> onLookObserved(imageView, lookData), RxSchedulers.ERROR_HANDLER);
            }
        }

        private void onLookObserved(ImageView imageView, YMKPrimitiveData.LookData lookData) throws Exception {
            loadLookImage(imageView, lookData);
        }

        /**
         * Stops for an Activity that fails the permission check; asset paths load through an asset
         * URI and other paths load as a file.
         */
        private void loadLookImage(ImageView imageView, YMKPrimitiveData.LookData lookData) {
            final Context context = imageView.getContext();
            final String path = lookData.getPath();
            if (context instanceof Activity) {
                if (!PermissionChecker.check((Activity) context).pass()) {
                    return;
                }
            }
            final RequestManager requestManager = Glide.with(context);
            final RequestBuilder<Drawable> requestBuilder =
                    AssetUtils.isAssetPath(path) ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path));
            requestBuilder.apply(new RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean isThumbnailStyle() {
            return false;
        }

    }

    /**
     * Original-look item: data access returns the shared static instance and it reports itself
     * loaded, so it never reads look data per item.
     */
    final class OriginalLookItem extends BaseLookItem {

        OriginalLookItem() {
            super("default_original_looks");
        }

        @NonNull
        @Override
        public YMKPrimitiveData.LookData getLookData() {
            return defaultOriginalLook;
        }

        @NonNull
        @Override
        public io.reactivex.Observable<YMKPrimitiveData.LookData> observeLook() {
            return io.reactivex.Observable.just(defaultOriginalLook);
        }

        @Override
        public void loadImage(ImageView imageView) {
            final Context context = imageView.getContext();
            if (context instanceof Activity) {
                if (!PermissionChecker.check((Activity) context).pass()) {
                    return;
                }
            }
            final RequestBuilder<Drawable> requestBuilder =
                    Glide.with(context)
                            .load(ThumbnailPlaceholder.getResId());
            requestBuilder.apply(new RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }

        @Override
        public boolean isLoaded() {
            // Always true, so base methods such as isUserSourced and updateFavoriteState go on to
            // use the shared look data.
            return true;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean isThumbnailStyle() {
            return false;
        }

        @Override
        public boolean isPaid() {
            return false;
        }

    }

}
