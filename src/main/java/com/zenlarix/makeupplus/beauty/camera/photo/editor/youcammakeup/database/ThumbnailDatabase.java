/*
 * Reads the media store's images to build album summaries per bucket and lists of image ids per
 * bucket. getAlbums scans every image once, newest first. It counts images per bucket and keeps
 * the first row seen for each bucket, then turns those rows into albums in the order the buckets
 * were first seen. getAlbum repeats that whole scan. A failed query is logged, and the result is
 * built from whatever rows were read before the failure, or is empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Albums (media store buckets) and the images in them, newest first.
 */
public class ThumbnailDatabase {
    private static final String TAG = "ThumbnailDatabase";

    /**
     * One album per bucket, ordered by the newest image in it. With excludeCache set, buckets in
     * the app's external cache folder are left out.
     */
    public List<Album> getAlbums(final boolean excludeCache) {
        final Map<Long, Album> albums = new LinkedHashMap<>();
        final Map<Long, Integer> counts = new LinkedHashMap<>();
        final Map<Long, String[]> firsts = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = Globals.getContext().getContentResolver().query(MediaRepository.imageUri,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                final long bucketId = cursor.getLong(1);
                final String path = cursor.getString(4);
                // The check comes before counting, so an excluded image neither adds to a bucket's
                // count nor can become its first image.
                if (excludeCache && isInCache(path)) {
                    continue;
                }
                final Integer count = counts.get(bucketId);
                counts.put(bucketId, count == null ? 1 : count + 1);
                // Rows arrive sorted by DATE_MODIFIED descending, so the first row of a bucket is
                // its newest image. For example, for a bucket whose images were modified at 300
                // and then 100, the row modified at 300 is kept.
                if (!firsts.containsKey(bucketId)) {
                    firsts.put(bucketId, new String[]{String.valueOf(cursor.getLong(0)), cursor.getString(2),
                            String.valueOf(cursor.getInt(3)), path, String.valueOf(cursor.getLong(5))});
                }
            }
        } catch (Throwable t) {
            // If the scan stops partway, the buckets read up to that point still become albums.
            Log.e(TAG, "getAlbums", t);
        } finally {
            IO.closeQuietly(cursor);
        }
        for (Map.Entry<Long, String[]> entry : firsts.entrySet()) {
            final String[] first = entry.getValue();
            // A bucket's key is in firsts only after it was counted, so the count lookup here
            // never gives null.
            albums.put(entry.getKey(), new Album(entry.getKey(), first[1], counts.get(entry.getKey()), Long.parseLong(first[0]),
                    Integer.parseInt(first[2]), first[3], Long.parseLong(first[4]), false));
        }
        return new ArrayList<>(albums.values());
    }

    /** The album at this position of getAlbums(true), or null when there is none. */
    public Album getAlbum(final int index) {
        // Each call queries the whole media store again.
        final List<Album> albums = getAlbums(true);
        return index >= 0 && index < albums.size() ? albums.get(index) : null;
    }

    /** Ids of the images of one bucket, newest first. */
    public long[] getImageIds(final long albumId) {
        final List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = Globals.getContext().getContentResolver().query(MediaRepository.imageUri,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{String.valueOf(albumId)},
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } catch (Throwable t) {
            Log.e(TAG, "getImageIds", t);
        } finally {
            IO.closeQuietly(cursor);
        }
        // Gives an empty array when the bucket has no images or the query fails.
        final long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    public long[] getPhotoIds(final long albumId) {
        return getImageIds(albumId);
    }

    private static boolean isInCache(final String path) {
        if (path == null) {
            return false;
        }
        // The path is lower-cased, so only lower-case entries in cacheDirPaths can match.
        final String lower = path.toLowerCase(Locale.US);
        for (String cacheDir : MediaRepository.cacheDirPaths) {
            if (lower.startsWith(cacheDir)) {
                return true;
            }
        }
        return false;
    }
}
