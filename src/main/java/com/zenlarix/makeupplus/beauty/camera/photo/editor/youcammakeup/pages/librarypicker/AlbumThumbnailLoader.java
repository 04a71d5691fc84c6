/*
 * Fetches the small media store thumbnail of one image on a worker thread, turns it by the
 * orientation the media store records for that image, and hands it to the tile that asked for it.
 * The item's state moves from Loading in onPreExecute to Loaded or Error in onPostExecute, or back
 * to Init when the load is cancelled while still loading. The tile is held weakly and its item is
 * captured at construction, so the result is drawn only while the tile is alive and still bound to
 * that same item.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumItemView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoItemView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.libraryview.ItemViewTag;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;

/**
 * Loads the media store thumbnail of one image in the background, turned upright, and puts it into
 * the tile that asked for it, as long as that tile still shows the same item. A failed load shows
 * the broken-photo image.
 */
public class AlbumThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {
    private static final String TAG = "AlbumThumbnailLoader";

    /**
     * Weak, so a pending load does not keep a scrolled-away tile alive; a collected tile simply
     * gets no image.
     */
    private final WeakReference<ItemView> viewRef;
    private final LibraryItem item;
    private final long imageId;

    public AlbumThumbnailLoader(final AlbumItemView view, final long thumbnailId) {
        this.viewRef = new WeakReference<ItemView>(view);
        // The item the tile shows at this moment; onPostExecute compares it by identity with the
        // tile's item at the end to detect a recycled tile.
        this.item = view.getItem();
        this.imageId = thumbnailId;
    }

    public AlbumThumbnailLoader(final PhotoItemView view, final PhotoItem item) {
        this.viewRef = new WeakReference<ItemView>(view);
        this.item = item;
        this.imageId = item.getImageId();
    }

    @Override
    protected void onPreExecute() {
        if (item != null) {
            item.setState(ItemViewTag.ItemState.Loading);
        }
    }

    @Override
    protected Bitmap doInBackground(final Void... params) {
        // A negative id means there is no image to load; checking cancellation here skips all
        // media store work for a load cancelled while it waited.
        if (imageId < 0 || isCancelled()) {
            return null;
        }
        try {
            final ContentResolver resolver = Globals.getContext().getContentResolver();
            final Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            // A null thumbnail is returned as is and ends as Error; a cancelled load skips the
            // orientation query.
            if (thumbnail == null || isCancelled()) {
                return thumbnail;
            }
            // Example: a 160x120 thumbnail with orientation 90 comes back as a new 120x160 bitmap,
            // while orientation 0 returns the thumbnail untouched.
            final int orientation = queryOrientation(resolver, imageId);
            if (orientation == 0) {
                return thumbnail;
            }
            final Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
        } catch (Throwable t) {
            Log.e(TAG, "load thumbnail " + imageId, t);
            return null;
        }
    }

    private static int queryOrientation(final ContentResolver resolver, final long id) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaRepository.imageUri, new String[]{MediaStore.Images.Media.ORIENTATION},
                    MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
            // No matching row, or no cursor at all, gives 0, which leaves the thumbnail unrotated.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            // The finally block closes the cursor on every path, including a failing read.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        final ItemView view = viewRef.get();
        if (item == null) {
            return;
        }
        // The album without a cover (the sample album) keeps the image its adapter set.
        if (imageId < 0) {
            item.setState(ItemViewTag.ItemState.Loaded);
            return;
        }
        // The state is set before the tile check, so the item records the outcome even when its
        // tile has moved on.
        if (bitmap == null) {
            item.setState(ItemViewTag.ItemState.Error);
        } else {
            item.setState(ItemViewTag.ItemState.Loaded);
        }
        // A tile that is gone, or was recycled for another item, must not receive this image.
        if (view == null || view.getItem() != item || view.getImageView() == null) {
            return;
        }
        if (bitmap != null) {
            view.getImageView().setImageBitmap(bitmap);
        } else if (ItemView.badDrawable != null) {
            view.getImageView().setImageDrawable(ItemView.badDrawable);
        }
    }

    @Override
    protected void onCancelled(final Bitmap bitmap) {
        // AsyncTask calls this instead of onPostExecute after a cancel; only a Loading item goes
        // back to Init so a later bind can start a new load, while Loaded or Error is kept.
        if (item != null && item.getState() == ItemViewTag.ItemState.Loading) {
            item.setState(ItemViewTag.ItemState.Init);
        }
    }
}
