/*
 * Shows one album's photos in a RecyclerView grid, with an optional ad header row kept at position
 * 0. loadAlbum runs AlbumLoadTask on the shared single-thread executor: it reads image ids from
 * the thumbnail database in the background, then on the UI thread replaces the list, puts
 * PhotoItem.PLACEHOLDER first when shouldShowAd allows, notifies and scrolls. On binding, the
 * header row gets the ad container attached, and photo rows go through prepareItem and
 * bindPhotoItem, which start an AlbumThumbnailLoader on a separate pool unless that same item is
 * already loading or loaded. Selection is a list of image ids applied at bind time, and the ad
 * lifecycle runs through setupAds, showAdIfReady, pauseAds and release.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSelectPhotoEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.libraryview.ItemViewTag;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.AlbumThumbnailLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DebugLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdParams;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pfAD.AdInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@UiThread
public final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdParams.AdInitListener {

    private static final String TAG = "PhotoViewAdapter";

    /**
     * Static and single-threaded, so album loads from every adapter instance run one at a time in
     * the order they were submitted.
     */
    public static final ExecutorService executor =
            Executors.newFixedThreadPool(1);

    private final Activity activity;
    private final PhotoView photoView;

    @Nullable
    private AdController adController;

    /**
     * Pool for per-thumbnail loads, separate from the album executor, so slow thumbnails do not
     * hold up album lists.
     */
    private final ThreadPoolExecutor itemLoadExecutor;

    /**
     * When the ad header is shown, index 0 holds PLACEHOLDER, so every adapter position counts the
     * header.
     */
    private final List<PhotoItem> photos;
    /**
     * Holds image ids, compared with PhotoItem.getImageId, not adapter ids; selectItem keeps it
     * free of duplicates.
     */
    final private ArrayList<Long> selectedIds;
    private boolean singleSelect;
    private boolean selectable;
    @Nullable
    private OnItemClickListener clickListener;
    @Nullable
    private OnItemLongClickListener longClickListener;
    private boolean adShown;
    private boolean adEnabled;
    private final FrameLayout headerView;
    /**
     * Set by showAdIfReady and cleared after one AD_SHOW event, so each ready ad reports at most
     * one tile impression.
     */
    private boolean tileImpressionPending;

    private final AdCallback adListener = new AdCallback() {
    };

    private final RecyclerView.OnScrollListener scrollListener =new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs only on scroll events; the event is sent once the top row, where the header
            // sits, is on screen.
            if(tileImpressionPending){
                if(photoView.getFirstVisiblePosition()==0){
                    new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.AD_SHOW, YMKSelectPhotoEvent.Page.NONE)
                            .adType("tile")
                            .send();
                    Log.b("AdImpression", "send tile show in onScroll");
                    tileImpressionPending = false;
                }
            }
        }
    };

    @Override
    @AnyThread
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    /**
     * The header is inflated without being attached, so RecyclerView can add it itself later. If
     * no interstitial is ready here, adController stays null, shouldShowAd returns false and no
     * header row is inserted.
     */
    PhotoViewAdapter(Activity act, PhotoView rv, boolean enableAd) {
        super();
        activity = act;
        photoView = rv;
        itemLoadExecutor = Globals.getInstance().getThreadPool();
        photos = new ArrayList<>();
        selectedIds = new ArrayList<>();

        adEnabled = enableAd;

        photoView.addOnScrollListener(scrollListener);

        headerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.library_photo_banner_header, photoView, false);
        if(AdController.isInterstitialReady()){
            setupAds();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Placeholder rows are matched by identity, and positions outside the list default to
        // TYPE_PHOTO.
        if (isValidPosition(photos, position)) {
            return photos.get(position) == PhotoItem.PLACEHOLDER ?
                    TYPE_HEADER : TYPE_PHOTO;
        }
        return TYPE_PHOTO;
    }

    boolean isHeaderPosition(int position) {
        return isValidPosition(photos, position) && photos.get(position) == PhotoItem.PLACEHOLDER;
    }

    private static boolean isValidPosition(@Nullable Collection<PhotoItem> items, int position) {
        return !CollectionUtils.isEmpty(items) && position >= 0 && position < items.size();
    }

    /**
     * Every header holder wraps the same headerView, so only one header row can be attached at a
     * time; a view that still has a parent is logged rather than thrown.
     */
    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType){
        if(viewType == TYPE_HEADER){
            if(headerView.getParent() != null) {
                Log.e("fabric PhotoViewAdapter", "", new Throwable("TYPE_HEADER, headerView's parent is not null."));
            }
            return new PhotoViewHolder(headerView);
        }else{
            PhotoItemView itemView = new PhotoItemView(photoView.getContext(), null);
            if (itemView.getParent() != null) {
                Log.e("fabric PhotoViewAdapter", "", new Throwable("photoItemView's parent is not null."));
            }
            return new PhotoViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows exist only when shouldShowAd found a non-null adController, so it can be
        // dereferenced in the else branch.
        if(holder.getItemViewType()!=TYPE_HEADER){
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            prepareItem(photoHolder.getPhotoItemView(), getItem(position));
            // The lambdas read the holder's adapter position at click time, so clicks stay correct
            // after items move without a rebind.
            photoHolder.photoItemView.setOnClickListener(new ClickListenerFactory().wrapClick(v -> onItemClick(photoHolder, v)));
            photoHolder.photoItemView.setOnLongClickListener(new ClickListenerFactory().wrapLongClick(v -> onItemLongClick(photoHolder, v)));
        }else {
            // The container is attached only while the controller has no ad view, so later rebinds
            // of the header do not attach it again.
            if(adController.getAdView()==null){
                adController.attachContainer(headerView, R.id.library_photo_ad_container);
                adController.addCallback(adListener);
            }
        }
    }

    private void onItemClick(PhotoViewHolder holder, View v) {
        // A negative position (NO_POSITION) means the holder is being removed or is waiting for
        // layout, so the click is dropped.
        if (holder.getAdapterPosition() < 0) {
            return;
        }
        if (clickListener != null) {
            clickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private boolean onItemLongClick(PhotoViewHolder holder, View v) {
        if (longClickListener != null) {
            longClickListener.onItemLongClick(holder.getAdapterPosition());
        }
        // return true to consume this event.
        return true;
    }

    @Override
    @AnyThread
    public int getItemCount() {
        return photos.size();
    }

    /**
     * The View constructor serves the header and leaves photoItemView null; only photo holders may
     * call getPhotoItemView.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private PhotoItemView photoItemView;

        PhotoItemView getPhotoItemView(){
            return photoItemView;
        }
        public PhotoViewHolder(View v) {
            super(v);
        }

        public PhotoViewHolder(PhotoItemView v) {
            super(v);
            photoItemView = v;
        }
    }

    void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        clickListener = listener;
    }

    void setOnItemLongClickListener(@Nullable OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    @AnyThread
    void setupAds() {
        adController = new AdController();
        adController.init(activity, this, AdParams.getRewardParams(), true);
        adController.removeCallback(adListener);
        adController.setAnimation(AdController.AnimationType.FADE_IN);
        adShown = true;
    }

    /**
     * Empties the grid and then offers the ad again, so the header can reappear with the next
     * album load.
     */
    void resetPhotos() {
        photos.clear();
        this.notifyDataSetChanged();
        showAdIfReady();
    }

    private void showAdIfReady() {
        if (adController == null){
            return;
        }
        final AdInfo adInfo = adController.getAdInfo();
        // Only a ready ad re-enables and resumes the controller and arms the tile impression for
        // the next qualifying scroll.
        if (adInfo != null && adInfo.isReady()) {
            adShown = false;
            adController.setEnabled(true);
            adController.resume();
            adController.removeCallback(adListener);
            tileImpressionPending = true;
        }
    }

    void setAdEnabled(boolean enabled) {
        adEnabled = enabled;
    }

    @AnyThread
    void pauseAds() {
        if(adController != null){
            adController.pause();
        }
    }
    /**
     * Frees the ad and detaches the scroll listener; call this when the owning screen goes away.
     */
    public void release(){
        if(adController != null){
            adController.release(activity);
        }
        if(photoView != null) {
            photoView.removeOnScrollListener(scrollListener);
        }
    }

    @AnyThread
    void loadAlbum(long albumId, int pos) {
        // pos counts positions in the new list, including the header row if one is inserted.
        DebugLogger.log(TAG, "resetPhotoList " + "albumId:" + albumId);
        new AlbumLoadTask(this, albumId, pos).executeOnExecutor(executor);
    }

    /**
     * Returns EMPTY for an empty list; otherwise it indexes directly, so an out-of-range position
     * throws IndexOutOfBoundsException.
     */
    public PhotoItem getItem(int position) {
        if (photos.isEmpty()) {
            return PhotoItem.EMPTY;
        }
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Selection and button state refresh on every bind, but the thumbnail reload is skipped for
     * the same id while it is Loading or Loaded. For example, a view showing id 7 Loaded and
     * rebound to id 7 returns early, while rebinding it to id 9 cancels 7's loader and starts one
     * for 9.
     */
    private void bindPhotoItem(PhotoItemView itemView, PhotoItem item) {
        final PhotoItem last = itemView.getItem();
        applySingleSelect(itemView);
        updateSelection(itemView, item);
        updateEnableState(itemView);
        if (last.getId() == item.getId() &&
                (last.getState() == ItemViewTag.ItemState.Loaded
                        || last.getState() == ItemViewTag.ItemState.Loading)) {
            return;
        }
        cancelLoading(itemView);
        itemView.setItem(item);
        AlbumThumbnailLoader itemLoader = new AlbumThumbnailLoader(itemView, item);
        itemLoader.executeOnExecutor(itemLoadExecutor);
        // Keeps the loader on the view so a later rebind can cancel it through cancelLoading.
        itemView.baseItem = itemLoader;
    }

    private static void cancelLoading(PhotoItemView itemView) {
        if (itemView == null) {
            return;
        }
        if (itemView.baseItem != null) {
            // cancel(true) lets a running load be interrupted, and clearing the field stops a
            // second cancel.
            itemView.baseItem.cancel(true);
            itemView.baseItem = null;
        }
    }

    /**
     * Needs ads enabled, a controller and ad info, plus either banners enabled globally or a
     * showable ad.
     */
    private boolean shouldShowAd() {
        return adEnabled &&
                adController != null &&
                adController.getAdInfo() != null &&
                (AdController.isBannerEnabled() || adController.getAdInfo().isShowable());
    }


    private static final class AlbumLoadTask
            extends AsyncTask<Void, Void, ArrayList<PhotoItem>> {

        /**
         * A weak reference keeps a pending load from holding the adapter and its activity; if the
         * adapter is collected, the result is dropped.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;

        final long albumId;
        final int position;

        private AlbumLoadTask(PhotoViewAdapter adapter, long album, int pos) {
            adapterRef = new WeakReference<>(adapter);
            albumId = album;
            position = pos;
        }


        @Override
        protected ArrayList<PhotoItem> doInBackground(Void... params) {
            DebugLogger.log(TAG, "doInBackground " + "albumId:" + albumId);
            ArrayList<PhotoItem> list = new ArrayList<>();
            // Runs off the UI thread; items keep the database's id order.
            for (long id : MediaRepository.getThumbnailDb().getImageIds(albumId)) {
                list.add(new PhotoItem(id, albumId));
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoItem> result) {
            applyPhotos(result);
        }

        @UiThread
        protected void applyPhotos(ArrayList<PhotoItem> result) {
            PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.photos.clear();

                // The first row is reserved for the ad header.
                if(adapter.shouldShowAd()) {
                    adapter.photos.add(PhotoItem.PLACEHOLDER);
                }
                adapter.photos.addAll(result);

                DebugLogger.log(TAG, "mPhotoList size:" + adapter.photos.size());
                adapter.notifyDataSetChanged();

                // Scrolls in the new list's positions; with a header, photo index 4 of the album
                // is position 5.
                adapter.photoView.getLayoutManager().scrollToPosition(position);
            }
        }
    }

    public ArrayList<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Zoom is shown only when the adapter is selectable and in multi-select mode; non-selectable
     * or single-select hides it.
     */
    private void updateEnableState(PhotoItemView itemView) {
        if (!selectable) {
            itemView.setZoomButtonVisible(false);
        } else {
            itemView.setZoomButtonVisible(!singleSelect);
        }
    }

    private void applySingleSelect(PhotoItemView itemView) {
        itemView.setSelectIconVisible(singleSelect);
    }

    private void updateSelection(PhotoItemView itemView, PhotoItem item) {
        if (!selectedIds.isEmpty()) {
            itemView.setSelected(selectedIds.contains(item.getImageId()));
        } else {
            itemView.setSelected(false);
        }
    }

    /**
     * The stored id list changes without a notify, so rows show it only after they are rebound.
     */
    public void selectItem(long id) {
        if (!selectedIds.contains(id)) {
            selectedIds.add(id);
        }
    }

    void deselectItem(long id) {
        // The long argument boxes to Long, so this removes by value rather than by index; an
        // absent id changes nothing.
        selectedIds.remove(id);
    }

    void setSingleSelect(boolean isSingleSelect) {
        // Switching mode clears the selection so ids from the old mode do not carry over.
        singleSelect = isSingleSelect;
        selectedIds.clear();
    }

    void setSelectable(boolean isSelectable) {
        this.selectable = isSelectable;
    }

    @UiThread
    private void prepareItem(PhotoItemView itemView, PhotoItem item) {
        // A fresh view has no item yet. Setting the item with state Init makes bindPhotoItem find
        // the same id in a state other than Loading or Loaded, so the first load still starts.
        if(itemView.getItem() == null){
            item.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(item);
        }
        bindPhotoItem(itemView, item);
    }

    /**
     * Receives adapter positions, which include the header row when it is present.
     */
    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @FunctionalInterface
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    /**
     * TYPE_HEADER is 0 and TYPE_PHOTO is 1; getItemViewType and createPhotoViewHolder both use
     * them.
     */
    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_HEADER = 0;
}
