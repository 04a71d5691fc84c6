package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

/**
 * File records (id, path, bucket) of the media store's images.
 */
public class PhotoAlbumDao {
    private static final String TAG = "PhotoAlbumDao";

    /** The file record with this id, or null when the media store has no such image. */
    public PhotoAlbum findById(final long id) {
        Cursor cursor = null;
        try {
            cursor = Globals.getContext().getContentResolver().query(MediaRepository.imageUri,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID},
                    MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
            if (!CursorUtils.moveToFirst(cursor)) {
                return null;
            }
            return new PhotoAlbum(cursor.getLong(0), cursor.getString(1), cursor.getLong(2));
        } catch (Throwable t) {
            Log.e(TAG, "findById", t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    public PhotoAlbum getAlbum(final long id) {
        return findById(id);
    }

    public PhotoAlbum getPhotoAlbum(final long id) {
        return findById(id);
    }

    /** The id of the record for this item, or null when there is none. */
    public Long lookupId(final long itemId) {
        final PhotoAlbum album = findById(itemId);
        return album != null ? album.getId() : null;
    }
}
