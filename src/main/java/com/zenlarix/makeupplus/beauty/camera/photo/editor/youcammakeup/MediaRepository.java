/*
 * Static access point for the app's database objects and media-store constants. Each database
 * object is created lazily on first request inside a class-synchronized getter, then reused for as
 * long as the class is loaded. The readable and writable SQLiteDatabase handles are both opened
 * through one shared DatabaseHelper. A static initializer stores the external cache directory path
 * in lowercase, or an empty array when that path cannot be obtained.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.DatabaseHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.FavoriteDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbumDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoRecordDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.SessionDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ThumbnailDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting;

import java.io.File;
import java.util.Locale;

public class MediaRepository {

    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri thumbnailUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    public static final String oneString = String.valueOf(1);
    /**
     * Listed in lowercase with the leading dot.
     */
    public static final String[] imageSuffixes = {".jpg", ".jpeg", ".png"};
    /**
     * Filled once by the static block with at most one lowercased path; it is public and
     * non-final, so other code can reassign it.
     */
    public static String[] cacheDirPaths;

    /**
     * Each of these stays null until its getter first runs and is then kept for later calls.
     */
    private static DatabaseHelper databaseHelper;
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;
    private static ThumbnailDatabase thumbnailDb;
    private static FavoriteDatabase favoriteDb;
    private static PhotoAlbumDao recentDb;
    private static PhotoRecordDao settingsDb;
    private static SessionDatabase sessionDb;
    private static String developSettingId;

    /**
     * Built with the Globals instance as its context; locking on the class, as the public getters
     * do, means concurrent first calls create only one helper.
     */
    private static synchronized DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            final Globals globals = Globals.getInstance();
            databaseHelper = new DatabaseHelper(globals);
        }
        return databaseHelper;
    }

    /**
     * The first opened handle is cached and returned on every later call.
     */
    public static synchronized SQLiteDatabase getReadableDb() {
        if (readableDb == null) {
            readableDb = getDatabaseHelper().getReadableDatabase();
        }
        return readableDb;
    }

    /**
     * Cached apart from readableDb, so each of the two getters asks the helper only once.
     */
    public static synchronized SQLiteDatabase getWritableDb() {
        if (writableDb == null) {
            writableDb = getDatabaseHelper().getWritableDatabase();
        }
        return writableDb;
    }

    public static synchronized ThumbnailDatabase getThumbnailDb() {
        if (thumbnailDb == null) {
            thumbnailDb = new ThumbnailDatabase();
        }
        return thumbnailDb;
    }

    public static synchronized FavoriteDatabase getFavoriteDb() {
        if (favoriteDb == null) {
            favoriteDb = new FavoriteDatabase();
        }
        return favoriteDb;
    }

    public static synchronized PhotoAlbumDao getRecentDb() {
        if (recentDb == null) {
            recentDb = new PhotoAlbumDao();
        }
        return recentDb;
    }

    public static synchronized PhotoRecordDao getSettingsDb() {
        if (settingsDb == null) {
            settingsDb = new PhotoRecordDao();
        }
        return settingsDb;
    }

    public static synchronized SessionDatabase getSessionDb() {
        if (sessionDb == null) {
            sessionDb = new SessionDatabase();
        }
        return sessionDb;
    }

    /**
     * The id is read once and cached; if getId() returns null, the lookup runs again on the next
     * call.
     */
    public static synchronized String getDevelopSettingId() {
        if (developSettingId == null) {
            developSettingId = DevelopSetting.getInstance().getId();
        }
        return developSettingId;

    }

    static {
        File cacheDir = null;

        // Any Throwable is swallowed, so class initialization cannot fail here and cacheDir stays
        // null.
        try {
            cacheDir = Globals.getInstance().getExternalCacheDir();
        } catch (Throwable ignored) {
        }

        if (cacheDir != null) {
            // Locale.US keeps the lowercasing independent of the device locale; for example, a
            // segment "Cache" becomes "cache".
            cacheDirPaths = new String[]{cacheDir.getPath().toLowerCase(Locale.US)};
        } else {
            // An empty array rather than null lets callers loop over it without a null check.
            cacheDirPaths = new String[0];
        }
    }

}
