/*
 * Backs the photo grid with an in-memory list of PhotoPickerItem. loadPhotoList runs
 * AlbumPhotoLoader.call on PhotoListExecutor to query an album's photos, then applies the same
 * loader on the main thread to replace the list and notify the view. Each bound cell starts its
 * own thumbnail task on the global thread pool and keeps it in the view's baseItem, so rebinding a
 * recycled cell to another photo cancels the old task. Item ids come from photo ids, and clicks
 * are reported by current adapter position.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbumDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.libraryview.ItemViewTag;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.AlbumThumbnailLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoItemView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoListExecutor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DebugLogger;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.DimensionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Changed only from the main thread: clearPhotos empties it, and onPhotosLoaded, applied on
     * CallingThread.MAIN, replaces it.
     */
    private final List<PhotoPickerItem> photoList;
    /**
     * Thread pool for thumbnail loads, separate from the PhotoListExecutor that runs the photo
     * query.
     */
    private final ThreadPoolExecutor executor;
    private OnItemClickListener itemClickListener;

    PhotoViewAdapter(final Activity activity) {
        this.activity = activity;
        executor = Globals.getInstance().getThreadPool();
        photoList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        bindPhotoItem(viewHolder.photoView, getPhoto(position));
        // The handler reads the holder's adapter position at click time instead of capturing
        // position, so it stays correct if items shift after binding.
        viewHolder.photoView.setOnClickListener(new ClickListenerFactory().create(view -> this.onPhotoClick(viewHolder, view)));
    }

    private void onPhotoClick(final PhotoViewHolder viewHolder, final View view) {
        final int position = viewHolder.getAdapterPosition();
        // A holder that is no longer in the adapter reports a negative position
        // (RecyclerView.NO_POSITION), and such clicks are dropped.
        if (position < 0) {
            return;
        }
        final OnItemClickListener listener = itemClickListener;
        if (listener != null) {
            listener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    void setOnItemClickListener(final OnItemClickListener listener) {
        itemClickListener = listener;
    }

    void clearPhotos() {
        photoList.clear();
        notifyDataSetChanged();
    }

    ListenableFuture<List<PhotoPickerItem>> loadPhotoList(final long albumId) {
        DebugLogger.log("PhotoViewAdapter", "loadPhotoList albumId:" + albumId);

        // One loader object serves twice: as the Callable run in the background and as the
        // Function that Futures.transform applies on the main thread.
        AlbumPhotoLoader albumPhotoLoader = new AlbumPhotoLoader(this, albumId);
        final ListenableFutureTask<List<PhotoPickerItem>> photoListFuture = ListenableFutureTask.create(albumPhotoLoader);
        PhotoListExecutor.EXECUTOR.execute(photoListFuture);
        // The returned future completes only after the adapter's list has been replaced; Guava's
        // transform passes a cancel of this future on to the background task.
        return Futures.transform(photoListFuture, albumPhotoLoader, CallingThread.MAIN);
    }

    @SuppressWarnings("WeakerAccess")
    public PhotoPickerItem getPhoto(int position) {
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the photo id, matching setHasStableIds(true) in the dialog.
        return getPhoto(position).getId();
    }

    private void bindPhotoItem(final PhotoItemView itemView, PhotoPickerItem item) {
        // A fresh view has no item yet; it gets this one in Init state so that startThumbnailLoad
        // has a tag to compare against.
        final PhotoItem tag = itemView.getItem();
        if (tag == null) {
            item.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(item);
        }
        startThumbnailLoad(itemView, item);
    }

    private void startThumbnailLoad(final PhotoItemView itemView, final PhotoPickerItem item) {
        final PhotoItem tag = itemView.getItem();
        ItemViewTag.ItemState itemState = tag.getState();
        // Skips the reload when the view already shows this photo and its thumbnail is loaded or
        // loading. A cell showing photo 12 and rebound to 12 keeps its image, while rebinding it
        // to photo 40 cancels the old load and starts a new one. On a first bind the tag is this
        // same item in Init state, so a load starts.
        if ((tag.getId() == item.getId()) &&
                (itemState == ItemViewTag.ItemState.Loaded || itemState == ItemViewTag.ItemState.Loading)) {
            return;
        }

        cancelThumbnailLoad(itemView);

        itemView.setItem(item);
        AlbumThumbnailLoader loader = new AlbumThumbnailLoader(itemView, item);
        loader.executeOnExecutor(executor);

        // Kept so that the next rebind, through cancelThumbnailLoad, can stop this task.
        itemView.baseItem = loader;
    }

    private static void cancelThumbnailLoad(final PhotoItemView itemView) {
        if ((itemView == null) || itemView.baseItem == null) {
            return;
        }

        // cancel(true) allows a running task to be interrupted; clearing the field makes a second
        // call return early.
        itemView.baseItem.cancel(true);
        itemView.baseItem = null;
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class PhotoViewHolder extends BaseViewHolder {
        private final PhotoItemView photoView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            // The cell's content view is built in code and added to the card from the inflated
            // layout.
            photoView = new PhotoItemView(itemView.getContext(), null);
            CardView cardView = (CardView) itemView.findViewById(R.id.photo_library_cardView);
            cardView.addView(photoView);
        }
    }

    /**
     * Loads an album's photos in the background, then hands them to the adapter on the main thread.
     */
    private static final class AlbumPhotoLoader implements Function<List<PhotoPickerItem>, List<PhotoPickerItem>>, Callable<List<PhotoPickerItem>> {
        /**
         * Weak, so a pending load does not keep the adapter alive; if the adapter is gone, the
         * result is still returned but no list is updated.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;

        private AlbumPhotoLoader(final PhotoViewAdapter adapter, final long albumId) {
            adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
        }

        @Override
        public List<PhotoPickerItem> call() throws Exception {
            return loadPhotos();
        }

        public List<PhotoPickerItem> loadPhotos() {
            DebugLogger.log("PhotoViewAdapter", "call albumId:" + albumId);

            List<PhotoPickerItem> photoList = new ArrayList<>();
            // Takes the album's photo ids from the thumbnail database and resolves each one. An id
            // is dropped when its photo cannot be found or its album is not in the recent
            // database, so ids [5, 7, 9] with photo 7 missing yield two items.
            final long[] ids = MediaRepository.getThumbnailDb().getPhotoIds(albumId);

            PhotoAlbumDao recentDao = MediaRepository.getRecentDb();
            for (long id : ids) {
                final Photo photo = CursorUtils.getPhoto(id);
                if (photo == null) {
                    continue;
                }

                final PhotoAlbum photoAlbum = recentDao.findById(photo.getAlbumId());
                if (photoAlbum == null) {
                    continue;
                }

                photoList.add(new PhotoPickerItem(photo, photoAlbum));
            }
            // This unmodifiable list is also the value of the future handed to the dialog.
            return Collections.unmodifiableList(photoList);
        }

        @Override
        public List<PhotoPickerItem> apply(final List<PhotoPickerItem> input) {
            return onPhotosLoaded(input);
        }

        public List<PhotoPickerItem> onPhotosLoaded(final List<PhotoPickerItem> photoList) {
            final PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Replaces the list rather than appending to it, so afterwards the grid holds
                // exactly this result.
                adapter.photoList.clear();
                adapter.photoList.addAll(photoList);
                DebugLogger.log("PhotoViewAdapter", "mPhotoList size:" + adapter.photoList.size());
                adapter.notifyDataSetChanged();
            }

            return photoList;
        }
    }

    static final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        GridSpacingDecoration(final int resId) {
            this.spacing = DimensionUtils.getPixelSize(resId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Half the spacing on every side gives a full spacing between neighbours and half at
            // the outer edges; 8 px yields 4 px around each cell and 8 px between cells.
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing / 2;
            outRect.top = spacing / 2;
        }
    }
}
