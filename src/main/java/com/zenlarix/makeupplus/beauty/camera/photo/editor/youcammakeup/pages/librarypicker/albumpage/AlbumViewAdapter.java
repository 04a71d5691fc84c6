/*
 * A list adapter for the album picker that loads album rows in the background and binds each row
 * to a card holding an AlbumItemView. loadAlbums starts a task on a shared single-thread executor;
 * that task prepares the sample photos, reads the albums from the thumbnail database, may append a
 * sample album, and on the main thread replaces the list and redraws every row. Binding starts a
 * thumbnail load on the app thread pool only when a row's album has changed or its thumbnail is
 * neither loaded nor loading, and cancels the row's previous load first. AlbumDividerDecoration
 * draws a line in a gap below each row.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Album;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.AlbumThumbnailLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.libraryview.ItemViewTag;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DebugLogger;
import com.pf.common.utility.DimensionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class AlbumViewAdapter extends RecyclerView.Adapter {
    /**
     * Static and single-threaded, so album loads from all adapters run one after another and never
     * overlap.
     */
    private final static ExecutorService loadExecutor = Executors.newFixedThreadPool(1);
    private final Context context;
    /**
     * Thumbnail loads run on the app-wide pool from Globals, not on the album-load thread.
     */
    private final ThreadPoolExecutor thumbnailExecutor;

    private final List<AlbumItem> albums;
    /**
     * Read once by each AlbumLoadTask when it is created, to decide whether the sample album is
     * appended.
     */
    private final boolean showSampleAlbum;
    private OnItemClickListener itemClickListener = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((AlbumViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createAlbumHolder(parent, viewType);
    }

    AlbumViewAdapter(Context context) {
        this(context, true);
    }

    /**
     * @param showSampleAlbum
     *         whether the sample album is appended to the list
     */
    public AlbumViewAdapter(Context context, boolean showSampleAlbum) {
        this.context = context;
        this.thumbnailExecutor = Globals.getInstance().getThreadPool();
        this.albums = new ArrayList<>();
        this.showSampleAlbum = showSampleAlbum;
    }


    public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType) {
        View albumView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_photo_cardview, parent, false);
        return new AlbumViewHolder(albumView);
    }

    public void bindHolder(final AlbumViewHolder holder, int position) {
        bindItem(holder.albumItemView, getAlbum(position));
        holder.albumItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative adapter position means the holder is no longer tied to a list item,
                // for example during a reload, so the click is dropped.
                if (holder.getAdapterPosition() < 0) {
                    return;
                }

                if (itemClickListener != null) {
                    // The position is read again at click time, so a row moved after binding still
                    // reports its current index.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        // Serves as the stable id, so album ids are expected to be distinct within one loaded
        // list.
        return getAlbum(position).getAlbumId();
    }

    public void setItemClickListener(OnItemClickListener listener){
        itemClickListener = listener;
    }

    public void loadAlbums() {
        // Each call starts a new task; because the executor has one thread, the last queued task
        // is the one whose results are shown last.
        new AlbumLoadTask(this).executeOnExecutor(loadExecutor);
    }

    public AlbumItem getAlbum(int position) {
        return albums.get(position);
    }

    private void bindItem(AlbumItemView holder, AlbumItem item) {
        // A fresh row view holds no album, so it is given this item in state Init; updateItemView
        // then compares the item with itself, and because Init is neither Loaded nor Loading it
        // still starts the first thumbnail load.
        if (holder.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            holder.setAlbum(item);
        }

        updateItemView(holder, item);

        // The sample album gets a fixed drawable, set after updateItemView.
        if (item.isSampleAlbum()) {
            holder.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
    }

    private void updateItemView(AlbumItemView holder, AlbumItem item) {
        AlbumItem iv = holder.getItem();
        DebugLogger.log("AlbumViewAdapter", "updateView AlbumItem name" + item.albumName);
        // Reload only when the album changed or its thumbnail is neither loaded nor loading
        if (iv.getThumbnailId() != item.getThumbnailId() || iv.getPhotoCount() != item.getPhotoCount() ||
                (iv.getState() != ItemViewTag.ItemState.Loaded && iv.getState() != ItemViewTag.ItemState.Loading)) {
            // For example, a row showing album A whose thumbnail is Loaded and that is rebound to
            // album B with another thumbnail id gets its load for A cancelled, its labels switched
            // to B, and a new load for B started.
            cancelPendingLoad(holder);
            holder.setAlbum(item);

            AlbumThumbnailLoader loadTask = new AlbumThumbnailLoader(holder, item.getThumbnailId());
            loadTask.executeOnExecutor(this.thumbnailExecutor);
            // The task is stored on the row so that the next rebind can cancel it.
            holder.loadTask = loadTask;
        }
    }

    private void cancelPendingLoad(AlbumItemView view) {
        if (view != null && view.loadTask != null) {
            // cancel(true) also asks a running load to stop, and clearing the field keeps a later
            // call from cancelling it twice.
            view.loadTask.cancel(true);
            view.loadTask = null;
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * Not static, because the row view it builds needs the adapter's context; the row starts with
     * a null album, which bindItem relies on.
     */
    class AlbumViewHolder extends BaseViewHolder {
        private AlbumItemView albumItemView = new AlbumItemView(context, null);

        AlbumViewHolder(View albumView) {
            super(albumView);
            CardView cv = (CardView) albumView.findViewById(R.id.photo_library_cardView);
            cv.addView(albumItemView);
            // The elevation of 0 removes the card's shadow; the card is kept only as the row's
            // container.
            cv.setCardElevation(0f);
        }
    }

    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<AlbumItem>> {
        /**
         * A weak reference lets the adapter be collected while the task runs; the results are then
         * dropped in onAlbumsLoaded.
         */
        final WeakReference<AlbumViewAdapter> adapterRef;
        final boolean showSample;

        private AlbumLoadTask(AlbumViewAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
            // Copied in the constructor on the calling thread, so the background work does not
            // read the adapter.
            this.showSample = adapter.showSampleAlbum;
        }

        @Override
        protected ArrayList<AlbumItem> doInBackground(Void... params) {

            DebugLogger.log("AlbumViewAdapter", "doInBackground start");

            // Sample photos are refreshed only when some already exist, and then prepared in every
            // case, before any album is read.
            if (AppDataCleaner.hasSamplePhotos()) {
                AppDataCleaner.refreshSamplePhotos();
            }
            AppDataCleaner.prepareSamplePhotos();
            ArrayList<AlbumItem> results = new ArrayList<>();

            List<Album> albums = MediaRepository.getThumbnailDb().getAlbums(true);

            // The sample album is added to the end of the database list only when it is enabled
            // and sample photos exist after preparation.
            if (this.showSample && AppDataCleaner.hasSamplePhotos()) {
                Album sampleAlbum = new Album(-1, "Makeup Camera Plus  Sample", 0, -1L, -1, null, 0, true);
                albums.add(sampleAlbum);
            }

            for (Album album : albums) {
                AlbumItem albumItem = new AlbumItem(album);
                DebugLogger.log("AlbumViewAdapter", "album name:" + albumItem.albumName + " album id:" + albumItem.albumId);
                results.add(albumItem);
            }

            DebugLogger.log("AlbumViewAdapter", "doInBackground end");
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumItem> albums) {
            this.onAlbumsLoaded(albums);
        }

        protected void onAlbumsLoaded(ArrayList<AlbumItem> albums) {
            // onPostExecute runs on the main thread, so the list is changed on the same thread
            // that binds rows.
            AlbumViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // The whole list is replaced, not merged, and notifyDataSetChanged makes every
                // visible row bind again.
                adapter.albums.clear();
                adapter.albums.addAll(albums);
                DebugLogger.log("AlbumViewAdapter", "mAlbumList size:" + adapter.albums.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Draws a divider line below each album row.
     */
    public static final class AlbumDividerDecoration extends RecyclerView.ItemDecoration {

        private Paint dividerPaint;
        private int dividerHeight;

        public AlbumDividerDecoration(int heightDimenResId) {
            this.dividerHeight = DimensionUtils.getDimensionPixelSize(heightDimenResId);
            this.dividerPaint = new Paint();
            this.dividerPaint.setColor(DimensionUtils.getColor(R.color.main_top_divider_line_color));
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves half of dividerHeight below each row; integer division rounds down, so 3 px
            // reserves 1 px.
            outRect.bottom = this.dividerHeight / 2;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int count = parent.getChildCount();
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                // Each line is drawn inside the gap reserved by getItemOffsets, from the left
                // padding to the right padding and with the same halved height.
                c.drawRect(left, child.getBottom(), right, child.getBottom() + this.dividerHeight / 2, this.dividerPaint);
            }
        }
    }
}
