/*
 * Stores beauty tip films as JSON rows grouped by their category id and addressed by position
 * inside that group. insertFilm writes a film under a key that joins the category id and the film
 * id, queryFilm reads back the film at one position, and deleteByCategory drops a whole group of
 * films at once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.JsonRecords;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;
import com.pf.common.utility.Log;

/**
 * The stored films of each beauty tip category, by position in the category's list.
 */
public final class FilmDao {
    private static final String TABLE = "BeautyFilm";

    private FilmDao() {
    }

    /** The film at this position of the category, or null. */
    public static FilmRecord queryFilm(final SQLiteDatabase db, final int position, final long categoryId) {
        final String json = JsonRecords.getAt(db, TABLE, categoryId, position);
        try {
            // A missing row and a row that fails to parse both come back as null, so callers
            // cannot tell the two cases apart.
            return json != null ? new FilmRecord(json) : null;
        } catch (Exception e) {
            Log.e("FilmDao", "queryFilm", e);
            return null;
        }
    }

    public static void insertFilm(final SQLiteDatabase db, final int position, final long categoryId, final FilmRecord film) {
        // The key joins both ids: category 12 with film 345 gives "12/345", so the same film id
        // under categories 12 and 13 gives two different keys.
        JsonRecords.putAt(db, TABLE, categoryId + "/" + film.getFilmId(), categoryId, position, film.toJson());
    }

    public static void deleteByCategory(final SQLiteDatabase db, final long categoryId) {
        JsonRecords.deleteGroup(db, TABLE, categoryId);
    }
}
