package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

/**
 * Per-photo records of the media store: size, orientation, file path.
 */
public class PhotoRecordDao {
    private static final String TAG = "PhotoRecordDao";

    /** The photo with this id, or null when the media store has no such image. */
    public Photo getPhoto(final long id) {
        Cursor cursor = null;
        try {
            cursor = Globals.getContext().getContentResolver().query(MediaRepository.imageUri,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.WIDTH,
                            MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION},
                    MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
            if (!CursorUtils.moveToFirst(cursor)) {
                return null;
            }
            return new Photo(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
        } catch (Throwable t) {
            Log.e(TAG, "getPhoto", t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /** The file record of the photo, or null. */
    public PhotoAlbum getAlbum(final long photoId) {
        return MediaRepository.getRecentDb().findById(getAlbumId(photoId));
    }

    /** The file record id of the photo, or -1 when the photo is unknown. */
    public long getAlbumId(final long photoId) {
        final Photo photo = getPhoto(photoId);
        return photo != null ? photo.getAlbumId() : -1;
    }

    /** The file path of the photo, or null when it is unknown. */
    public String getFilePath(final long photoId) {
        final PhotoAlbum album = getAlbum(photoId);
        return album != null ? album.getPath() : null;
    }

    public String getPhotoPath(final long photoId) {
        return getFilePath(photoId);
    }
}
