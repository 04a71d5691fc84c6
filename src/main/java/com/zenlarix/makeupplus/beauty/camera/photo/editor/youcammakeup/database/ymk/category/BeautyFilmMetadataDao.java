/*
 * Forwards one call to FilmDao.deleteByCategory, which removes the films stored under the given
 * category id.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty.FilmDao;

/**
 * Removes the stored films of a beauty tip category.
 */
public final class BeautyFilmMetadataDao {
    private BeautyFilmMetadataDao() {
    }

    public static void deleteAll(final SQLiteDatabase db, final long categoryId) {
        FilmDao.deleteByCategory(db, categoryId);
    }
}
